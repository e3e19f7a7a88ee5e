// Stand-in for the Mobile Ads SDK's InitializationStatus: the real ads SDK is not served here; the app only receives it.
package com.google.android.gms.ads.initialization;

/** What MobileAds.initialize reports when it is done (nothing to read in this stand-in). */
public interface InitializationStatus {
}
