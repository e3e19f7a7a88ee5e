// Stand-in for the User Messaging Platform's ConsentInformation: the real UMP SDK is not served here.
package com.google.android.ump;

import android.app.Activity;

/** The user's consent state; got from UserMessagingPlatform.getConsentInformation. */
public interface ConsentInformation {
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
