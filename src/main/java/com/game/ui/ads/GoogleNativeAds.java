/*
 * Requests one native ad for the unit id in resources as soon as the screen is created. It binds
 * the ad's headline and body to the native ad view and then reveals the view. A load failure is
 * logged to Crashlytics and closes the screen, and an ad kept in nativeAd is destroyed in
 * onDestroy.
 */
package com.game.ui.ads;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Full-screen native ad shown between International mode actions. It closes by its close control
 * or back, and closes by itself when no ad loads.
 */
public class GoogleNativeAds extends AppCompatActivity {

    private NativeAdView nativeAdView;
    /**
     * Held only so onDestroy can release the ad shown on screen.
     */
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_native_ads);

        nativeAdView = findViewById(R.id.activity_google_native_ads_native_ad_view);
        findViewById(R.id.activity_google_native_ads_image_view_close).setOnClickListener(v -> finish());

        loadNativeAd();
    }

    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_ad_unit_id))
                .forNativeAd(ad -> {
                    // An ad that arrives after the screen closed is not shown.
                    if (isDestroyed() || isFinishing()) {
                        // A discarded ad is destroyed at once, since it is never stored for
                        // onDestroy to release.
                        ad.destroy();
                        return;
                    }
                    nativeAd = ad;
                    showNativeAd(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Logged as a breadcrumb, not recorded as an exception.
                        FirebaseCrashlytics.getInstance().log(loadAdError.toString());
                        finish();
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void showNativeAd(NativeAd ad) {
        TextView headline = findViewById(R.id.activity_google_native_ads_text_view_headline);
        TextView body = findViewById(R.id.activity_google_native_ads_text_view_body);
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());
        // Registering the text views as headline and body assets before setNativeAd lets the SDK
        // tie them to the ad for impressions and clicks.
        nativeAdView.setHeadlineView(headline);
        nativeAdView.setBodyView(body);
        nativeAdView.setNativeAd(ad);
        // The view is revealed only after an ad is bound.
        nativeAdView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Null when no ad arrived; otherwise the ad is destroyed before the activity is torn down.
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }
}
