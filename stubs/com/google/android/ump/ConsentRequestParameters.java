// Stand-in for the User Messaging Platform's ConsentRequestParameters: the real UMP SDK is not served here; carries nothing.
package com.google.android.ump;

/** Parameters of a consent update, made with ConsentRequestParameters.Builder. */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        /**
         * Takes no settings, unlike the UMP builder, which has setters such as
         * setTagForUnderAgeOfConsent.
         */
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
