// Stand-in for Mobile Ads (not served here): shows a plain placeholder banner; see README.md.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
