package zalnebex.com.alarmtimer.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import zalnebex.com.alarmtimer.billing.MyBillingImpl;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;

/**
 * 広告処理クラス
 *  バナーを読み込み、全画面広告の機会を数える。
 */
public class MyAds {
    private Activity mActivity;
    private AdView mAdView;

    public interface OnAdsListener {
        // resultCode 0: バナー読み込み完了
        void onBannerLoaded(int resultCode);
    }

    public MyAds(Activity activity, MyBillingImpl billing, AdView adView) {
        mActivity = activity;
        mAdView = adView;
    }

    public void startRequestAds(final OnAdsListener listener) {
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) listener.onBannerLoaded(0);
            }
        });
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    public void releaseAds() {
        mAdView.destroy();
    }

    /**
     * Counts a chance of an interstitial (AlarmActivity opens the start screen on every fourth
     * count). This build has no interstitial service to show one.
     */
    public void showInterstitialAd(int type) {
        new AlarmSharedPreferences(mActivity).addInterstitialAdCounter();
    }
}
