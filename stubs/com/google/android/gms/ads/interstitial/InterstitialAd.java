// Stand-in for the Mobile Ads SDK's InterstitialAd: the real ads SDK is not served here; it never fills,
// so every load fails with LoadAdError(3, "No fill.", "com.google.android.gms.ads").
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** A full-screen ad. No instance is ever made, since no load succeeds. */
public abstract class InterstitialAd {
    /** Posts {@code callback.onAdFailedToLoad} (no fill) on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback callback) {
        // Ignores context, adUnitId and adRequest; in the SDK a filled load calls onAdLoaded with
        // an InterstitialAd.
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
    }

    public abstract void show(Activity activity);

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
}
