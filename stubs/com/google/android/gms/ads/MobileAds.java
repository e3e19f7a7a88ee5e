// Stand-in for the Mobile Ads SDK's MobileAds: the real ads SDK is not served here; initializing only reports back.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Start-up of the ads stand-in. */
public final class MobileAds {
    private MobileAds() {
    }

    /** Posts {@code listener}'s call, with a status, on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {
        };
        // Ignores context and posts completion at once; the SDK initializes adapters before
        // reporting.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
