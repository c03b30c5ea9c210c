package com.obrenix.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndAsksBeforeTestingOnMobile() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isTesting);
        assertEquals(activity.getString(R.string.default_value), text(activity, R.id.value_dns_delay));
    }

    @Test
    public void speedTestOnWifiEndsWithTheResultPanel() {
        Screens.onWifi();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.isTesting);
        assertTrue(Screens.idleUntil(() -> !activity.isTesting, 60000));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlResult).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlWifiPro).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlDial).getVisibility());
        for (int row = 0; row < 2; row++) {
            int delay = Integer.parseInt(text(activity, activity.viewIds[row][1]));
            assertNotEquals(-1, delay);
            assertNotEquals(5000, delay);
        }
        assertTrue(Float.parseFloat(text(activity, R.id.value_network_speed)) > 0);
        assertTrue(text(activity, R.id.tvSpeed).matches("\\d+M"));
    }
}
