// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK: the share dialog starts Facebook for a result (see
 * CallbackManager); Facebook returns the id of the post as POST_ID.
 */
public class ShareDialog {
    public static final String ACTION = "com.facebook.stand_in.SHARE";
    public static final String LINK = "link";
    public static final String PHOTO_COUNT = "photo_count";
    public static final String POST_ID = "post_id";

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * In this stub the answer depends only on the content class. It is true just for link and
     * photo content, whatever the device can actually present.
     */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public boolean canShow(Object content, Mode mode) {
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null) {
                    return false;
                }
            }
            return !((SharePhotoContent) content).getPhotos().isEmpty();
        }
        return content instanceof ShareLinkContent && ((ShareLinkContent) content).getContentUrl() != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Callbacks) callbackManager).register(CallbackManager.SHARE_REQUEST_CODE, callback,
                data -> new Sharer.Result(data == null ? null : data.getStringExtra(POST_ID)));
    }

    public void show(Object content) {
        show(content, Mode.AUTOMATIC);
    }

    /**
     * The mode is ignored in this stub, and the share does not open a real dialog. It starts an
     * activity for a result with ACTION, using SHARE_REQUEST_CODE, so the result reaches the
     * callback given to registerCallback.
     */
    public void show(Object content, Mode mode) {
        Intent intent = new Intent(ACTION);
        if (content instanceof ShareLinkContent) {
            intent.putExtra(LINK, String.valueOf(((ShareLinkContent) content).getContentUrl()));
        } else if (content instanceof SharePhotoContent) {
            intent.putExtra(PHOTO_COUNT, ((SharePhotoContent) content).getPhotos().size());
        }
        activity.startActivityForResult(intent, CallbackManager.SHARE_REQUEST_CODE);
    }
}
