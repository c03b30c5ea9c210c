/*
 * Inflates the result layout, and `show()` fills its three text views with the delay and speed
 * fields held by the hosting `Main2Activity`.
 */
package com.obrenix.speedtest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Last stage of Main2Activity: shows the DNS delay, the ping delay and the download speed.
 */
public class ResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager, so inflating does not
        // add it to `container` a second time.
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    /**
     * Uses `getView()` and `getActivity()`, so call it only after `onCreateView` and while
     * attached. Any host other than `Main2Activity` fails the cast.
     */
    public void show() {
        Main2Activity activity = (Main2Activity) getActivity();
        View view = getView();
        ((TextView) view.findViewById(R.id.txtResultDns)).setText(getString(R.string.result_dns_delay, activity.nDnsDelay));
        ((TextView) view.findViewById(R.id.txtResultPing)).setText(getString(R.string.result_ping_delay, activity.nPingDelay));
        ((TextView) view.findViewById(R.id.txtResultSpeed)).setText(getString(R.string.result_net_speed, activity.nNetSpeed));
    }
}
