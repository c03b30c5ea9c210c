/*
 * Main screen that resets the three result rows and starts a ping-based test as soon as it is
 * created, or again when the refresh menu item is picked. startTest is the single entry point. On
 * Wi-Fi, or when forced, it sets isTesting, labels the button as testing and hands the activity to
 * a PingTask running on the shared thread pool. Otherwise it shows a warning dialog whose confirm
 * button calls startTest(true). The refresh action checks isTesting to refuse a second run, and a
 * banner ad and page statistics are wired in alongside.
 */
package com.obrenix.speedtest;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.mobstat.StatService;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.obrenix.speedtest.tasks.PingTask;

import java.net.URL;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to true when a test is launched; the refresh action reads it to show a toast instead of
     * starting another run. It is public, so other classes can read or change it.
     */
    public boolean isTesting = false;
    /**
     * One row per measured quantity, each holding in order the name, value, unit, second value and
     * progress bar view ids; startTest resets text and colors only for columns 0 to 2.
     */
    public int[][] viewIds = {
            {R.id.name_dns_delay, R.id.value_dns_delay, R.id.unit_dns_delay,R.id.value_dns_delay_r, R.id.pg_dns_delay},
            {R.id.name_network_delay, R.id.value_network_delay, R.id.unit_network_delay, R.id.value_network_delay_r, R.id.pg_network_delay},
            {R.id.name_network_speed, R.id.value_network_speed, R.id.unit_network_speed, R.id.value_network_speed_r, R.id.pg_network_speed}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs a test right away without forcing, so on mobile data the confirmation dialog
        // appears on launch.
        startTest(false);
        addBannerAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else returns whatever the superclass decides.
        boolean ans = true;
        switch (item.getItemId()) {
            case R.id.action_my:
                new SweetAlertDialog(this).setTitleText("大师粉丝招募中").setContentText("立即加入WiFi测速大师QQ群：100000001").show();
                break;
            case R.id.action_refresh:
                if (isTesting)
                    Toast.makeText(this, "正在检测中，请耐心等待...", Toast.LENGTH_SHORT).show();
                else startTest(false);
                break;
            default:
                ans = super.onOptionsItemSelected(item);
                break;
        }
        return ans;
    }

    /**
     * 判断网络是否是wifi
     *
     * @param mContext
     * @return
     */
    private static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, so an offline device also gets the
        // confirmation dialog.
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void showNormalDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("大师提醒您")
                .setContentText("当前是4G网络，继续测速会消耗你的数据流量，确定继续么？")
                .setCancelText("取消")
                .setConfirmText("确定")
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Reruns startTest with the Wi-Fi check skipped, so accepting the dialog
                        // does not bring it back.
                        startTest(true);
                        sDialog.cancel();
                    }
                })
                .show();
    }

    private void startTest(boolean isForce) {
        // The result panels are hidden and the dial shown before the Wi-Fi check, so even a
        // declined dialog leaves the screen in its reset state.
        findViewById(R.id.rlResult).setVisibility(View.GONE);
        findViewById(R.id.rlWifiPro).setVisibility(View.GONE);
        findViewById(R.id.rlDial).setVisibility(View.VISIBLE);

        for (int i = 0; i < viewIds.length; i++) {
            ((TextView) findViewById(viewIds[i][1])).setText(getString(R.string.default_value));

            ((TextView) findViewById(viewIds[i][0])).setTextColor(getResources().getColor(R.color.initText));
            ((TextView) findViewById(viewIds[i][1])).setTextColor(getResources().getColor(R.color.initText));
            ((TextView) findViewById(viewIds[i][2])).setTextColor(getResources().getColor(R.color.initText));
        }
        ((TextView) findViewById(R.id.buttonTestSpeed)).setText(getString(R.string.str_btn_speed_start));

        //在wifi下或者用户确认继续的情况下启动测试
        if (isForce || isWifi(this)) {
            isTesting = true;
            ((TextView) findViewById(R.id.buttonTestSpeed)).setText(getString(R.string.testing));

            String sAddr[] = new String[1];
            // The address can be overridden through the speedtest.dns system property; otherwise
            // the fixed default is used.
            sAddr[0] = System.getProperty("speedtest.dns", "8.8.8.8");
            // Uses the thread pool executor rather than the serial default, so the task does not
            // queue behind other AsyncTasks; the URL array passed in is empty.
            new PingTask(this, 5000, sAddr, 6, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[0]);
        } else {
            showNormalDialog();
        }

    }

    private void addBannerAd() {
        RelativeLayout adContainer = (RelativeLayout) this.findViewById(R.id.adview);
        BannerView bv = new BannerView(this, ADSize.BANNER, "YOUR_APP_ID", "YOUR_BANNER_POS_ID");
        bv.setRefresh(30);

        adContainer.addView(bv);
        bv.loadAD();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the onResume call, so page statistics cover only the time the activity is in
        // the foreground.
        StatService.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }

    public void onTryWiFiPro(View v){
        try {
            // The event is recorded before the store intent is sent, so it counts taps even when
            // no store app can handle the intent.
            StatService.onEvent(this, "TryFcwds", "TryFcwds", 1);

            Uri uri = Uri.parse("market://details?id=com.fcwds.wifiprotect");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } catch (ActivityNotFoundException anfe) {
            // startActivity throws ActivityNotFoundException when no installed app handles market
            // URIs; a toast is shown instead of crashing.
            Toast.makeText(this, R.string.call_market_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
