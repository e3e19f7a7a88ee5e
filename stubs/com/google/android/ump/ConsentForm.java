// Stand-in for the User Messaging Platform's ConsentForm: the real UMP SDK is not served here; only its dismissal listener is used.
package com.google.android.ump;

import androidx.annotation.Nullable;

/** A consent form (this stand-in never needs one). */
public interface ConsentForm {
    /** Told when the form is dismissed or was not needed; {@code formError} is null on success. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
