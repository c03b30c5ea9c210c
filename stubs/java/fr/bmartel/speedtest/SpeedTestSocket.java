/*
 * Replacement for the fr.bmartel.speedtest download API in the form the app calls (Maven Central
 * serves jspeedtest only with another listener API): a real HTTP download on its own thread.
 */
package fr.bmartel.speedtest;

import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads over HttpURLConnection on its own thread while a daemon Timer calls reportProgress.
 * end() lets only the first of finish, error or forceStopTask notify listeners, and no upload
 * callback is ever made. Percent stays at 99 or below, and is 0 without a Content-Length.
 */
public class SpeedTestSocket {
    private final List<ISpeedTestListener> listeners = new CopyOnWriteArrayList<>();
    private int socketTimeout;
    private volatile boolean ended;
    private Timer timer;
    private volatile HttpURLConnection connection;
    private volatile long startNanos;
    private volatile long bytesRead;
    private volatile long totalBytes;

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void addSpeedTestListener(ISpeedTestListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns at once and downloads http://host + uri on a thread of its own, reporting progress
     * every reportInterval ms.
     */
    public synchronized void startDownload(final String host, final String uri, int reportInterval) {
        ended = false;
        startNanos = System.nanoTime();
        bytesRead = 0;
        totalBytes = -1;
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reportProgress();
            }
        }, reportInterval, reportInterval);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download("http://" + host + uri);
            }
        }, "SpeedTestSocket").start();
    }

    /**
     * Ends the running transfer and reports the interruption.
     */
    public void forceStopTask() {
        if (!end()) {
            return;
        }
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        for (ISpeedTestListener listener : listeners) {
            listener.onInterruption();
        }
    }

    private void download(String url) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(socketTimeout);
            connection.setReadTimeout(socketTimeout);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(SpeedTestError.INVALID_HTTP_RESPONSE, "HTTP " + code);
                return;
            }
            totalBytes = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while (!ended && (n = in.read(buffer)) != -1) {
                bytesRead += n;
            }
            in.close();
            if (end()) {
                SpeedTestReport report = report();
                for (ISpeedTestListener listener : listeners) {
                    listener.onDownloadFinished(report);
                }
            }
        } catch (IOException e) {
            error(SpeedTestError.SOCKET_ERROR, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Marks the transfer as ended and stops the progress reports; false when it had ended already.
     */
    private synchronized boolean end() {
        if (ended) {
            return false;
        }
        ended = true;
        if (timer != null) {
            timer.cancel();
        }
        return true;
    }

    private synchronized void reportProgress() {
        if (ended) {
            return;
        }
        // Below 100: the callers take 100 as the end of the transfer.
        float percent = totalBytes > 0 ? Math.min(99f, bytesRead * 100f / totalBytes) : 0f;
        SpeedTestReport report = report();
        for (ISpeedTestListener listener : listeners) {
            listener.onDownloadProgress(percent, report);
        }
    }

    private void error(SpeedTestError error, String message) {
        if (!end()) {
            return;
        }
        for (ISpeedTestListener listener : listeners) {
            listener.onDownloadError(error, message);
        }
    }

    private SpeedTestReport report() {
        // The rate is bytes times 1e9 over elapsed nanoseconds: 4,194,304 bytes in 2 s give
        // 2097152.00 bytes per second. The max keeps the divisor at least 1.
        long nanos = Math.max(1, System.nanoTime() - startNanos);
        BigDecimal rate = BigDecimal.valueOf(bytesRead).multiply(BigDecimal.valueOf(1000000000L))
                .divide(BigDecimal.valueOf(nanos), 2, RoundingMode.HALF_UP);
        return new SpeedTestReport(rate);
    }
}
