// Stand-in for Mobile Ads (not served here): shows a plain placeholder banner; see README.md.
package com.google.ads.mediation.admob;

/** Names the AdMob network whose extras an AdRequest carries. */
public final class AdMobAdapter {
}
