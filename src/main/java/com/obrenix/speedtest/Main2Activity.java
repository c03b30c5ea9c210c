/*
 * Drives a four-stage network test: DNS delay, ping, speed and a result screen, each held by a
 * fragment declared in the layout. mStage records the current stage. startTest() begins the DNS
 * stage, and each call to next() stores the finished fragment's result, moves mStage on, and shows
 * and starts the next fragment until STAGE_RESULT. Starting a test off Wi-Fi first asks for
 * confirmation in a dialog. A banner ad is shown at once when ads are enabled, or after a
 * background query to an ad switch endpoint reports them on.
 */
package com.obrenix.speedtest;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.obrenix.speedtest.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity{

    /**
     * Results collected from each stage by next().
     */
    SPEED_TEST_STAGE mStage;
    int nDnsDelay;
    int nPingDelay;
    float nNetSpeed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // 获取ActionBar对象
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setElevation(0);
        }

        FragmentManager fm= getSupportFragmentManager();
        // All four fragments must exist in the layout, because showFragment hides every one of
        // them.
        fragSpeed = (SpeedFragment)fm.findFragmentById(R.id.fragmentSpeed);
        fragPing = (PingFragment)fm.findFragmentById(R.id.fragmentPing);
        fragDns = (DnsDelayFragment)fm.findFragmentById(R.id.fragmentDns);
        fragResult=(ResultFragment)fm.findFragmentById(R.id.fragmentResult);

        // The stage starts at RESULT, so if the Wi-Fi dialog is dismissed without starting, the
        // refresh menu can still begin a test.
        mStage= SPEED_TEST_STAGE.STAGE_RESULT;

        startTest(false);

        if(!SystemUtils.isAdEnabled(this)){

            new AsyncTask<String, String, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
                @Override
                protected String doInBackground(String... params) {
                    String apiUrl="http://ads.example/api/v1/util/ad_switch/?appid=com.obrenix.speedtest";
                    // The lower-cased build flavor and the version name are appended as query
                    // parameters.
                    String url=apiUrl+"&channel="+BuildConfig.FLAVOR.toLowerCase();
                    url=url+"&ver="+BuildConfig.VERSION_NAME;
                    return SystemUtils.httpGet(url);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // An empty reply leaves ads off.
                    if(s.length()==0){
                        return;
                    }
                    int enable=0;
                    try {
                        JSONObject jsonObject=new JSONObject(s);
                        // A nonzero code, or JSON without the expected fields, also leaves ads
                        // off.
                        if(jsonObject.getInt("code")!=0){
                            return;
                        }
                        enable=jsonObject.getInt("enable");
                    } catch (JSONException e) {
                        return;
                    }
                    // The status is stored and the banner is shown only when the switch reports
                    // ads on.
                    if(enable!=0){
                        SystemUtils.setAdStatus(Main2Activity.this,enable!=0 );
                        initBanner();
                    }

                    cancel(true);
                }
            }.execute();
        }else{
            initBanner();
        }
    }
    BannerView bv;
    ViewGroup bannerContainer;
    private void initBanner() {
        bannerContainer=(ViewGroup)this.findViewById(R.id.adview);
        // The listener only logs; a missing ad leaves the container empty.
        this.bv = new BannerView(this, ADSize.BANNER, "YOUR_APP_ID", "YOUR_BANNER_POS_ID");
        // Sets the banner's refresh interval to 20.
        bv.setRefresh(20);
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i(
                        "AD_DEMO",
                        String.format("Banner onNoAD，eCode = %d, eMsg = %s",
                                error.getErrorCode(), error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });

        bannerContainer.addView(bv);
        bv.loadAD();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 响应点击事件
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // A refresh is refused with a toast while a test is running, so two tests never
                // overlap.
                if(mStage!= SPEED_TEST_STAGE.STAGE_RESULT) {
                    Toast.makeText(this, "正在检测中，请耐心等待...", Toast.LENGTH_SHORT).show();
                } else {
                    startTest(false);
                }
                return true;
            case R.id.action_my:
                Intent it = new Intent(this, AboutActivity.class);
                startActivity(it);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator =  getMenuInflater();
        inflator.inflate(R.menu.menu_main,menu);
        return true;
    }

    private void startTest(boolean bForce) {
        // bForce is true only when it comes from the dialog's confirm button, which skips the
        // Wi-Fi check.
        if(bForce== false && isWifi(this)==false) {
            // 弹出需要使用流量的确认对话框
            showNormalDialog();
        } else {
            // The stage is set before start() so that the fragment's later call to next() takes
            // the DNS branch.
            mStage = SPEED_TEST_STAGE.STAGE_DNS;
            showFragment(fragDns);
            fragDns.start();
        }
    }

    SpeedFragment fragSpeed;
    PingFragment fragPing;
    DnsDelayFragment fragDns;
    ResultFragment fragResult;
    void showFragment(Fragment frag) {
        FragmentManager fm=this.getSupportFragmentManager();
        FragmentTransaction ft= fm.beginTransaction();
        // Every fragment is hidden and then the chosen one shown in one transaction, so exactly
        // one is visible.
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.hide(fragSpeed);
        ft.hide(fragPing);
        ft.hide(fragDns);
        ft.hide(fragResult);
        ft.show(frag);
        ft.commit();
    }

    /**
     * 检查当前网络连接类型，如果是WIFI返回true，否则返回false
     * @param mContext
     * @return true for wifi else false
     */
    private static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, this returns false, so the confirmation dialog is shown.
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void showNormalDialog() {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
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
                        // Starts the test without repeating the Wi-Fi check.
                        startTest(true);
                        sDialog.cancel();
                    }
                });
        pDialog.show();
    }

    void next(){
        switch (mStage){
            case STAGE_DNS:
                // DnsDelayFragment calls next() from its task's onPostExecute, and its float
                // average is rounded to whole milliseconds here.
                nDnsDelay =Math.round( (fragDns.getResult()));
                mStage= SPEED_TEST_STAGE.STAGE_PING;
                showFragment(fragPing);
                fragPing.start();
                break;
            case STAGE_PING:
                nPingDelay = Math.round(fragPing.getResult());
                mStage= SPEED_TEST_STAGE.STAGE_SPEED;
                showFragment(fragSpeed);
                fragSpeed.start();
                break;
            case STAGE_SPEED:
                // The speed is kept as a float, unlike the two delays.
                nNetSpeed = fragSpeed.getResult();
                mStage= SPEED_TEST_STAGE.STAGE_RESULT;

                showFragment(fragResult);
                fragResult.show();
                break;
        }
    }

    /**
     * Called from the DNS fragment's ad image.
     */
    public void showAd() {
        this.startActivity(new Intent(this,WebviewActivity.class));
    }
}
