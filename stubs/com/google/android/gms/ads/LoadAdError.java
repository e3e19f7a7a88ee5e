// Stand-in for the Mobile Ads SDK's LoadAdError: the real ads SDK is not served here; why an ad did not load.
package com.google.android.gms.ads;

/** The error a failed ad load reports. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
