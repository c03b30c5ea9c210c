/*
 * Stand-in for the com.qq.e ad SDK, an ad service: no ad network, only what the app calls.
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(AdError error);

    public abstract void onADReceiv();
}
