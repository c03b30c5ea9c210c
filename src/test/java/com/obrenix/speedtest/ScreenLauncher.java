package com.obrenix.speedtest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start command for one screen (not part of the normal test run): puts the device on Wi-Fi,
 * starts the activity named by -Dscreen (MainActivity or Main2Activity), turns the main looper
 * until its test reaches the result (at most 90 s), then prints the texts on screen and saves a
 * screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        Screens.onWifi();
        final Activity activity = Robolectric.buildActivity(
                Class.forName("com.obrenix.speedtest." + screen).asSubclass(Activity.class)).setup().visible().get();
        boolean done = Screens.idleUntil(() -> activity instanceof MainActivity
                ? !((MainActivity) activity).isTesting
                : ((Main2Activity) activity).mStage == SPEED_TEST_STAGE.STAGE_RESULT, 90000);
        Screens.idleUntil(() -> false, 1500);
        System.out.println(screen + (done ? " reached its result" : " did not reach its result in 90 s"));

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
