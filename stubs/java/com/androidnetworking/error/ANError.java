// Stand-in for Fast Android Networking (not served by any registry): a failed request, with the
// HTTP status (0 when no answer came) and the body or cause text.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int mErrorCode;
    private final String mErrorBody;

    public ANError(int errorCode, String errorBody) {
        super("ANError " + errorCode + ": " + errorBody);
        mErrorCode = errorCode;
        mErrorBody = errorBody;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorBody() {
        return mErrorBody;
    }
}
