// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for the Facebook SDK: login starts Facebook for a result (see CallbackManager). Facebook
 * returns the token as ACCESS_TOKEN and its user as USER_ID; a success signs that user in.
 */
public class LoginManager {
    public static final String ACTION = "com.facebook.stand_in.LOGIN";
    public static final String PERMISSIONS = "permissions";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "user_id";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION).putStringArrayListExtra(PERMISSIONS, new ArrayList<>(permissions)),
                CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Callbacks) callbackManager).register(CallbackManager.LOGIN_REQUEST_CODE, callback, data -> {
            if (data == null || data.getStringExtra(ACCESS_TOKEN) == null) {
                throw new FacebookException("No access token returned");
            }
            AccessToken token = new AccessToken(data.getStringExtra(ACCESS_TOKEN), data.getStringExtra(USER_ID),
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
