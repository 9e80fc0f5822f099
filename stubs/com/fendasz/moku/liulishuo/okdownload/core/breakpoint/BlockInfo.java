// Stand-in for a closed SDK's bundled downloader: HttpURLConnection, called members only.
package com.fendasz.moku.liulishuo.okdownload.core.breakpoint;

/**
 * This class is empty here; the library's BlockInfo holds a block's range.
 */
public class BlockInfo {
}
