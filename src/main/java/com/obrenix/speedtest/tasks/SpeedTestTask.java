/*
 * Runs the download-speed stage: downloads each given URL in turn with a SpeedTestSocket and waits
 * for each one by polling a status flag that the socket listener sets. Meanwhile it shows the live
 * rate on the shared dial, progress bar and labels. When the downloads end, it writes the result
 * into the activity's viewIds[2] row, swaps the dial for the result panels and clears the
 * activity's isTesting flag. Each publishProgress call carries a percent of all downloads and the
 * report's octet rate divided by MB.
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
import com.obrenix.speedtest.SpeedFragment.SpeedTestStatus;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class SpeedTestTask extends AsyncTask<URL, Float, Void> {
    private static final int SOCKET_TIMEOUT = 5000;
    /**
     * A divisor of 1024; a published rate has been divided once, and the text label divides it
     * once more.
     */
    private static final int MB = 1024;

    private MainActivity mActivity;
    private int[] viewIds;
    //私有成员变量
    private SpeedTestSocket speedTestSocket;
    /**
     * 本次测试数
     */
    private int iTestCount = 1;
    /**
     * 已完成测试数
     */
    private int iFinishTestCount = 0;
    /**
     * 结果记录
     */
    private ArrayList<Float> listFSpeedResult = new ArrayList<>();

    /**
     * Written by listener callbacks and read by the polling loop in doInBackground; volatile makes
     * each write visible to the loop's thread.
     */
    private volatile SpeedTestStatus status = SpeedTestStatus.PENDING;
    private float currentDegree = BEGIN;
    private float speed = 0;
    private RotateAnimation currentAnimation;
    private static final float BEGIN = -120.0f;
    private static final float END = 120.0f;
    private static final float POINTER_CENTER_Y = 0.83601284f;
    /**
     * Dial stops in the published rate unit, from 0 up to 100 * 1024; as on the ping dial, each
     * gap spans 30 degrees.
     */
    private static final float[] DEGREES = new float[]{0, 256, 512, 1024, 5 * 1024, 10 * 1024, 20 * 1024, 50 * 1024, 100 * 1024};

    public SpeedTestTask(MainActivity activity) {
        this.mActivity = activity;
        viewIds = activity.viewIds[2];
    }

    /**
     * Returns the list itself, holding one final rate per successful download.
     */
    public ArrayList<Float> getListFSpeedResult() {
        return listFSpeedResult;
    }

    @Override
    protected void onPreExecute() {
        mActivity.findViewById(viewIds[1]).setVisibility(View.GONE);
        mActivity.findViewById(viewIds[4]).setVisibility(View.VISIBLE);
        ((TextView) mActivity.findViewById(viewIds[0])).setTextColor(mActivity.getResources().getColor(R.color.progress));
        ((TextView) mActivity.findViewById(viewIds[2])).setTextColor(mActivity.getResources().getColor(R.color.progress));
        ((ImageView) mActivity.findViewById(R.id.imageViewDial)).setImageResource(R.mipmap.dial);
        // Starts the needle and labels at zero; the third value is never read.
        onProgressUpdate(0f, 0f, 0f);
    }

    @Override
    protected Void doInBackground(URL... params) {
        speedTestSocket = new SpeedTestSocket();

        speedTestSocket.setSocketTimeout(SOCKET_TIMEOUT);
        // add a listener to wait for report completion
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {

            @Override
            public void onInterruption() {
                // An interruption or error finishes the current download's share at 100% with a
                // rate of 0, and ERROR releases the wait loop.
                float fTotalProgress = covertToTotalProgress(100f);// 更新总进度100%
                publishProgress(fTotalProgress, 0f);
                status = SpeedTestStatus.ERROR;
            }

            @Override
            public void onDownloadFinished(SpeedTestReport report) {
                float report_speedValue = report.getTransferRateOctet().floatValue() / MB;

                // Only successful downloads add to this list.
                listFSpeedResult.add(report_speedValue);

                float fTotalProgress = covertToTotalProgress(100f);// 更新总进度100%

                publishProgress(fTotalProgress, report_speedValue);

                status = SpeedTestStatus.SUCCESS;
            }

            @Override
            public void onDownloadError(SpeedTestError speedTestError, String errorMessage) {
                float fTotalProgress = covertToTotalProgress(100f);// 更新总进度100%

                publishProgress(fTotalProgress, 0f);

                status = SpeedTestStatus.ERROR;
            }

            @Override
            public void onDownloadProgress(float percent, SpeedTestReport downloadReport) {
                float fTotalProgress = covertToTotalProgress(percent);// 更新总进度
                publishProgress(fTotalProgress, downloadReport.getTransferRateOctet().floatValue() / MB);
            }

            // Upload callbacks are empty because only downloads are started.
            @Override
            public void onUploadFinished(SpeedTestReport report) {
            }

            @Override
            public void onUploadError(SpeedTestError speedTestError, String errorMessage) {
            }

            @Override
            public void onUploadProgress(float percent, SpeedTestReport uploadReport) {
            }

        });
        listFSpeedResult.clear();

        // Each URL in params is one test; covertToTotalProgress splits 100% evenly across them.
        iTestCount = params.length;
        iFinishTestCount = 0;

        while (iFinishTestCount < iTestCount) {
            // Set before startDownload so that a callback firing at once is not overwritten by
            // RUNNING, which would leave the loop waiting.
            status = SpeedTestStatus.RUNNING;
            speedTestSocket.startDownload(params[iFinishTestCount].getHost(), params[iFinishTestCount].getPath(), 1000);

            // Polls once a second until a callback sets SUCCESS or ERROR.
            while (status == SpeedTestStatus.RUNNING) {

                try {

                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();

                    // An interrupt, such as one from cancel(true), lands here: the download is
                    // stopped and any remaining URLs are skipped.
                    speedTestSocket.forceStopTask();

                    return null;
                }

            }

            iFinishTestCount++;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        ((RoundCornerProgressBar) mActivity.findViewById(viewIds[4])).setProgress(progress[0].intValue());
        // Keeps the last rate, scaled by 9 / MB, for onPostExecute.
        speed = (progress[1] * 9 / MB);
        float degree = speedToDegree(progress[1]);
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
        ((TextView) mActivity.findViewById(R.id.lblDns)).setText(mActivity.getString(R.string.working_network_speed));
        ((TextView) mActivity.findViewById(R.id.txtDns)).setText(String.format(Locale.CHINA, "%.2f MB/s", progress[1] / MB));
    }

    /**
     * Reads speed as the last progress update left it, which is 0 after a failed download.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        ((TextView) mActivity.findViewById(viewIds[1])).setTextColor(mActivity.getResources().getColor(R.color.result));
        ((TextView) mActivity.findViewById(viewIds[1])).setText(String.format("%.2f", speed));

        ((TextView) mActivity.findViewById(viewIds[0])).setTextColor(mActivity.getResources().getColor(R.color.result));
        ((TextView) mActivity.findViewById(viewIds[2])).setTextColor(mActivity.getResources().getColor(R.color.result));
        mActivity.findViewById(viewIds[1]).setVisibility(View.VISIBLE);
        mActivity.findViewById(viewIds[4]).setVisibility(View.GONE);
        ((TextView) mActivity.findViewById(viewIds[3])).setText(String.format("%.2f", speed));
        // After the panels swap, tvSpeed shows the next multiple of 10 above the truncated speed:
        // 23.4 gives 2 + 1 = 3, shown as 30M, and 20.0 also gives 30M.
        mActivity.findViewById(R.id.rlResult).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.rlWifiPro).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.rlDial).setVisibility(View.GONE);
        ((TextView) mActivity.findViewById(R.id.tvSpeed)).setText(String.format("%dM", (((int) speed / 10) + 1) * 10));
        mActivity.isTesting = false;
    }

    /**
     * 转换成总进度
     */
    protected float covertToTotalProgress(float fCurProgress) {
        // Each finished test adds a full share and the current one adds its fraction: with 2 URLs,
        // one done and the current at 40%, 100 / 2 * 1 + 40 / 2 = 70.
        return 100f / iTestCount * iFinishTestCount + fCurProgress / iTestCount;
    }

    /**
     * Maps a rate to an angle linearly inside its gap: 768 lies between 512 and 1024, so p = 0.5
     * and the angle is -120 + 2.5 * 30 = -45. Rates from 100 * 1024 up return END.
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
        return 0;
    }
}
