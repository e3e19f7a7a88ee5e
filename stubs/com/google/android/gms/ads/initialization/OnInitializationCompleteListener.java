// Stand-in for the Mobile Ads SDK's OnInitializationCompleteListener: the real ads SDK is not served here.
package com.google.android.gms.ads.initialization;

/** Told when MobileAds.initialize is done. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
