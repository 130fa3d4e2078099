/*
 * Stand-in for the banner view of Google's ads SDK (com.google.android.gms.ads), which no
 * registry serves. The ad service is not rebuilt: a requested banner "loads" as a plain box
 * that says so, and the listener hears of it as the real view would report a loaded banner.
 * Only the members that ads.MyAds and the layouts use are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Shows the placeholder banner and reports it loaded, after the caller's turn, as the SDK does. */
    public void loadAd(AdRequest request) {
        post(() -> {
            setText("Ad");
            setGravity(Gravity.CENTER);
            setTextColor(Color.BLACK);
            setBackgroundColor(Color.LTGRAY);
            if (mAdListener != null) mAdListener.onAdLoaded();
        });
    }

    public void resume() {
    }

    public void destroy() {
        mAdListener = null;
        setText(null);
    }
}
