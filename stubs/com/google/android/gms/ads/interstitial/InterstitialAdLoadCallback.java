// Stand-in for the Mobile Ads SDK's InterstitialAdLoadCallback: the real ads SDK is not served here.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Told how an InterstitialAd.load ended. */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
