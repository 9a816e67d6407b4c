// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK: the game-request dialog starts Facebook for a result (see
 * CallbackManager); Facebook returns the request id as REQUEST_ID and the recipients as TO.
 */
public class GameRequestDialog {
    public static final String ACTION = "com.facebook.stand_in.GAME_REQUEST";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String REQUEST_ID = "request";
    public static final String TO = "to";

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * This stub accepts any non-null content, unlike the Facebook SDK, which asks its dialog
     * handlers whether the content can be shown.
     */
    public boolean canShow(GameRequestContent content) {
        return content != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManager.Callbacks) callbackManager).register(CallbackManager.GAME_REQUEST_CODE, callback, data -> {
            if (data == null) {
                return new Result(null, null);
            }
            ArrayList<String> to = data.getStringArrayListExtra(TO);
            return new Result(data.getStringExtra(REQUEST_ID), to);
        });
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent(ACTION).putExtra(TITLE, content.getTitle())
                .putExtra(MESSAGE, content.getMessage()), CallbackManager.GAME_REQUEST_CODE);
    }
}
