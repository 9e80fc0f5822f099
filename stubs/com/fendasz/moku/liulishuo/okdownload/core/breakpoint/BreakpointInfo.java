// Stand-in for a closed SDK's bundled downloader: HttpURLConnection, called members only.
package com.fendasz.moku.liulishuo.okdownload.core.breakpoint;

public class BreakpointInfo {
    /**
     * Only the total length is kept, and it is whatever the constructor was given.
     */
    private final long totalLength;

    public BreakpointInfo(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
