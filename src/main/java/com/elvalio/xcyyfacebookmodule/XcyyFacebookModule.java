/*
 * Wraps the Facebook Android SDK for a script layer. A single instance bound to one Activity
 * starts the SDK and a shared callback manager, and sets up the login, link-share and game-request
 * dialogs. It turns login, logout, status checks, friend lists, shares and game requests into
 * string messages sent through an XcyySDKInterface listener. Calls that carry a numeric script
 * callback id get a JSON string sent with executeLuaBridgeParamHandler, and then
 * releaseLuaFunction is sent with the same id. Dialog and login results reach this class only
 * after the host Activity forwards its results to onActivityResult.
 */
package com.elvalio.xcyyfacebookmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.elvalio.xcyysdkcommon.XcyySDKInterface;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XcyyFacebookModule {

    /**
     * Created in initFaceBookModuleSDK; the login manager and every dialog register on it, and
     * onActivityResult routes results into it.
     */
    private static CallbackManager mCallbackManager;
    private static Context mContext;
    /**
     * Last known login state, set by getFaceBookStatus and cleared by facebookLogOut.
     */
    private static boolean mFacebookState = false;
    /**
     * Result codes sent back to the script layer for login, share and game-request outcomes alike.
     */
    private static final int LOGIN_CODE_CANCEL = 0;
    private static final int LOGIN_CODE_SUCCESS = 1;
    private static final int LOGIN_CODE_FAILED  = -1;

    /**
     * The one instance; getInstance calls after the first return it and ignore their Activity
     * argument.
     */
    private static XcyyFacebookModule sInstance;

    private Activity mActivity = null;
    private final String TAG = "XcyyFacebookModule";

    private ShareDialog m_shareDialog;
    /**
     * Id of the script callback for the pending link share, read by the callbacks built in
     * initShareCallBack when a result arrives.
     */
    private static int m_shareLuaCallback;

    /**
     * Id for the pending game request; -1 means no request was made yet, and appRquestLuaCallBack
     * then sends nothing. It keeps the last id after a result is sent.
     */
    private static int sAppRequestCallBack = -1;

    private GameRequestDialog mAppRequestDialog = null;

    private XcyySDKInterface mSDKInterfaceListener = null;

    /**
     * Private so that instances come only from getInstance; the SDK and dialog setup runs once,
     * when the instance is created.
     */
    private XcyyFacebookModule(Activity activity) {
        this.mActivity = activity;
        this.mContext = this.mActivity.getApplicationContext();

        this.initFaceBookModuleSDK();
    }

    /**
     * Creates the instance lazily; the Activity given on the first call is kept for the life of
     * the instance.
     */
    public static XcyyFacebookModule getInstance(Activity activity) {

        if(sInstance == null) {
            sInstance = new XcyyFacebookModule(activity);
        }
        return sInstance;
    }

    /**
     * Order matters here: the callback manager must exist before the login, share and app-request
     * callbacks register on it. The SDK initialization check runs first, so the later SDK calls
     * come after sdkInitialize has been requested.
     */
    public void initFaceBookModuleSDK () {

        mContext = mActivity.getApplicationContext();
        mCallbackManager = CallbackManager.Factory.create();

        initInitCallBack();
        initLoginListener();

        initShareCallBack();
        initAppRequest();
    }

    /**
     * Starts the login flow on the UI thread with three read permissions. The outcome arrives
     * later through the callback registered in initLoginListener.
     */
    public void facebookLogin () {
        sInstance.mActivity.runOnUiThread(() -> {
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends", "email"));
        });
    }

    /**
     * Clears the SDK session on the UI thread and reports facebookLogOutStatus with the text false
     * to the listener.
     */
    public void facebookLogOut () {
        sInstance.mActivity.runOnUiThread(() -> {
            Log.i(TAG, "Logout");
            LoginManager.getInstance().logOut();
            mFacebookState = false;
            Log.i(TAG, "Logout status =  " + mFacebookState);
            mSDKInterfaceListener.sdkDelegateCallBack("facebookModuleListner", "facebookLogOutStatus", "false");
        });
    }

    /**
     * Returns synchronously whether the current token exists, has a token string and is not
     * expired, and refreshes mFacebookState. A valid token with an empty token string or user id
     * sets the state to false and logs out. Any other valid token starts an asynchronous user-data
     * request, which later sends facebookStatusCallBack but no login status message.
     */
    public boolean getFaceBookStatus () {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        mFacebookState = ((accessToken != null) && (accessToken.getToken() != null) && !accessToken.isExpired());
        Log.d(TAG, " getFaceBookStatus : " + mFacebookState);
        if (mFacebookState) {
            if (accessToken.getToken().length() == 0 || accessToken.getUserId().length() == 0){
                Log.d(TAG, "getFaceBookStatus token 已经过期或者 userID 为空，清空登陆状态");
                mFacebookState = false;
                facebookLogOut();
            } else {
                Log.d(TAG, "getFaceBookStatus requestUserData");
                requestUserData(accessToken, false);
            }
        }

        return mFacebookState;
    }

    /**
     * Requests /me/friends asynchronously with the current token. On success, the callback sends
     * {"flag":true,"friendList":<response JSON>}. On an error or exception it sends flag false
     * with the error message. Each branch then releases the callback id.
     */
    public void getFriendList(int luaCallback) {
        String graphPath = "/me/friends";
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, null, HttpMethod.GET, response -> {
            String luaCallBackValue  = null;
            try {
                JSONObject data = response.getJSONObject();
                FacebookRequestError error = response.getError();
                if (data != null && error == null) {
                    String dataStr = data.toString();
                    luaCallBackValue = "{\"flag\":true,\"friendList\":" + dataStr + "}";
                    mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(luaCallback), luaCallBackValue);
                    mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction", String.valueOf(luaCallback));
                } else {
                    luaCallBackValue = "{\"flag\":false,\"errorCode\":" + error.getErrorCode() + ",\"errorMsg\":" + JSONObject.quote(error.getErrorMessage()) +"}";
                    mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(luaCallback), luaCallBackValue);
                    mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction", String.valueOf(luaCallback));
                }
            }  catch (Exception e) {
                e.printStackTrace();
                luaCallBackValue = "{\"flag\":false,\"errorMsg\":\"" + e.getMessage() +"\"}";
                mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(luaCallback), luaCallBackValue);
                mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction", String.valueOf(luaCallback));
            }
        });

        request.executeAsync();
    }

    /**
     * The callback id goes into a static field shared by the single link-share dialog, so a second
     * call overwrites the first id before its result arrives. The dialog's callback is registered
     * again before each show, since a picture share takes its place in the shared callback manager.
     * When canShow is false, no callback is delivered for this call.
     */
    public void facebookShare(String www, int luaCallback) {
        m_shareLuaCallback = luaCallback;
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(www)).build();
            initShareCallBack();
            m_shareDialog.show(content);
        }
    }

    /**
     * Decodes the file on the UI thread and shares it through a new ShareDialog. The dialog's
     * callback captures this call's id, so it does not use m_shareLuaCallback. A file that is
     * missing or can't be decoded reports failure with "bitmap is null". A dialog that cannot show
     * reports "share dialog can not show".
     */
    public void facebookSharePicture(String localPicPath, int luaCallback) {

        try {
            mActivity.runOnUiThread(() -> {
                Bitmap image = BitmapFactory.decodeFile(localPicPath);

                if(image != null) {
                    ShareDialog sharePhotoDialog = new ShareDialog(mActivity);
                    SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                    if(sharePhotoDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
                        // Registering on the shared manager puts this photo callback in place of
                        // the link dialog's callback until facebookShare registers that one again.
                        sharePhotoDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                Log.d(TAG, "----csc 分享图片成功 Success");
                                shareLuaCallBack(luaCallback, LOGIN_CODE_SUCCESS, null);
                            }

                            @Override
                            public void onCancel() {
                                Log.d(TAG, "----csc 用户取消了分享图片");
                                shareLuaCallBack(luaCallback, LOGIN_CODE_CANCEL, null);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Log.d(TAG, String.format("----csc 分享失败图片 errorcode: %s", exception.getMessage()));
                                shareLuaCallBack(luaCallback, LOGIN_CODE_FAILED, exception.getMessage());
                            }
                        });
                        sharePhotoDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                    } else {
                        shareLuaCallBack(luaCallback, LOGIN_CODE_FAILED, "share dialog can not show");
                    }
                } else {
                    shareLuaCallBack(luaCallback, LOGIN_CODE_FAILED, "bitmap is null");
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty title or message is left unset on the builder. If the dialog cannot show,
     * {"flag":-1,"errorMsg":"game request can not show"} is sent at once. Otherwise the result
     * comes through the callback in initAppRequest, using the id stored in sAppRequestCallBack.
     */
    public void facebookAppRequest(String requestTitle, String requestMessage, int luaCallback) {
        sAppRequestCallBack = luaCallback;
        GameRequestContent.Builder builder = new GameRequestContent.Builder();

        if (requestTitle != null && !requestTitle.isEmpty()) {
            builder.setTitle(requestTitle);
        }
        if (requestMessage != null && !requestMessage.isEmpty()) {
            builder.setMessage(requestMessage);
        }

        GameRequestContent content = builder.build();
        if (mAppRequestDialog.canShow(content)) {
            mAppRequestDialog.show(content);
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("flag", LOGIN_CODE_FAILED);
                jsonObject.put("errorMsg", "game request can not show");
                appRquestLuaCallBack(sAppRequestCallBack, jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A successful login is not reported yet at this point. requestUserData first fetches the
     * profile and only then sends facebookLoginStatus with code 1. A cancel sends code 0 with
     * "user cancel", and an error sends -1 with the exception message.
     */
    private void initLoginListener () {

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "=========== login onSuccess");
                requestUserData(loginResult.getAccessToken(), true);
            }

            @Override
            public void onCancel() {
                loginCallBack(LOGIN_CODE_CANCEL, "user cancel");
            }

            @Override
            public void onError(FacebookException exception) {

                exception.printStackTrace();
                loginCallBack(LOGIN_CODE_FAILED, exception.getMessage());

            }
        });
    }

    /**
     * Each call replaces m_shareDialog with a new dialog and registers callbacks. Those callbacks
     * read m_shareLuaCallback when a result arrives, not when they are registered.
     */
    private void initShareCallBack () {

        m_shareDialog = new ShareDialog(this.mActivity);
        m_shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "----csc 分享成功 Success");
                shareLuaCallBack(m_shareLuaCallback, LOGIN_CODE_SUCCESS, null);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "----csc 用户取消了分享");
                shareLuaCallBack(m_shareLuaCallback, LOGIN_CODE_CANCEL, null);
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, String.format("----csc 分享失败 errorcode: %s", exception.toString()));
                shareLuaCallBack(m_shareLuaCallback, LOGIN_CODE_FAILED, exception.getMessage());
            }
        });
    }

    /**
     * Builds the share result JSON, using the key spelled as it stands. With no message, a success
     * gives {"succuess":1}. With a message, the quoted text is added, e.g.
     * {"succuess":-1,"errorMsg":"bitmap is null"}. The callback id is released right after the
     * result is sent.
     */
    final void shareLuaCallBack(int callBackFunction, int shareCode, String errorMsg) {

        String luaCallBackValue  = null;
        if (errorMsg == null) {
            luaCallBackValue = String.format("{\"succuess\":%d}", shareCode);
        } else {
            luaCallBackValue = String.format("{\"succuess\":%d,\"errorMsg\":%s}", shareCode, JSONObject.quote(errorMsg));
        }

        mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBackFunction), luaCallBackValue);
        mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction", String.valueOf(callBackFunction));
    }

    /**
     * Sends facebookLoginStatus with the numeric code as text and the message; on success the
     * message is "success".
     */
    private void loginCallBack (int stateCode, String errorMsg) {
        Log.d(TAG, " facebook loginCallBack stateCode = " + stateCode + " errorMsg :" + errorMsg);
        mSDKInterfaceListener.sdkDelegateCallBack("facebookModuleListner", "facebookLoginStatus", String.valueOf(stateCode), errorMsg);
    }

    /**
     * Fetches the profile for the given token. A field missing from the response becomes an empty
     * string. The listener first gets facebookStatusCallBack with id, name, token and email. Only
     * login requests then send a login status: success, or failure with the exception message if
     * reading the response throws. For status checks, an exception sends nothing.
     */
    private void requestUserData (final AccessToken accessToken, final boolean isLoginRequest) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (json, response) -> {
            Log.d(TAG, "==================requestUserData ");
            try {
                Log.d(TAG, "==================onCompleted json = " + response.getJSONObject().toString());

                String userId = response.getJSONObject().has("id") ? response.getJSONObject().getString("id"): "";
                String userName = response.getJSONObject().has("name") ? response.getJSONObject().getString("name"): "";
                String userToken = accessToken.getToken();
                String userEmail = response.getJSONObject().has("email") ? response.getJSONObject().getString("email"): "";

                Log.d(TAG, "================== requestUserData userId " + userId);
                Log.d(TAG, "================== requestUserData userName " + userName);

                Log.d(TAG, "================== requestUserData userEmail " + userEmail);

                mSDKInterfaceListener.sdkDelegateCallBack("facebookModuleListner", "facebookStatusCallBack", userId, userName, userToken, userEmail);
                if (isLoginRequest) {
                    loginCallBack(LOGIN_CODE_SUCCESS, "success");
                }

            } catch (Exception e) {
                if (isLoginRequest) {
                    loginCallBack(LOGIN_CODE_FAILED, e.getMessage());
                }
                e.printStackTrace();
            }
        });

        Bundle parameters = new Bundle();
        // Requests exactly the three fields that the callback reads.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }



    /**
     * Creates the game-request dialog once; all three callbacks send to the id stored in
     * sAppRequestCallBack. Success JSON has flag 1 and a results object. It holds request_id and a
     * to array of recipients, each added only when present and non-empty; two recipients give a
     * two-item to array. Cancel sends only flag 0, and an error sends flag -1 with the exception
     * message.
     */
    private void initAppRequest() {
        mAppRequestDialog = new GameRequestDialog(this.mActivity);
        mAppRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                try {
                    String requestId = result.getRequestId();
                    List<String> users = result.getRequestRecipients();

                    JSONObject jsonObject = new JSONObject();
                    JSONObject resultObject = new JSONObject();
                    if (requestId != null && !requestId.isEmpty()) {
                        resultObject.put("request_id", requestId);
                    }

                    if (users != null && !users.isEmpty()) {
                        JSONArray userArray = new JSONArray();
                        for (int i = 0; i < users.size(); i++) {
                            userArray.put(i, users.get(i));
                        }

                        resultObject.put("to", userArray);
                    }

                    jsonObject.put("flag", LOGIN_CODE_SUCCESS);
                    jsonObject.put("results", resultObject);

                    appRquestLuaCallBack(sAppRequestCallBack, jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancel() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("flag", LOGIN_CODE_CANCEL);
                    appRquestLuaCallBack(sAppRequestCallBack, jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("flag", LOGIN_CODE_FAILED);
                    jsonObject.put("errorMsg", exception.getMessage());
                    appRquestLuaCallBack(sAppRequestCallBack, jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                exception.printStackTrace();
            }
        });
    }

    /**
     * Sends nothing when the id is -1, the initial value of sAppRequestCallBack.
     */
    private void appRquestLuaCallBack(int luaCallback, String luaCallbackValue) {
        if (luaCallback == -1) {
            return;
        }

        mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(luaCallback), luaCallbackValue);
        mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction", String.valueOf(luaCallback));
    }


    /**
     * Calls sdkInitialize with the application context only when the SDK reports it is not
     * initialized yet; the callback only logs.
     */
    private void initInitCallBack () {
        boolean fbInit = FacebookSdk.isInitialized();
        FacebookSdk.InitializeCallback fbInitCallBack = null;

        if(!fbInit) {
            fbInitCallBack = new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    Log.i(TAG, "Facebook onInitialized !!!");
                }
            };
            FacebookSdk.sdkInitialize(mContext, fbInitCallBack);
        } else {
            Log.i(TAG, "Facebook fbInit == true !!!");
        }

    }

    /**
     * Must be set before any result is delivered, because every outgoing message goes through this
     * listener.
     */
    public void setInterFaceListener(XcyySDKInterface sdkInterFaceListener) {
        this.mSDKInterfaceListener = sdkInterFaceListener;
    }

    public void onDestroy(){

    }

    public void onResume() {
    }

    /**
     * The host Activity must forward its activity results here, or the login, share and
     * game-request callbacks never fire.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data){
        Log.d(TAG, " facebook onActivityResult");
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
