// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for the Facebook SDK: the outcome of a successful login. */
public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
