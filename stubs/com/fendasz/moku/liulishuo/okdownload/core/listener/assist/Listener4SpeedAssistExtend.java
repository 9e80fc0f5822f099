// Stand-in for a closed SDK's bundled downloader: HttpURLConnection, called members only.
package com.fendasz.moku.liulishuo.okdownload.core.listener.assist;

public class Listener4SpeedAssistExtend {
    /**
     * This model is empty here; the library's model carries speed data.
     */
    public static class Listener4SpeedModel {
    }
}
