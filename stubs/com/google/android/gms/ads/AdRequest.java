// Stand-in for the Mobile Ads SDK's AdRequest: the real ads SDK is not served here; a request carries nothing.
package com.google.android.gms.ads;

/** An ad request, made with AdRequest.Builder. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
