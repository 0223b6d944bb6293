package com.game.ui.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's consent for ads once per session through the User Messaging Platform and
 * tells the screens whether ads may be requested.
 */
public class GoogleMobileAdsConsentManager {

    private static GoogleMobileAdsConsentManager instance;
    private final Context applicationContext;
    private final ConsentInformation consentInformation;

    /** Called once consent gathering ends; the error is null when it succeeded. */
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private GoogleMobileAdsConsentManager(Context applicationContext) {
        this.applicationContext = applicationContext;
        consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext);
    }

    /** One instance per application object. */
    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new GoogleMobileAdsConsentManager(applicationContext);
        }
        return instance;
    }

    /** True when consent obtained now or in an earlier session allows ad requests. */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** Updates the consent information, then shows the consent form if one is required. */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }
}
