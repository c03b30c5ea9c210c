/*
 * Measures round-trip delay to a DNS host by running the system ping command up to six times in a
 * background task, and shows the running average on a rotating dial pointer and a text label. The
 * hosting Main2Activity calls start(). The inner task publishes each ping's delay to the UI
 * thread, where the average is recomputed into mAvg. When the loop ends, the task calls the
 * activity's next(), which reads that average through getResult(). When ads are enabled, the view
 * also requests one native express ad and places it in a container, handling the SDK's load and
 * close callbacks.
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

/**
 * Implements TaskRunnable so the activity can drive it through start() and getResult(), and acts
 * as its own listener for native ad callbacks.
 */
public class DnsDelayFragment extends Fragment implements TaskRunnable,NativeExpressAD.NativeExpressADListener {
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DnsDelayFragment.
     */
    public static DnsDelayFragment newInstance(String param1, String param2) {
        DnsDelayFragment fragment = new DnsDelayFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DnsDelayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private ImageView imageViewPointer;
    private float dnsDelay ;
    private TextView lblDns;
    private TextView txtDns;
    private int mAvg = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_dns_delay, container, false);
        imageViewPointer = (ImageView)mainView.findViewById(R.id.imageViewPointer);
        lblDns = (TextView)mainView.findViewById(R.id.lblDns);
        txtDns = (TextView)mainView.findViewById(R.id.txtDns);
        // The cast means this fragment must be hosted by Main2Activity, whose showAd() opens the
        // web view screen.
        mainView.findViewById(R.id.imgAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main2Activity)getActivity()).showAd();
            }
        });

        // The container is looked up before the ad check because onADLoaded and onADClosed both
        // use it; ads are requested only if enabled when the view is created.
        nadContainer = (ViewGroup) mainView.findViewById(R.id.container);
        if(SystemUtils.isAdEnabled(getActivity())){
            refreshNativeAd();
        }

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pings, so no update reaches this fragment once it has left its activity.
        if (mDnsDelayTask != null) {
            mDnsDelayTask.stop();
        }
        // Releases the ad view that onADLoaded attached.
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    private DnsDelayTask mDnsDelayTask;

    @Override
    public void start() {
        // A new task is made on each start because an AsyncTask instance can be executed only
        // once.
        mDnsDelayTask = new DnsDelayTask();
        // The thread pool executor lets this task run in parallel instead of queuing behind other
        // tasks on the default serial executor. The empty URL array is passed because the task
        // reads its hosts from mUrls, not from its parameters.
        mDnsDelayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[0]);
    }

    @Override
    public float getResult() {
        // The integer mean in milliseconds of the pings reported so far; it is 0 before the first
        // report.
        return mAvg;
    }

    private NativeExpressADView nativeExpressADView;
    private ViewGroup nadContainer;
    private void refreshNativeAd() {
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // ADSize takes dp, so the width in pixels is divided by the density.
        int w = (int) (outMetrics.widthPixels / outMetrics.density);
        // The ad height is 720/1280 of the screen width, using integer division. For example, a
        // width of 360 dp gives 259200 / 1280 = 202.
        int h = w * 720 / 1280;

        // Full screen width with the computed height.
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, h);
        nativeExpressAD = new NativeExpressAD(getActivity(), adSize, "YOUR_APP_ID", "YOUR_NATIVE_POS_ID", this); // 传入Activity
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
                .setAutoPlayMuted(true) // 自动播放时为静音
                .build());
        // Requests a single ad; the SDK answers through onADLoaded or onNoAD.
        nativeExpressAD.loadAD(1); // 请求广告
    }

    NativeExpressAD nativeExpressAD;

    @Override
    public void onNoAD(AdError adError) {
        Log.i(TAG,
                String.format("onNoAD, error code: %d, error msg: %s", adError.getErrorCode(),
                        adError.getErrorMsg()));
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        Log.i(TAG, "onADLoaded: " + adList.size());
        // Any earlier ad view is destroyed before it is replaced.
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
        // The container may have been hidden by onADClosed, so it is made visible again.
        if (nadContainer.getVisibility() != View.VISIBLE) {
            nadContainer.setVisibility(View.VISIBLE);
        }
        if (nadContainer.getChildCount() > 0) {
            nadContainer.removeAllViews();
        }
        // Only the first ad of the list is shown, matching the count of one asked for in loadAD.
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
        // The container is hidden only when it actually holds an ad view.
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

    private class DnsDelayTask extends AsyncTask<URL, Integer, Void> {
        private static final float BEGIN = -120;	// 速度计起始角度
        private static final float END = 120;	    // 速度计终止角度
        private static final float POINTER_CENTER_Y = 0.83601284F;	// 指针圆点中心Y轴坐标，相对指针图片
        private String[] mUrls = new String[]{System.getProperty("speedtest.dns", "8.8.8.8")};
        private RotateAnimation currentAnimation;	// 当前动画
        private Runtime mRuntime; 					// 获取Runtime对象，执行Ping命令

        private Process mProcess;					// Ping命令执行线程
        private int mPacketSent = 0;				// Ping包发送计数
        private int mPacketRecv = 0;				// Ping包接收计数
        private int mLimit = 0;
        private int mDelay = 0;
        /**
         * Dial breakpoints in milliseconds. Nine values make eight equal segments, so each segment
         * spans 240 / 8 = 30 degrees.
         */
        private final float[] DEGREES = new float[] { 0, 10f, 50f, 100f, 300f, 500f, 1000f, 2000f, 5000f };
        /**
         * The angle the next animation starts from, so each move continues from where the pointer
         * last stopped.
         */
        private float currentDegree = BEGIN;
        /**
         * In milliseconds. It is passed to ping as whole seconds (5) and is also reported as the
         * delay of a failed ping.
         */
        private int PING_TIMEOUT = 5000;
        public DnsDelayTask(){
            // Six rounds over the host list.
            mLimit = 6;
        }
        @Override
        protected void onPreExecute() {
            mRuntime = Runtime.getRuntime();	// 获取Runtime对象，只有唯一一个实例
        }

        @Override
        protected Void doInBackground(URL... params) {
            int times = 0;
            try {
                while (true) {
                    // Blocks until ping exits, which is bounded by its timeout.
                    int delay = PingServer(mUrls[times % mUrls.length]);
                    mPacketSent++;
                    // Only real measurements count as received; -1 (an I/O error) and the timeout
                    // value do not.
                    if (delay != -1 && delay != PING_TIMEOUT) {
                        mPacketRecv++;
                    }
                    // Progress values are: a constant 0, the zero-based ping index before the
                    // increment, and the delay.
                    publishProgress(0, times++, delay);
                    // A one-second pause between pings. An interrupt from stop()'s cancel(true)
                    // throws here and ends the loop.
                    Thread.sleep(1000);
                    // mLimit 为 -1 时不限次数
                    if(mLimit!=-1 && !(times<mLimit*mUrls.length)){
                        break;
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Running mean over all pings, timeouts included. For example, delays of 20 and 40
            // give mDelay 60 at index 1, so mAvg = 60 / 2 = 30.
            mDelay += values[2];
            mAvg = mDelay / (values[1] + 1);
            float degree = speedToDegree(mAvg);
            // An unfinished animation is cancelled so that only one rotation drives the pointer at
            // a time.
            if (currentAnimation != null && currentAnimation.hasEnded() == false) {
                currentAnimation.cancel();
            }
            // Rotates about the horizontal middle of the pointer image and the relative Y of its
            // hub. Fill-after keeps the pointer at the end angle.
            currentAnimation = new RotateAnimation(currentDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, POINTER_CENTER_Y);
            currentAnimation.setFillAfter(true);
            currentAnimation.setDuration(1000);
            imageViewPointer.startAnimation(currentAnimation);
            currentDegree = degree;
            lblDns.setText(getActivity().getString(R.string.working_dns_delay));
            txtDns.setText(String.format("%d MS", mAvg));
        }
        /**
         * Runs only if the task was not cancelled, and moves the activity on to its next stage.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            ((Main2Activity)getActivity()).next();
        }

        /**
         * 计算速度对应的角度
         * @param speed，速度值
         * @return 速度值对应的角度
         */
        private float speedToDegree(float speed) {
            // Values of 5000 or more are pinned to the end angle. This also keeps DEGREES[i + 1]
            // in range, because the loop can then never match the last index.
            if (speed >= 5000) {
                return END;
            }
            // Searching from the top finds the largest breakpoint not above the speed. For 30: i =
            // 1, d = 1 + 20 / 40 = 1.5, giving -120 + 1.5 * 30 = -75 degrees.
            for (int i = DEGREES.length - 1; i >= 0; i--) {
                if (speed >= DEGREES[i]) {
                    float d = i + (speed - DEGREES[i]) / (DEGREES[i + 1] - DEGREES[i]);	// 计算逻辑位置，每有一个整数，就增加30度
                    return BEGIN + d * ((END - BEGIN) / (DEGREES.length - 1));
                }
            }
            // This is reached only for negative speeds, such as a -1 delay, and it returns the dial
            // start.
            return BEGIN;
        }

        /**
         *
         * 使用Ping命令ping服务器地址
         * @return 延迟毫秒数
         * */
        protected  int PingServer(String strServerName) throws InterruptedException {
            // Stays -1 when exec or reading fails with an IOException.
            int costTime = -1;

            long startTime =  System.currentTimeMillis();
            try {
                // One packet with a 5-second reply wait.
                String cmd = createSimplePingCommand(1, PING_TIMEOUT / 1000, strServerName);
                mProcess = mRuntime.exec(cmd);
                int resultCode = mProcess.waitFor();
                // A nonzero exit, such as no reply within the wait, is recorded as the full
                // timeout.
                if (resultCode != 0) {
                    costTime = PING_TIMEOUT;
                } else {
                    String pingResult = getPingOutput();
                    if (pingResult != null) {
                        // The summary line reads like "rtt min/avg/max/mdev = 10.1/12.6/15.0/2.0
                        // ms". Skipping the label plus " = " leaves "10.1/12.6/15.0/2.0 ms", so
                        // infos[1] is "12.6", which rounds to 13.
                        int index = pingResult.indexOf("min/avg/max/mdev");
                        String subStr = pingResult.substring(index + "min/avg/max/mdev".length() + 3);
                        String[] infos = subStr.split("/");
                        if(infos.length>1) {
                            costTime = Math.round(Float.valueOf(infos[1]));
                        }
                    }
                }

                // When no average was parsed, the wall-clock time of the whole command is used
                // instead.
                if (costTime < 0) {
                    costTime = (int)(System.currentTimeMillis() -  startTime);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Ends the process and closes its pipes, read or not.
                if (mProcess != null) {
                    mProcess.destroy();
                }
            }

            return costTime;
        }

        /**
         *
         * 停止ping动作，释放资源。
         *
         * */

        public void stop() {
            // Killing the running ping unblocks waitFor in the background thread.
            if(mProcess!=null) {
                mProcess.destroy();
            }
            // cancel(true) interrupts the background thread, and a cancelled task skips
            // onPostExecute, so the activity is not advanced.
            cancel(true);
        }

        /**
         * 拆分出域名
         */
        private  String getDomain(String url) {
            String domain = null;
            try {
                // Returns the host part of the URL, or null if the URL cannot be parsed.
                URL uri = new URL(url);
                domain = uri.getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return domain;
        }

        /**
         *
         * 创建Ping命令
         */
        private  String createSimplePingCommand(int count,
                                                      int timeout, String domain) {
            return String.format("/system/bin/ping -c %d -W %d %s", count, timeout, domain);
        }

        /**
         *
         * 获取Ping命令输出结果
         */
        private  String getPingOutput() {
            String strOutput = null;
            try {
                // Called after waitFor, so this reads what the process wrote to standard output
                // until the end of the stream.
                InputStream inputStream = mProcess.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String s = "";
                while ((s = reader.readLine()) != null)
                    stringBuilder.append(s + "\n");
                reader.close();
                inputStream.close();
                // Stays null on a read error, which leaves PingServer with no parsed average.
                strOutput = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return strOutput;
        }
    }

    /**
     * Log tag for the ad callbacks.
     */
    private String TAG = "DnsDelayFragment";
}
