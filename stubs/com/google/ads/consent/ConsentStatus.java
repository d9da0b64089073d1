// Stand-in for the Consent SDK (not served here; there is no consent server): see README.md.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
