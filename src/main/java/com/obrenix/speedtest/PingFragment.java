/*
 * Measures round-trip latency by running the device's ping binary against four fixed hosts in
 * turn, then shows per-host bars, packet counts, loss and a running average. The host calls
 * start() from TaskRunnable, which launches a PingTestTask on the thread pool. Its background loop
 * pings 13 times, one second apart, and publishes each result so that onProgressUpdate can refresh
 * the views on the UI thread. The counters and m_fAvgRTT are shared between the task and the
 * fragment: getResult returns the average, and when the loop ends the task calls next() on the
 * host activity. A native ad is loaded into a container when ads are enabled, and the ad callbacks
 * swap or remove that view.
 */
package com.obrenix.speedtest;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.baidu.mobstat.StatService;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.obrenix.speedtest.tasks.TaskRunnable;
import com.obrenix.speedtest.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class PingFragment extends Fragment implements TaskRunnable, NativeExpressAD.NativeExpressADListener {
    private String TAG = "PingFragment";
    Logger log = Logger.getLogger(PingFragment.class);
    /**
     * Timeout in milliseconds. PingServer passes it to ping in whole seconds (2) and also returns
     * it as the RTT when ping exits non-zero, which is why that value is not counted as received.
     */
    private static final int m_PING_TIMEOUT = 2000;
    private PingTestTask m_pingTestTask = null;
    private TextView m_txtAvgRTT;
    private TextView m_txtLostPercentage;
    /**
     * Written by the background loop and read by showPingTotalResult; onCreateView resets them, so
     * a new view starts from zero.
     */
    public long m_lPacketSent = 0;
    public long m_lPacketRecv = 0;
    public float m_fAvgRTT = 0.0F;
    private TextView m_txtPingSent;
    private TextView m_txtPingReceived;
    private ViewGroup nadContainer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //通过getActivity()来获取Activity的引用。只要该Fragment没有脱离（Detach）它所属的Activity，这个引用就会一直是有效的
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_ping, container, false);

        m_txtAvgRTT = (TextView) mainView.findViewById(R.id.txtSpeedAvg);
        m_txtLostPercentage = (TextView) mainView.findViewById(R.id.txtLostPercentage);
        m_txtPingSent = (TextView) mainView.findViewById(R.id.txtPingSent);
        m_txtPingReceived = (TextView) mainView.findViewById(R.id.txtPingReceived);

        m_lPacketSent = 0;
        m_lPacketRecv = 0;
        m_fAvgRTT = 0;

        nadContainer = (ViewGroup) mainView.findViewById(R.id.container);
        if (SystemUtils.isAdEnabled(this.getActivity())) {
            refreshNativeAd();
        }

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running task so its ping process and loop do not outlive the fragment.
        if (m_pingTestTask != null) {
            m_pingTestTask.stop();
        }
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    public void showPingTotalResult() {
        // Loss is one minus received over sent, shown as a percentage: 4 sent and 3 received gives
        // 25.0%. In this class it is called only after a send has been counted, so the divisor is
        // not zero.
        m_txtLostPercentage.setText(String.format("%.1f%%", (1.0f - (float) m_lPacketRecv / (float) m_lPacketSent) * 100.0));
        m_txtPingSent.setText(Long.toString(m_lPacketSent));
        m_txtPingReceived.setText(Long.toString(m_lPacketRecv));
    }

    public void showAvgRttResult() {
        // The average is rounded to whole milliseconds.
        m_txtAvgRTT.setText(Integer.toString(Math.round(m_fAvgRTT)) + "ms");
    }

    /**
     * iType selects one of four bar and label pairs, matching the host index 0 to 3 used by the
     * ping loop; any other value falls back to the first pair.
     */
    public void showSpeedBar(int iType, int iRTT) {
        int id_bar = R.id.speed_speedbar_wechat;
        int id_txt = R.id.speed_txt_wechat;
        if (iType == 0) {
            id_bar = R.id.speed_speedbar_wechat;
            id_txt = R.id.speed_txt_wechat;
        } else if (iType == 1) {
            id_bar = R.id.speed_speedbar_taobao;
            id_txt = R.id.speed_txt_taobao;
        } else if (iType == 2) {
            id_bar = R.id.speed_speedbar_weibo;
            id_txt = R.id.speed_txt_weibo;
        } else if (iType == 3) {
            id_bar = R.id.speed_speedbar_wzry;
            id_txt = R.id.speed_txt_wzry;
        }

        RoundCornerProgressBar speedBar = (RoundCornerProgressBar) getView().findViewById(id_bar);

        // 进度0~10对应0~10ms
        // 进度10~30对应10~100ms
        // 进度30~90对应100~1000ms
        // 进度90~100对应1000~2000ms
        float fProgress = 0.0f;
        // Worked examples: 55 ms gives 10 + 45/4.5 = 20, 550 ms gives 30 + 450/15 = 60 and 1500 ms
        // gives 90 + 500/100 = 95, while a 2000 ms timeout fills the bar. Negative values and
        // values above 2000 match no branch, so progress stays 0 and the bar color is left
        // unchanged.
        if (iRTT >= 0 && iRTT <= 10) {
            speedBar.setProgressColor(Color.parseColor("#18df63"));
            fProgress = iRTT;
        } else if (iRTT > 10 && iRTT <= 100) {
            speedBar.setProgressColor(Color.parseColor("#18df63"));
            fProgress = 10 + ((float) (iRTT - 10) / (90.0f / 20));
        } else if (iRTT > 100 && iRTT <= 1000) {
            speedBar.setProgressColor(Color.parseColor("#fec010"));
            fProgress = 30 + ((float) (iRTT - 100) / (900.0f / 60));
        } else if (iRTT > 1000 && iRTT <= 2000) {
            speedBar.setProgressColor(Color.parseColor("#fe2725"));
            fProgress = 90 + ((float) (iRTT - 1000) / (1000.0f / 10));
        }

        speedBar.setProgress(fProgress);

        TextView txt = (TextView) getView().findViewById(id_txt);
        // The label shows the raw value, so a ping that could not run appears as -1ms.
        txt.setText(iRTT + "ms");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity().getApplicationContext(), "PingFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getActivity().getApplicationContext(), "PingFragment");
    }

    @Override
    public void start() {
        // A new task is created on each call, and the field keeps the latest one so onDestroy can
        // stop it.
        m_pingTestTask = new PingTestTask(m_PING_TIMEOUT);
        m_pingTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[0]);
    }

    @Override
    public float getResult() {
        return m_fAvgRTT;
    }

    private class PingTestTask extends AsyncTask<URL, Integer, Void> {
        private int PING_TIMEOUT = 0;
        private Runtime mRuntime;
        private Process mProcess;
        private int mPings = 0;

        PingTestTask(int iPingTimeout) {
            PING_TIMEOUT = iPingTimeout;
        }

        @Override
        protected void onPreExecute() {
            mRuntime = Runtime.getRuntime();
        }

        @Override
        protected Void doInBackground(URL... params) {

            StatService.onEvent(getActivity().getBaseContext(), "PingStart", "PingStart", 1);

            int iPingCount = 0;
            int i=0;
            try {
                // i cycles through 0 to 3 to pick the host, and the loop stops after 13 pings, so
                // the first host is pinged four times and the other three hosts three times each.
                while (true) {
                    String strHost = "weixin.qq.com";
                    switch (i % 4) {
                        case 0:
                            strHost = "weixin.qq.com";
                            break;
                        case 1:
                            strHost = "www.taobao.com";
                            break;
                        case 2:
                            strHost = "weibo.com";
                            break;
                        case 3:
                            strHost = "pvp.qq.com";
                            break;
                    }
                    int iRTT = PingServer(strHost);
                    m_lPacketSent++;
                    // Both -1 (the command could not run) and the timeout value count as sent but
                    // not received.
                    if (iRTT != -1 && iRTT != PING_TIMEOUT) {
                        m_lPacketRecv++;
                    }
                    // onProgressUpdate ignores the first value and uses the host index and RTT for
                    // the bar and the average.
                    publishProgress(0, i, iRTT);
                    // An interrupt from stop, either here or in waitFor inside PingServer, throws
                    // InterruptedException, which leaves the loop.
                    Thread.sleep(1000);

                    i = (i + 1) % 4;
                    iPingCount++;
                    if (iPingCount >= 13) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            showPingTotalResult();
            showSpeedBar(progress[1], progress[2]);
            // Incremental mean: the old mPings is used in the product before ++mPings raises it.
            // For example, an average of 40 over two pings plus a new 70 gives (80 + 70) / 3 = 50.
            // Values of -1 and timeouts are included in the mean.
            m_fAvgRTT = (m_fAvgRTT * mPings + progress[2]) / ++mPings;
            showAvgRttResult();
        }

        /**
         * Runs only when the task was not cancelled, so a stopped task does not advance the host,
         * and the cast requires the fragment to be hosted by Main2Activity.
         */
        protected void onPostExecute(Void v) {
            ((Main2Activity) getActivity()).next();
        }

        protected int PingServer(String strServerName) throws InterruptedException {
            long lCurrentTimeMillis = System.currentTimeMillis();
            int iDuration = -1;

            try {
                // Builds a ping for one echo request, with the millisecond timeout converted to
                // whole seconds.
                String c = createSimplePingCommand(1, PING_TIMEOUT / 1000, strServerName);
                mProcess = mRuntime.exec(c);
                /*
                 * 0 Success
                 * 1 Failed
                 * 2 Error
                 * */
                int ret = mProcess.waitFor();
                // Exit code 0 means a reply arrived; any other code is recorded as the timeout
                // value.
                if (ret == 0) {
                    /*
                     ping rtt info:
					 rtt min/avg/max/mdev = 140.073/140.600/141.539/0.596 ms, pmtu 1500
					 */
                    String str = getPingOutput();
                    if (str != null) {
                        String strPingKey = "min/avg/max/mdev";
                        int iIndex = str.indexOf(strPingKey);
                        // Skips the key plus the three characters " = " so the substring starts at
                        // the min value. Splitting on "/" then puts the average at index 1:
                        // 140.600 rounds to 141.
                        String strPingResult = str.substring(iIndex + strPingKey.length() + 3);
                        String[] szRTTInfo = strPingResult.split("/");

                        if (szRTTInfo.length > 1) {
                            iDuration = Math.round(Float.valueOf(szRTTInfo[1]));
                        }
                    }
                } else {
                    iDuration = PING_TIMEOUT;
                }

                // If the output could not be parsed, the RTT falls back to the wall time of the
                // whole command, which includes process start-up.
                if (iDuration < 0) {
                    iDuration = (int) (System.currentTimeMillis() - lCurrentTimeMillis);
                }
                log.info("ping "+strServerName+" : "+iDuration);
            } catch (IOException e) {
                // When exec fails, iDuration is still -1, and the loop counts that ping as lost.
                e.printStackTrace();
            } finally {
                // Ends the process and closes its pipes, read or not.
                if (mProcess != null) {
                    mProcess.destroy();
                }
            }

            return iDuration;
        }

        /**
         * Destroys the in-flight ping process so waitFor returns, then cancels with interruption
         * so the loop exits and onPostExecute is skipped.
         */
        public void stop() {
            if (mProcess != null) {
                mProcess.destroy();
            }

            cancel(true);
        }

        private String getDomain(String url) {
            String domain = null;
            try {
                URL host = new URL(url);
                domain = host.getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return domain;
        }

        private String createSimplePingCommand(int pingCount, int timeout, String host) {
            return String.format("/system/bin/ping -c %d -W %d %s", pingCount, timeout, host);
        }

        /**
         * Reads standard output to the end after the process has exited; it returns null if
         * reading fails, and PingServer then treats the ping as unparsed.
         */
        private String getPingOutput() {
            String strOutput = null;
            try {
                InputStream is = mProcess.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                reader.close();
                is.close();
                strOutput = sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return strOutput;
        }
    }

    private void refreshNativeAd() {
        WindowManager manager = getActivity().getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // ADSize takes dp, so the width in pixels is divided by the density.
        int width = (int) (outMetrics.widthPixels / outMetrics.density);
        // Keeps a 1280:720 aspect ratio. A 360 dp width gives 202 dp, since integer division
        // truncates.
        int height = width * 720 / 1280;

        ADSize adsize = new ADSize(ADSize.FULL_WIDTH, height);
        nativeExpressAD = new NativeExpressAD(this.getActivity(), adsize, "YOUR_APP_ID", "YOUR_NATIVE_POS_ID", this); // 参数依次为Context, 广告展示位置的宽、高, AppId, 广告位ID;

        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build()); // 本次拉回的视频广告，在用户看来是否为自动播放的、是否有声
        // Requests one ad; onADLoaded uses only the first element of the list.
        nativeExpressAD.loadAD(1);
    }

    NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;

    @Override
    public void onNoAD(AdError adError) {
        Log.i(TAG, String.format("onNoAD, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg()));
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        Log.i(TAG, "onADLoaded: " + adList.size());
        // Destroys the previous ad view and empties the container, so only one ad is shown after a
        // reload.
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
        if (nadContainer.getVisibility() != View.VISIBLE) {
            nadContainer.setVisibility(View.VISIBLE);
        }
        if (nadContainer.getChildCount() > 0) {
            nadContainer.removeAllViews();
        }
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
        // The container is hidden only when there was an ad view in it to remove.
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
