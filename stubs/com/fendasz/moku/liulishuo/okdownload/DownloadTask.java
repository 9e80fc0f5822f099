// Stand-in for a closed SDK's bundled downloader: HttpURLConnection, called members only.
package com.fendasz.moku.liulishuo.okdownload;

import android.os.Handler;
import android.os.Looper;

import com.fendasz.moku.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.fendasz.moku.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.fendasz.moku.liulishuo.okdownload.core.cause.EndCause;
import com.fendasz.moku.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.fendasz.moku.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a URL into a file on a background thread and reports to its listener on the main thread. */
public class DownloadTask {
    private final Builder builder;
    private final Handler main = new Handler(Looper.getMainLooper());

    private DownloadTask(Builder builder) {
        this.builder = builder;
    }

    public void enqueue(final DownloadListener4WithSpeed listener) {
        new Thread(() -> fetch(listener)).start();
    }

    private void fetch(DownloadListener4WithSpeed listener) {
        SpeedCalculator speed = new SpeedCalculator();
        File file = new File(builder.parentDir, builder.filename);
        main.post(() -> listener.taskStart(this));
        // Here any existing file counts as complete, with no check of its length; the library
        // instead compares the file against its stored download info.
        if (builder.passIfAlreadyCompleted && file.exists()) {
            main.post(() -> listener.taskEnd(this, EndCause.COMPLETED, null, speed));
            return;
        }
        try {
            // connectStart and connectEnd are never called by this stub, although the library
            // reports each connection through them.
            HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + builder.url);
            }
            BreakpointInfo info = new BreakpointInfo(connection.getContentLength());
            main.post(() -> listener.infoReady(this, info, false, new Listener4SpeedAssistExtend.Listener4SpeedModel()));
            long offset = 0;
            long reported = 0;
            long last = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    offset += n;
                    long now = System.currentTimeMillis();
                    // minInterval defaults to 0 here, so unless it is set, progress is posted
                    // after every read; the library's default interval is 3000 ms.
                    if (now - last >= builder.minInterval) {
                        last = now;
                        reported = offset;
                        postProgress(listener, offset, speed);
                    }
                }
            }
            if (reported != offset) {
                postProgress(listener, offset, speed);
            }
            main.post(() -> listener.blockEnd(this, 0, new BlockInfo(), speed));
            main.post(() -> listener.taskEnd(this, EndCause.COMPLETED, null, speed));
        } catch (IOException e) {
            main.post(() -> listener.taskEnd(this, EndCause.ERROR, e, speed));
        }
    }

    private void postProgress(DownloadListener4WithSpeed listener, long offset, SpeedCalculator speed) {
        main.post(() -> {
            listener.progressBlock(this, 0, offset, speed);
            listener.progress(this, offset, speed);
        });
    }

    public static class Builder {
        private final String url;
        private final File parentDir;
        private String filename;
        private int minInterval;
        private boolean passIfAlreadyCompleted;

        public Builder(String url, File parentDir) {
            this.url = url;
            this.parentDir = parentDir;
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setMinIntervalMillisCallbackProcess(int minInterval) {
            this.minInterval = minInterval;
            return this;
        }

        public Builder setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            this.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
