package com.cyletec.sdk.googlepay.util;

/**
 * The outcome of an in-app billing operation: Google Play's response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message, e.g. "Success (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only 0 is success; Google Play errors and the helper's negative codes both fail.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String toString() {
        return "IabResult: " + mMessage;
    }
}
