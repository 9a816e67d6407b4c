// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

/** Stand-in for the Facebook SDK: an error reported by Facebook. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
