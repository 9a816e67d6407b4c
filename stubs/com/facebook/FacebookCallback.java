// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

/** Stand-in for the Facebook SDK: hears how a login or dialog ended. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
