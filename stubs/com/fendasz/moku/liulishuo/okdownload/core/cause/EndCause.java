// Stand-in for a closed SDK's bundled downloader: HttpURLConnection, called members only.
package com.fendasz.moku.liulishuo.okdownload.core.cause;

public enum EndCause {
    /**
     * This stub has only two causes; the library also has others, such as CANCELED.
     */
    COMPLETED, ERROR
}
