/*
 * Robolectric tests of `Main2Activity`, which runs its check in stages (DNS, ping, speed, result)
 * kept in `mStage` and shown by one fragment per stage. Each test builds a fresh activity.
 * `Screens.onWifi` must come before setup when a test wants the run to start by itself, because
 * otherwise the activity waits at a confirmation dialog. `Screens.idleUntil` turns the main looper
 * in real time so background work and posted callbacks can finish, and the tests then read the
 * activity's fields and views directly. Private task classes and fields are reached by name
 * through reflection, so renaming them breaks these tests.
 */
package com.obrenix.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obrenix.speedtest.utils.SystemUtils;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    /**
     * Throws if `id` is not in `root` or is not a TextView, which fails the calling test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void stagedTestOnWifiEndsWithTheResultFragment() throws Exception {
        // Wi-Fi has to be set before setup so the run starts at once. The mobile tests below show
        // that without it the activity stays at `STAGE_RESULT` behind a dialog.
        Screens.onWifi();
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        assertEquals(SPEED_TEST_STAGE.STAGE_DNS, activity.mStage);
        // Up to 80 s of real time for the whole staged run. `idleUntil` returns false on timeout,
        // so the assertion fails there.
        assertTrue(Screens.idleUntil(() -> activity.mStage == SPEED_TEST_STAGE.STAGE_RESULT, 80000));

        View ping = activity.fragPing.getView();
        // The ping stage is expected to send and receive 13 packets, which makes the loss 0.0%.
        assertEquals("13", text(ping, R.id.txtPingSent));
        assertEquals("13", text(ping, R.id.txtPingReceived));
        assertEquals("0.0%", text(ping, R.id.txtLostPercentage));
        assertTrue(text(ping, R.id.speed_txt_wzry).endsWith("ms"));
        assertTrue(activity.nNetSpeed > 0);
        // At the result stage only the result fragment is visible, and the DNS fragment is hidden,
        // not removed.
        assertTrue(activity.fragResult.isVisible());
        assertTrue(activity.fragDns.isHidden());
        View result = activity.fragResult.getView();
        // Each text must equal the same format applied to the activity's final field values, which
        // shows `ResultFragment.show()` ran after those values were set.
        assertEquals(activity.getString(R.string.result_dns_delay, activity.nDnsDelay), text(result, R.id.txtResultDns));
        assertEquals(activity.getString(R.string.result_ping_delay, activity.nPingDelay), text(result, R.id.txtResultPing));
        assertEquals(activity.getString(R.string.result_net_speed, activity.nNetSpeed), text(result, R.id.txtResultSpeed));

        // Refresh from the result stage starts over.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Checked right after the click with no looper turn, so the reset to `STAGE_DNS` has to
        // happen synchronously.
        assertEquals(SPEED_TEST_STAGE.STAGE_DNS, activity.mStage);
        // The second result is that run's own download speed.
        assertTrue(Screens.idleUntil(() -> activity.mStage == SPEED_TEST_STAGE.STAGE_RESULT, 80000));
        // `m_speedTestTask` is private, so reflection reads the task of the second run, and then
        // its speed samples.
        Field taskField = SpeedFragment.class.getDeclaredField("m_speedTestTask");
        taskField.setAccessible(true);
        Object task = taskField.get(activity.fragSpeed);
        Method results = task.getClass().getDeclaredMethod("getListFSpeedResult");
        results.setAccessible(true);
        // Unchecked cast of the reflected list. An empty list would make the mean NaN and fail the
        // comparison below.
        List<Float> speeds = (List<Float>) results.invoke(task);
        float sum = 0;
        for (float speed : speeds) {
            sum += speed;
        }
        // Example: samples 2048 and 4096 average to 3072, and 3072 / 1024 = 3.0, which must match
        // `nNetSpeed` within 0.001.
        assertEquals(sum / speeds.size() / 1024f, activity.nNetSpeed, 0.001f);
    }

    @Test
    public void leavingDuringTheDnsStageStopsItsPings() {
        Screens.onWifi();
        // A controller is kept so the test can drive the activity through the rest of its
        // lifecycle by hand.
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity activity = controller.get();
        // Waits until the DNS text ends in "MS", that is until at least one round has reported, so
        // pings are in flight when the activity goes away.
        assertTrue(Screens.idleUntil(() -> text(activity.fragDns.getView(), R.id.txtDns).endsWith("MS"), 20000));
        // Has no assertion after this: the test passes when a further 2.5 s of looper turns raise
        // no exception from a late ping update.
        controller.pause().stop().destroy();
        // A ping round that went on would now update a fragment with no activity.
        Screens.idleUntil(() -> false, 2500);
    }

    @Test
    public void pingAverageIsTheMeanOfAllPings() throws Exception {
        // Without `onWifi` the activity waits at the confirmation dialog, so only the updates fed
        // below reach the ping fragment.
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        // The task class is private to `PingFragment` and is built through its constructor taking
        // the owning `PingFragment` and an int.
        Class<?> taskClass = Class.forName("com.obrenix.speedtest.PingFragment$PingTestTask");
        Constructor<?> constructor = taskClass.getDeclaredConstructor(PingFragment.class, int.class);
        constructor.setAccessible(true);
        Object task = constructor.newInstance(activity.fragPing, 2000);
        // `onProgressUpdate` takes varargs, so it is looked up by `Integer[].class`. The cast to
        // Object below passes the array as one argument instead of spreading it.
        Method update = taskClass.getDeclaredMethod("onProgressUpdate", Integer[].class);
        update.setAccessible(true);

        // These sum to 790, so the mean is 790 / 13 ≈ 60.77, which shows as "61ms" after
        // `Math.round`.
        int[] rtts = {40, 10, 30, 20, 80, 60, 50, 70, 90, 100, 120, 110, 10};
        int sum = 0;
        for (int i = 0; i < rtts.length; i++) {
            // The sent counter is raised by hand once per update.
            activity.fragPing.m_lPacketSent++;
            update.invoke(task, (Object) new Integer[]{0, i % 4, rtts[i]});
            sum += rtts[i];
        }
        assertEquals(sum / (float) rtts.length, activity.fragPing.getResult(), 0.01f);
        assertEquals(Math.round(sum / (float) rtts.length) + "ms", text(activity.fragPing.getView(), R.id.txtSpeedAvg));
    }

    @Test
    public void confirmOnMobileStartsTheTest() {
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        // Off Wi-Fi, setup leaves the stage at `STAGE_RESULT` and opens the confirmation dialog.
        assertEquals(SPEED_TEST_STAGE.STAGE_RESULT, activity.mStage);
        // `latestDialog` also asserts the dialog is still showing before its confirm button is
        // clicked.
        Screens.latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(SPEED_TEST_STAGE.STAGE_DNS, activity.mStage);
        assertTrue(activity.fragDns.isVisible());
    }

    @Test
    public void cancelOnMobileStartsNothing() {
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        Screens.latestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        // One second of looper turns lets the work posted by the cancel click run before the
        // dialog and stage are checked.
        Screens.idleUntil(() -> false, 1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(SPEED_TEST_STAGE.STAGE_RESULT, activity.mStage);
    }

    @Test
    public void refreshWhileTestingOnlyShowsAToast() {
        Screens.onWifi();
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        // Setup on Wi-Fi has already started the DNS stage, so refresh only shows the busy toast
        // and the stage stays `STAGE_DNS`.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("正在检测中，请耐心等待...", ShadowToast.getTextOfLatestToast());
        assertEquals(SPEED_TEST_STAGE.STAGE_DNS, activity.mStage);
    }

    @Test
    public void myOpensAboutWithNameAndVersion() {
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        shadowOf(activity).clickMenuItem(R.id.action_my);
        // `getNextStartedActivity` returns the intent recorded by the menu click without launching
        // it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The first child of `android.R.id.content` is the TextView that `AboutActivity` passed to
        // `setContentView`.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains(about.getString(R.string.app_name)));
        assertTrue(text.getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void adImageOpensTheAdPage() {
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        // Both the DNS and the speed fragments must open `WebviewActivity` from their ad image.
        // Each `getNextStartedActivity` call consumes one recorded intent.
        for (View root : new View[]{activity.fragDns.getView(), activity.fragSpeed.getView()}) {
            root.findViewById(R.id.imgAd).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        }
        WebviewActivity page = Robolectric.setupActivity(WebviewActivity.class);
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL must equal the `ad_page_url` string resource as configured for tests.
        assertEquals("http://ads.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void adSwitchServerTurnsAdsOnAndShowsTheBanner() {
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        ViewGroup adview = (ViewGroup) activity.findViewById(R.id.adview);
        // The test sets neither the banner nor the flag, so both must come from the activity's own
        // ad-switch handling, within 20 s of real time.
        assertTrue(Screens.idleUntil(() -> adview.getChildCount() > 0, 20000));
        assertTrue(adview.getChildAt(0) instanceof BannerView);
        assertTrue(SystemUtils.isAdEnabled(activity));
    }

    @Test
    public void withAdsOnTheFragmentsShowNativeAds() {
        // The flag is stored before setup, so the activity starts with ads on.
        SystemUtils.setAdStatus(RuntimeEnvironment.getApplication(), true);
        Main2Activity activity = Robolectric.setupActivity(Main2Activity.class);
        // 200 ms of looper turns let the ad classes' callbacks, which are posted to the main
        // looper, add their views.
        Screens.idleUntil(() -> false, 200);
        assertTrue(((ViewGroup) activity.findViewById(R.id.adview)).getChildAt(0) instanceof BannerView);
        // Each of the three stage fragments must show a native ad as the first child of its
        // container.
        for (View root : new View[]{activity.fragDns.getView(), activity.fragPing.getView(), activity.fragSpeed.getView()}) {
            ViewGroup container = (ViewGroup) root.findViewById(R.id.container);
            assertTrue(container.getChildAt(0) instanceof NativeExpressADView);
        }
    }
}
