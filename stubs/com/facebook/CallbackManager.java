// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK: the login and the dialogs start Facebook for a result, and the
 * result reaches the callback registered for its request code only when the host activity hands
 * it to onActivityResult. RESULT_OK brings the result read from the returned intent, or an error
 * when the intent carries ERROR_MESSAGE; RESULT_CANCELED a cancel.
 */
public interface CallbackManager {
    int LOGIN_REQUEST_CODE = 64206;
    int SHARE_REQUEST_CODE = 64207;
    int GAME_REQUEST_CODE = 64213;
    String ERROR_MESSAGE = "error_message";

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Reads a successful result from the intent that Facebook returned. */
    interface ResultReader<RESULT> {
        RESULT read(Intent data);
    }

    final class Factory {
        public static CallbackManager create() {
            return new Callbacks();
        }
    }

    final class Callbacks implements CallbackManager {
        private final Map<Integer, Callback<?>> callbacks = new HashMap<>();

        private static final class Callback<RESULT> {
            final FacebookCallback<RESULT> callback;
            final ResultReader<RESULT> reader;

            Callback(FacebookCallback<RESULT> callback, ResultReader<RESULT> reader) {
                this.callback = callback;
                this.reader = reader;
            }

            void deliver(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data != null && data.hasExtra(ERROR_MESSAGE)) {
                    callback.onError(new FacebookException(data.getStringExtra(ERROR_MESSAGE)));
                } else {
                    RESULT result;
                    try {
                        result = reader.read(data);
                    } catch (FacebookException e) {
                        callback.onError(e);
                        return;
                    }
                    callback.onSuccess(result);
                }
            }
        }

        public <RESULT> void register(int requestCode, FacebookCallback<RESULT> callback, ResultReader<RESULT> reader) {
            callbacks.put(requestCode, new Callback<>(callback, reader));
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback<?> callback = callbacks.get(requestCode);
            if (callback == null) {
                return false;
            }
            callback.deliver(resultCode, data);
            return true;
        }
    }
}
