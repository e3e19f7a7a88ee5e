// Stand-in for the User Messaging Platform's FormError: the real UMP SDK is not served here.
package com.google.android.ump;

/** An error from a consent update or form, with its code and message. */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
