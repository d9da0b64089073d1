/*
 * Bridges the consent SDK and AdMob: getConsentStatus and setConsentStatus read and write the
 * status held by the ConsentInformation instance for the context, isPersonalizedAds reduces a
 * status to a boolean, and getAdRequest turns that boolean into a request.
 */
package com.belrorio.proximitysensor.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus (Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.getConsentStatus();
    }

    public static void setConsentStatus (Context context, boolean isPersonalizedAds) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // The boolean maps onto only the two explicit statuses, so this method never stores
        // UNKNOWN.
        ConsentStatus status = isPersonalizedAds ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        consentInformation.setConsentStatus(status);
    }

    public static boolean isPersonalizedAds (ConsentStatus status) {
        // Only PERSONALIZED yields true; null, UNKNOWN and NON_PERSONALIZED all yield false.
        return status != null && status.equals(ConsentStatus.PERSONALIZED);
    }

    public static boolean isPersonalizedAds (Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static AdRequest getAdRequest (boolean isPersonalizedAds) {
        AdRequest adRequest;

        if (isPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            // When personalization is off, the request carries an extras bundle with npa set to 1,
            // attached under the AdMobAdapter class.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        return adRequest;
    }

}
