/*
 * Stand-in for the ads SDK's banner listener (see AdView): the one callback MyAds uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
