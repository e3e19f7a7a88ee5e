// Stand-in for the Mobile Ads SDK's AdLoadCallback: the real ads SDK is not served here.
package com.google.android.gms.ads;

/** Told how an ad load of type {@code AdT} ended; both methods do nothing unless overridden. */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
