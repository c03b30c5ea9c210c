/*
 * Builds the about screen in code: one centered TextView with the app name on the first line and,
 * below it, the version string formatted with the build's version name.
 */
package com.obrenix.speedtest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, BuildConfig.VERSION_NAME));
        setContentView(text);
    }
}
