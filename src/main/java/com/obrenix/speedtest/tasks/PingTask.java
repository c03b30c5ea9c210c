/*
 * Runs one latency stage of the test: pings a list of hosts in turn with the system ping binary on
 * a background thread, one ping per second, and drives the activity's shared dial needle, progress
 * bar and labels with the running mean delay. The views come from the activity's viewIds row
 * picked by the stage index. That index also picks the label and the next stage: stage 0 starts a
 * stage-1 PingTask, and stage 1 starts a SpeedTestTask. mProcess is shared between PingServer and
 * stop(), so stop() can end a ping that is in progress.
 */
package com.obrenix.speedtest.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.obrenix.speedtest.MainActivity;
import com.obrenix.speedtest.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class PingTask extends AsyncTask<URL, Integer, Void> {

    /**
     * Ping process currently running; PingServer sets and destroys it, and stop() destroys it from
     * the caller's thread.
     */
    private Process mProcess;
    /**
     * Timeout in milliseconds; PingServer also returns it for a ping that exits nonzero, so such a
     * ping adds its full timeout to the mean.
     */
    private int PING_TIMEOUT;
    private String[] mUrls;
    private int mPacketSent = 0;
    private int mPacketRecv = 0;
    /**
     * Rounds over mUrls; -1 keeps doInBackground looping until the task is cancelled.
     */
    private int mLimit = 0;
    /**
     * Running sum of every published round-trip time; both the live mean and the final result read
     * it.
     */
    private int mDelay = 0;
    private Runtime mRuntime;

    private MainActivity mActivity;
    /**
     * Row of view ids for this stage: 0 and 2 are recolored text, 1 is the result text hidden
     * while running, 3 is a second result text, and 4 is the progress bar.
     */
    private int[] viewIds;
    private int mIndex;

    private static final float BEGIN = -120.0f;
    private static final float END = 120.0f;
    private RotateAnimation currentAnimation;
    private static final float POINTER_CENTER_Y = 0.83601284f;
    /**
     * Needle stops in milliseconds; each of the 8 gaps between them spans 30 degrees, covering the
     * 240-degree sweep from BEGIN to END.
     */
    private static final float[] DEGREES = new float[]{0, 10, 50, 100, 300, 500, 1000, 2000, 5000};
    private float currentDegree = BEGIN;


    public PingTask(MainActivity activity, int pingTimeout, String[] urls, int limit, int nIndex) {
        PING_TIMEOUT = pingTimeout;
        mUrls = urls;
        mLimit = limit;
        mActivity = activity;
        viewIds = activity.viewIds[nIndex];
        mIndex = nIndex;
    }

    @Override
    protected void onPreExecute() {
        mActivity.findViewById(viewIds[1]).setVisibility(View.GONE);
        mActivity.findViewById(viewIds[4]).setVisibility(View.VISIBLE);
        ((TextView) mActivity.findViewById(viewIds[0])).setTextColor(mActivity.getResources().getColor(R.color.progress));
        ((TextView) mActivity.findViewById(viewIds[2])).setTextColor(mActivity.getResources().getColor(R.color.progress));
        ((ImageView) mActivity.findViewById(R.id.imageViewDial)).setImageResource(R.mipmap.dial_time);
        // Resets the dial and shows 0 MS before any ping; it adds 0 to mDelay, so the sum is
        // unchanged.
        onProgressUpdate(0, 0, 0);
        mRuntime = Runtime.getRuntime();
    }

    @Override
    protected Void doInBackground(URL... params) {
        int nRetry = 0;
        try {
            // A do-while, so at least one ping runs; hosts are taken round-robin, e.g. mLimit 2
            // with 4 hosts gives 8 pings, each host twice.
            do {
                int rtt = PingServer(mUrls[nRetry % mUrls.length]);
                mPacketSent++;
                if (rtt != -1 && rtt != PING_TIMEOUT) {
                    mPacketRecv++;
                }
                // Index 1 is the zero-based count of pings done and index 2 is the round-trip
                // time; onProgressUpdate reads both.
                publishProgress(0, nRetry, rtt);
                Thread.sleep(1000);
                nRetry++;
            } while (mLimit == -1 || nRetry < mLimit * mUrls.length);
        } catch (InterruptedException e) {
            // stop() interrupts the sleep or the wait on the ping process, which ends the loop
            // early.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        ((RoundCornerProgressBar) mActivity.findViewById(viewIds[4])).setProgress((progress[1] + 1) * 100.0f / (mLimit * mUrls.length));
        mDelay += progress[2];
        // Integer mean over every ping so far, timeouts included: pings of 20, 40 and 5000 ms give
        // 5060 / 3 = 1686.
        int nAvg = mDelay / (progress[1] + 1);
        float degree = speedToDegree(nAvg);
        // Cancels an unfinished swing so the new one starts from currentDegree, the last target.
        if (currentAnimation != null && !currentAnimation.hasEnded()) {
            currentAnimation.cancel();
        }
        currentAnimation = new RotateAnimation(currentDegree, degree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                POINTER_CENTER_Y);
        currentAnimation.setFillAfter(true);
        currentAnimation.setDuration(1000);
        ImageView imageViewPointer = (ImageView) mActivity.findViewById(R.id.imageViewPointer);
        imageViewPointer.startAnimation(currentAnimation);
        currentDegree = degree;
        // The stage index picks the label text; any other index leaves the label as it is.
        if (mIndex == 0) {
            ((TextView) mActivity.findViewById(R.id.lblDns)).setText(mActivity.getString(R.string.working_dns_delay));
        } else if (mIndex == 1) {
            ((TextView) mActivity.findViewById(R.id.lblDns)).setText(mActivity.getString(R.string.working_network_delay));
        }
        ((TextView) mActivity.findViewById(R.id.txtDns)).setText(String.format("%d MS", nAvg));
    }

    /**
     * The final mean is mDelay over all mLimit * mUrls.length pings in integer division, e.g. 8
     * pings summing 403 ms give 50. This method is not called after stop() cancels the task, so a
     * stopped stage starts no next stage.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        ((TextView) mActivity.findViewById(viewIds[1])).setTextColor(mActivity.getResources().getColor(R.color.result));
        ((TextView) mActivity.findViewById(viewIds[1])).setText(String.format("%d", mDelay / (mLimit * mUrls.length)));
        ((TextView) mActivity.findViewById(viewIds[0])).setTextColor(mActivity.getResources().getColor(R.color.result));
        ((TextView) mActivity.findViewById(viewIds[2])).setTextColor(mActivity.getResources().getColor(R.color.result));
        mActivity.findViewById(viewIds[1]).setVisibility(View.VISIBLE);
        mActivity.findViewById(viewIds[4]).setVisibility(View.GONE);
        ((TextView) mActivity.findViewById(viewIds[3])).setText(String.format("%d", mDelay / (mLimit * mUrls.length)));
        // Chains the stages; the stage-1 ping runs 2 rounds over four hosts with a 5000 ms timeout
        // on the thread pool executor.
        if (mIndex == 0) {
            String[] urls = {"weixin.qq.com", "weibo.com", "www.taobao.com", "pvp.qq.com"};
            new PingTask(mActivity, 5000, urls, 2, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mIndex == 1) {
            URL url = null;
            try {
                url = new URL("http://qd.myapp.com/myapp/qqteam/AndroidQQ/mobileqq_android.apk");
                new SpeedTestTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Interpolates linearly inside the DEGREES gap that holds the delay: 75 ms falls in 50..100,
     * so p = 0.5 and the angle is -120 + 2.5 * 30 = -45. Values from 5000 up return END, which
     * keeps i + 1 inside the array.
     */
    private float speedToDegree(float speed) {
        if (speed >= DEGREES[DEGREES.length - 1]) {
            return END;
        } else {
            for (int i = DEGREES.length - 1; i >= 0; i--) {
                if (speed >= DEGREES[i]) {
                    float p = (speed - DEGREES[i]) / (DEGREES[i + 1] - DEGREES[i]);
                    return BEGIN + (i + p) * 30.0f;
                }
            }
        }
        // Only reached for values below 0, which put the needle at the dial start.
        return BEGIN;
    }

    /**
     * Returns the average round trip in ms from ping's summary line; PING_TIMEOUT on a nonzero
     * exit; the elapsed time when no average is parsed; -1 if starting the process fails. An
     * InterruptedException from waitFor reaches doInBackground.
     */
    protected int PingServer(String strServerName) throws InterruptedException {
        int iResults = -1;
        long startTime = System.currentTimeMillis();

        try {
            // Sends one packet; -W takes whole seconds, so 5000 ms becomes 5.
            final String ping_command = createSimplePingCommand(1, PING_TIMEOUT / 1000, strServerName);
            mProcess = mRuntime.exec(ping_command);
            int retVal = mProcess.waitFor();
            if (retVal != 0) {
                iResults = PING_TIMEOUT;
            } else {
                String output = getPingOutput();
                if (output != null) {
                    // Skips the 16-character label and the " = " after it, leaving e.g.
                    // "1.2/3.6/5.0/0.4 ms"; the second field, 3.6, is the average and rounds to 4.
                    String stats = output.substring(output.indexOf("min/avg/max/mdev") + 19);
                    String[] temps = stats.split("/");
                    if (temps.length > 1) {
                        iResults = Math.round(Float.valueOf(temps[1]));
                    }
                }
            }
            if (iResults < 0) {
                iResults = (int) (System.currentTimeMillis() - startTime);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Ends the process and closes its pipes, read or not.
            if (mProcess != null) {
                mProcess.destroy();
            }
        }
        return iResults;
    }

    /**
     * Destroying the process makes a blocked waitFor return; cancel(true) then interrupts the
     * thread so the loop in doInBackground stops.
     */
    public void stop() {
        if (mProcess != null) {
            mProcess.destroy();
        }
        this.cancel(true);
    }

    /**
     * Returns the host part of a URL string, or null if the string cannot be parsed.
     */
    private String getDomain(String urlStr) {
        URL url = null;
        String host = null;
        try {
            url = new URL(urlStr);
            host = url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    private String createSimplePingCommand(int packet, int timeout, String domain) {
        // Runtime.exec(String) splits this string on whitespace, so the host must not contain
        // spaces.
        return String.format("/system/bin/ping -c %d -W %d %s", packet, timeout, domain);
    }

    /**
     * Reads ping's standard output to end of stream, appending a newline after each line; returns
     * null if reading fails.
     */
    private String getPingOutput() {
        String strOutput = null;
        try {
            InputStream is = mProcess.getInputStream();
            BufferedReader stdIn = new BufferedReader(new InputStreamReader(is));

            StringBuilder contents = new StringBuilder();
            String line = null;
            while ((line = stdIn.readLine()) != null) {
                contents.append(line).append("\n");
            }

            stdIn.close();
            is.close();
            strOutput = contents.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strOutput;
    }
}
