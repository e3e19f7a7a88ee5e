// Stand-in for the Mobile Ads SDK's FullScreenContentCallback: the real ads SDK is not served here.
package com.google.android.gms.ads;

/** Told what a full-screen ad did; every method does nothing unless overridden. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
