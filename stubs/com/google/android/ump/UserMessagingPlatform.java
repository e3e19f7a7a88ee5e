// Stand-in for the User Messaging Platform's UserMessagingPlatform: the real UMP SDK is not served here;
// a consent update always succeeds and no consent form is ever required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Entry point of the consent stand-in. Every callback is posted on the main looper. */
public final class UserMessagingPlatform {
    /**
     * The activity and parameters are ignored and onFailure is never called, unlike UMP, whose
     * update can fail with a FormError.
     */
    private static final ConsentInformation CONSENT_INFORMATION = (activity, params, onSuccess, onFailure) ->
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /** No form is required, so {@code listener} is told of a dismissal without error (null). */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
