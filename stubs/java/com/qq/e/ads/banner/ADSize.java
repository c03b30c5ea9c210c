/*
 * Stand-in for the com.qq.e ad SDK, an ad service: no ad network, only what the app calls.
 */
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
