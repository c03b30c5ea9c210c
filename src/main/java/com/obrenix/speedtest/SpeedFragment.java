/*
 * Measures download speed by fetching a fixed file on a background AsyncTask, then averages the
 * finished rates and hands control back to the host activity through next(). onCreateView must run
 * before start(), because the progress path writes to the pointer and text views it looks up. The
 * listener inside SpeedTestTask records each finished rate and publishes progress;
 * onProgressUpdate then drives showSpeed, which rotates the needle, and showProgressNum, which at
 * 100 averages the results. When ads are enabled, the fragment also loads one native express ad
 * into a container and acts as that ad's listener.
 */
package com.obrenix.speedtest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.obrenix.speedtest.tasks.TaskRunnable;
import com.obrenix.speedtest.utils.SystemUtils;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SpeedFragment extends Fragment implements TaskRunnable, NativeExpressAD.NativeExpressADListener {
    private String TAG = "SpeedFragment";
    Logger log = Logger.getLogger(SpeedFragment.class);
    private static final float BEGIN = -120f;
    private static final float END = 120f;
    /**
     * Pivot of the needle as a fraction of the image height, with its x pivot at the centre.
     */
    private static final float POINTER_CENTER_Y = 0.836012861736334405322843f;
    private static final int MB = 1024;
    /**
     * Speed breakpoints, in the task's unit (transfer rate divided by 1024). Each neighbouring
     * pair spans 30 degrees of the dial, so the 9 points cover the 240 degrees from BEGIN to END.
     */
    private static final float[] DEGREES = new float[]{0f, 256f, 512f,
            1024f, 5 * 1024f, 10 * 1024f, 20 * 1024f, 50 * 1024f, 100 * 1024f};
    /**
     * Angle the needle currently rests at, so that the next animation starts from where the last
     * one ended.
     */
    private float currentDegree = BEGIN;
    private RotateAnimation currentAnimation;
    private long lFreshDuration = 1000;

    private ImageView imageViewPointer;
    private TextView textViewDownload;
    private SpeedTestTask m_speedTestTask = null;
    private float avgSpeed = 0;

    /**
     * Divides the average again by 1024, giving the same unit as the "MB/s" text.
     */
    public float getResult() {
        return avgSpeed / MB;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_speed, container, false);
        imageViewPointer = (ImageView) mainView.findViewById(R.id.imageViewPointer);
        textViewDownload = (TextView) mainView.findViewById(R.id.txtDns);
        mainView.findViewById(R.id.imgAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main2Activity)getActivity()).showAd();
            }
        });

        // Speed 0 maps to BEGIN, so this rests the needle at -120, and progress 0 shows "0 MB/s".
        showSpeed(0f);
        showProgressNum(0);

        nadContainer = (ViewGroup) mainView.findViewById(R.id.container);
        if(SystemUtils.isAdEnabled(getActivity()))
            refreshNativeAd();

        return mainView;
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy is called");
        super.onDestroy();
        // cancel(true) interrupts the worker thread while it sleeps, and doInBackground answers
        // that by force-stopping the socket.
        if (m_speedTestTask != null
                && m_speedTestTask.getStatus() != AsyncTask.Status.FINISHED) {
            m_speedTestTask.cancel(true);
        }
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    @Override
    public void start() {
        URL url;
        try {
           url = new URL("http://qd.myapp.com/myapp/qqteam/AndroidQQ/mobileqq_android.apk");
        } catch (MalformedURLException e) {
            ((Main2Activity)getActivity()).next();
            return;
        }

        // Only one URL is passed, so iTestCount is 1 and the total progress equals the download's
        // own percent. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead
        // of waiting in the serial queue.
        m_speedTestTask = new SpeedTestTask();
        m_speedTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Takes a speed in the task's unit, shows it divided by 1024 and swings the needle from
     * currentDegree to the mapped angle.
     */
    public void showSpeed(float speed) {
        textViewDownload.setText(String.format(Locale.CHINA, "%.2f MB/s", speed / MB));
        float toDegree = speedToDegree(speed);
        // A running rotation is cancelled so that two animations never drive the pointer at once.
        // setFillAfter then keeps the pointer at its end angle.
        if (currentAnimation != null && !currentAnimation.hasEnded()) {
            currentAnimation.cancel();
        }
        currentAnimation = new RotateAnimation(currentDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, POINTER_CENTER_Y);
        currentAnimation.setFillAfter(true);
        currentAnimation.setDuration(lFreshDuration);
        imageViewPointer.startAnimation(currentAnimation);
        currentDegree = toDegree;
    }

    /**
     * Only 0 and 100 change the UI; percentages in between only move the needle through showSpeed.
     */
    public void showProgressNum(int percent) {
        if (percent == 100) {
            showResultUI(true);
        } else if (percent == 0) {
            showResultUI(false);
        }
    }

    public void showResultUI(boolean isTestFinished) {
        if (isTestFinished)
        {
            if (m_speedTestTask != null)
            {
                TextView lblDns = (TextView) getView().findViewById(R.id.lblDns);
                lblDns.setText(getString(R.string.str_label_download_speed));

                // The list is empty when every download ended by error or interruption, since
                // those callbacks add no result.
                if (m_speedTestTask.getListFSpeedResult().size() == 0)
                {
                    textViewDownload.setText("0 MB/s");
                }
                else
                {
                    // Plain mean of the per-download rates. For example, results of 2048 and 4096
                    // average to 3072, shown as 3.00 MB/s.
                    avgSpeed = 0;
                    for (int i = 0; i < m_speedTestTask.getListFSpeedResult().size(); i++)
                    {
                        avgSpeed += m_speedTestTask.getListFSpeedResult().get(i);
                    }
                    avgSpeed /= m_speedTestTask.getListFSpeedResult().size();

                    textViewDownload.setText(String.format(Locale.CHINA, "%.2f MB/s", avgSpeed / MB));
                }
            }
            ((Main2Activity)getActivity()).next();
        }
        else
        {
            textViewDownload.setText("0 MB/s");
        }
    }

    /**
     * Interpolates linearly within the breakpoint segment the speed falls in. For example, 768
     * lies in segment 2 (512 to 1024), giving -120 + 30 * (2 + 256/512) = -45 degrees.
     */
    private float speedToDegree(float speed) {
        // Handled first so that the loop never reads DEGREES[index + 1] past the last entry.
        if (speed >= DEGREES[DEGREES.length - 1]) {
            return END;
        }
        for (int index = DEGREES.length - 1; index >= 0; index--) {
            if (speed >= DEGREES[index]) {
                return BEGIN + (30 * (index + (speed - DEGREES[index]) / (DEGREES[index + 1] - DEGREES[index])));
            }
        }
        // Reached only for a negative speed; it returns 0, the middle of the dial, not BEGIN.
        return 0f;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page timing that onResume starts under the same page name.
        StatService.onPageEnd(getActivity().getApplicationContext(),"SpeedFragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        StatService.onPageStart(getActivity().getApplicationContext(),"SpeedFragment");
    }



    /**
     * The worker sets RUNNING before each download and spins while it holds; the listener ends the
     * wait by setting SUCCESS or ERROR.
     */
    public enum SpeedTestStatus {
        PENDING,
        RUNNING,
        SUCCESS,
        ERROR
    }

    private class SpeedTestTask extends AsyncTask<URL, Float, Void> {

        private static final int SOCKET_TIMEOUT = 5000;

        private SpeedTestSocket speedTestSocket;
        private int iTestCount = 1;
        private int iFinishTestCount = 0;

        private ArrayList<Float> listFSpeedResult = new ArrayList<Float>();

        public ArrayList<Float> getListFSpeedResult() {
            return listFSpeedResult;
        }

        /**
         * Volatile because the socket listener writes the status on another thread while
         * doInBackground polls it.
         */
        private volatile SpeedTestStatus status = SpeedTestStatus.PENDING;

        @Override
        protected Void doInBackground(URL... params) {
            speedTestSocket = new SpeedTestSocket();
            speedTestSocket.setSocketTimeout(SOCKET_TIMEOUT);

            speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
                @Override
                public void onDownloadFinished(SpeedTestReport report) {
                    // Stores the rate divided by 1024, the unit that DEGREES and showSpeed expect.
                    float fSpeedAvg = report.getTransferRateOctet().floatValue() / MB;
                    listFSpeedResult.add(fSpeedAvg);

                    float fTotalProgress = covertToTotalProgress(100f);
                    publishProgress(fTotalProgress, fSpeedAvg);

                    status = SpeedTestStatus.SUCCESS;
                }

                @Override
                public void onDownloadProgress(float percent, SpeedTestReport report) {
                    float fTotalProgress = covertToTotalProgress(percent);

                    publishProgress(fTotalProgress, report.getTransferRateOctet().floatValue() / MB);
                }

                @Override
                public void onDownloadError(SpeedTestError speedTestError, String errorMessage) {
                    log.error("Download error " + speedTestError + " : " + errorMessage);
                    float fTotalProgress = covertToTotalProgress(100f);
                    publishProgress(fTotalProgress, 0f);
                    status = SpeedTestStatus.ERROR;
                }

                @Override
                public void onUploadFinished(SpeedTestReport report) {

                }

                @Override
                public void onUploadError(SpeedTestError speedTestError, String errorMessage) {

                }

                @Override
                public void onUploadProgress(float percent, SpeedTestReport report) {

                }

                @Override
                public void onInterruption() {
                    float fTotalProgress = covertToTotalProgress(100f);
                    publishProgress(fTotalProgress, 0f);
                    status = SpeedTestStatus.ERROR;
                }
            });

            listFSpeedResult.clear();
            // Each URL in params is downloaded in turn, with its host and path passed to the
            // socket.
            iTestCount = params.length;
            iFinishTestCount = 0;
            while (iFinishTestCount < iTestCount) {
                status = SpeedTestStatus.RUNNING;
                speedTestSocket.startDownload(params[iFinishTestCount].getHost(), params[iFinishTestCount].getPath(), 1000);
                // Polls once a second until a listener callback moves the status off RUNNING.
                while (status == SpeedTestStatus.RUNNING) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt, such as one from cancel(true), stops the transfer and ends
                        // the task without running the remaining URLs.
                        speedTestSocket.forceStopTask();
                        return null;
                    }
                }

                iFinishTestCount++;
            }
            log.info("SpeedTestTask doinbackground is over");
            return null;
        }


        @Override
        protected void onProgressUpdate(Float... progress) {
            // progress[0] is the total percent, truncated to an int; progress[1] is the speed in
            // the task's unit.
            showProgressNum(progress[0].intValue());
            showSpeed(progress[1]);
        }

        /**
         * Spreads 100% evenly over iTestCount downloads. For example, with 2 URLs, 1 finished and
         * the current one at 50, the total is 50 + 25 = 75.
         */
        protected float covertToTotalProgress(float fCurProgress)
        {
            return (100f / iTestCount) * iFinishTestCount + (fCurProgress / iTestCount);
        }
    }

    NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;
    private ViewGroup nadContainer;

    private void refreshNativeAd() {
        //计算宽高、初始化广告，展示广告
        WindowManager wm = getActivity().getWindowManager();

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // Screen width in dp, truncated to an int.
        int dpWidth = (int) (outMetrics.widthPixels / outMetrics.density); // 屏幕宽度

        // This gives a 16:9 height from the screen width in dp, e.g. 360 wide gives 202.
        int dpHeight = dpWidth * 720 / 1280;

        ADSize adsize =  new ADSize(ADSize.FULL_WIDTH, dpHeight);

        nativeExpressAD = new NativeExpressAD(getActivity(), adsize, "YOUR_APP_ID", "YOUR_PLACEMENT_ID", this); // 传入Activity
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build());
        // Requests a single ad; onADLoaded then receives the ad list.
        nativeExpressAD.loadAD(1);
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i(
                TAG,
                String.format("onNoAD, error code: %d, error msg: %s", adError.getErrorCode(),
                        adError.getErrorMsg()));
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        Log.i(TAG, "onADLoaded: " + adList.size());
        // 释放前一个广告，防止内存泄露
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
        // The container may have been hidden by onADClosed, so it is shown again before the new ad
        // is added.
        if (nadContainer.getVisibility() != View.VISIBLE) {
            nadContainer.setVisibility(View.VISIBLE);
        }
        if (nadContainer.getChildCount() > 0) {
            nadContainer.removeAllViews();
        }
        // 只取第一条广告展示
        nativeExpressADView = adList.get(0);

        nadContainer.addView(nativeExpressADView);
        nativeExpressADView.render();
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
        Log.i(TAG, "onRenderFail");
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
        Log.i(TAG, "onRenderSuccess");
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        Log.i(TAG, "onADExposure");
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        Log.i(TAG, "onADClicked");
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        Log.i(TAG, "onADClosed");
        // Clears and hides the container so that a closed ad leaves no empty space.
        if (nadContainer != null && nadContainer.getChildCount() > 0) {
            nadContainer.removeAllViews();
            nadContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
        Log.i(TAG, "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {
        Log.i(TAG, "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {
        Log.i(TAG, "onADCloseOverlay");
    }
}
