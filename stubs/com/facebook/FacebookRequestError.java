// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

/** Stand-in for the Facebook SDK: the error of a Graph request. */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
