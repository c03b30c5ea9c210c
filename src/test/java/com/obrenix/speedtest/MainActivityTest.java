/*
 * Robolectric tests of `MainActivity`, whose single screen tracks a running check with the
 * `isTesting` flag and fills its result rows in place. Tests that skip `Screens.onWifi` start on
 * the default network, where setup leaves a confirmation dialog open that `Screens.latestDialog`
 * fetches. Tests that call it first find the check already running after setup. Long runs are
 * awaited with `Screens.idleUntil`, which turns the main looper in real time and gives up after
 * the given limit.
 */
package com.obrenix.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.banner.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Throws if `id` is missing or is not a TextView, which fails the calling test.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithBannerAndStatisticsAndAsksOnMobile() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Asserts that the mobile confirmation dialog is showing right after setup.
        Screens.latestDialog();
        assertFalse(activity.isTesting);
        assertEquals(activity.getString(R.string.default_value), text(activity, R.id.value_dns_delay));
        assertTrue(((ViewGroup) activity.findViewById(R.id.adview)).getChildAt(0) instanceof BannerView);
        // `StatService` here only writes log lines under this tag, so a non-empty log shows the
        // activity made at least one statistics call during setup.
        assertFalse(ShadowLog.getLogsForTag("StatService").isEmpty());
    }

    @Test
    public void confirmOnMobileStartsTheTest() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A confirm click switches the button text and shows the DNS progress bar synchronously,
        // with no looper turn.
        Screens.latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(activity.isTesting);
        assertEquals(activity.getString(R.string.testing), text(activity, R.id.buttonTestSpeed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pg_dns_delay).getVisibility());
    }

    @Test
    public void cancelOnMobileStartsNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SweetAlertDialog dialog = Screens.latestDialog();
        dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        // One second of looper turns lets the dismissal run before the dialog, the flag and the
        // progress bar are checked.
        Screens.idleUntil(() -> false, 1000);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isTesting);
        assertEquals(View.GONE, activity.findViewById(R.id.pg_dns_delay).getVisibility());
    }

    @Test
    public void refreshWhileTestingOnlyShowsAToast() {
        Screens.onWifi();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // On Wi-Fi the check started during setup, so refresh only shows the busy toast and leaves
        // `isTesting` set.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("正在检测中，请耐心等待...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isTesting);
    }

    @Test
    public void myShowsTheFanGroupDialog() {
        // Wi-Fi keeps the confirmation dialog from opening, so the latest dialog after the menu
        // click is the one the menu itself opened.
        Screens.onWifi();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_my);
        TextView title = (TextView) Screens.latestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text);
        assertEquals("大师粉丝招募中", title.getText().toString());
    }

    @Test
    public void tryWifiProOpensTheStoreOrToastsWithoutOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.rlWifiPro).performClick();
        // Without activity checks Robolectric records the intent even though nothing handles it: a
        // view action on the market details URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.fcwds.wifiprotect"), intent.getData());

        // With checks on, starting an activity that nothing resolves throws
        // `ActivityNotFoundException`, so the second click takes the failure path and shows the
        // `call_market_fail` toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.rlWifiPro).performClick();
        assertEquals(activity.getString(R.string.call_market_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedTestOnWifiEndsWithTheResultPanel() {
        Screens.onWifi();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.isTesting);
        // Up to 60 s of real time for the whole check to clear `isTesting`.
        assertTrue(Screens.idleUntil(() -> !activity.isTesting, 60000));

        // After a finished run the result and Wi-Fi rows show, while the dial and the test button
        // are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlResult).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlWifiPro).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlDial).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonTestSpeed).isShown());
        // Column 1 of rows 0 and 1 in `viewIds` must hold a plain integer delay other than -1 and
        // 5000. Text that is not an integer throws and fails the test.
        for (int row = 0; row < 2; row++) {
            int delay = Integer.parseInt(text(activity, activity.viewIds[row][1]));
            assertNotEquals(-1, delay);
            assertNotEquals(5000, delay);
        }
        assertTrue(Float.parseFloat(text(activity, R.id.value_network_speed)) > 0);
        // The speed label must be digits followed by "M", for example "12M".
        assertTrue(text(activity, R.id.tvSpeed).matches("\\d+M"));

        // Refresh after the result resets the rows and starts a new test.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh after a result resets the panels and the speed text and sets `isTesting` again
        // in the same call.
        assertTrue(activity.isTesting);
        assertEquals(View.GONE, activity.findViewById(R.id.rlResult).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlDial).getVisibility());
        assertEquals(activity.getString(R.string.default_value), text(activity, R.id.value_network_speed));
    }
}
