/*
 * Stand-in for the com.qq.e ad SDK, an ad service: no ad network, only what the app calls.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;

/**
 * A blank ad view; render() answers onRenderSuccess.
 */
public class NativeExpressADView extends View {
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
    }

    public void render() {
        listener.onRenderSuccess(this);
    }

    public void destroy() {
    }
}
