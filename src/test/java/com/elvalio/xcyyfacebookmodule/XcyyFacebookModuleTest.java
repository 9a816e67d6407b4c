/*
 * Checks XcyyFacebookModule login, logout, token status, friend list, link and picture shares, and
 * game requests. Each dialog is started for a result; the test takes the started intent, checks
 * its action and feeds back an answer as Facebook would. Login and status events go to Lua under
 * facebookModuleListner. Shares, friend list and requests answer the Lua callback id they were
 * given through executeLuaBridgeParamHandler and then release it.
 */
package com.elvalio.xcyyfacebookmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.cocos2dx.lua.AppTestCase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class XcyyFacebookModuleTest extends AppTestCase {
    /**
     * One day in milliseconds, used to make tokens that are already expired or still valid.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private XcyyFacebookModule facebook;

    @Before
    public void joinedModule() {
        facebook = XcyyFacebookModule.getInstance(activity);
        // The test graph has user 10 with an email and user 11 without one; the friend-list test
        // expects Bob as the first friend of user 10.
        GraphRequest.addUser("10", "Ann", "ann@example.com", "11");
        GraphRequest.addUser("11", "Bob", null);
    }

    /** Facebook answers the activity it was started for, through AppActivity.onActivityResult. */
    private Intent answer(String action, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // idle lets callbacks posted from the result run before the test reads Lua calls.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    private static Intent error(String message) {
        // A result carrying this extra is reported as an error with that message.
        return new Intent().putExtra(CallbackManager.ERROR_MESSAGE, message);
    }

    private static String facebookEvent() throws Exception {
        return last("facebookModuleListner").toString();
    }

    /** What the Lua callback got, once it has been released. */
    private static String luaCallback(int callback) throws Exception {
        // The callback must be released with its id, and its last handler call must name the same
        // id.
        assertEquals("[\"" + callback + "\"]", last("releaseLuaFunction").toString());
        assertEquals(String.valueOf(callback), last("executeLuaBridgeParamHandler").getString(0));
        return last("executeLuaBridgeParamHandler").getString(1);
    }

    @Test
    public void loginReportsTheUserThenSuccess() throws Exception {
        facebook.facebookLogin();
        Intent login = answer(LoginManager.ACTION, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.ACCESS_TOKEN, "token_10").putExtra(LoginManager.USER_ID, "10"));
        // Login asks for the email permission.
        assertTrue(login.getStringArrayListExtra(LoginManager.PERMISSIONS).contains("email"));
        // The user's details come first, then the login status. The status callback carries id,
        // name, token and email.
        assertEquals("[\"facebookStatusCallBack\",\"10\",\"Ann\",\"token_10\",\"ann@example.com\"]",
                calls("facebookModuleListner").get(0).toString());
        assertEquals("[\"facebookLoginStatus\",\"1\",\"success\"]", facebookEvent());
        assertEquals("token_10", AccessToken.getCurrentAccessToken().getToken());

        facebook.facebookLogOut();
        // Logging out reports false and clears the current token.
        assertEquals("[\"facebookLogOutStatus\",\"false\"]", facebookEvent());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginCancelAndErrorAreReported() throws Exception {
        facebook.facebookLogin();
        answer(LoginManager.ACTION, Activity.RESULT_CANCELED, null);
        // Cancel maps to 0 with "user cancel". An error maps to -1 with the error text and leaves
        // no token.
        assertEquals("[\"facebookLoginStatus\",\"0\",\"user cancel\"]", facebookEvent());

        facebook.facebookLogin();
        answer(LoginManager.ACTION, Activity.RESULT_OK, error("login denied"));
        assertEquals("[\"facebookLoginStatus\",\"-1\",\"login denied\"]", facebookEvent());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void statusFollowsTheToken() throws Exception {
        assertFalse(facebook.getFaceBookStatus());

        AccessToken.setCurrentAccessToken(new AccessToken("token_10", "10", new Date(System.currentTimeMillis() - DAY)));
        // An expired token reads as logged out and reports nothing.
        assertFalse(facebook.getFaceBookStatus());
        assertTrue(calls("facebookModuleListner").isEmpty());

        AccessToken.setCurrentAccessToken(new AccessToken("token_10", "10", new Date(System.currentTimeMillis() + DAY)));
        assertTrue(facebook.getFaceBookStatus());
        idle();
        // A valid token reads as logged in. The user's details are then fetched and reported once,
        // after idle.
        assertEquals("[\"facebookStatusCallBack\",\"10\",\"Ann\",\"token_10\",\"ann@example.com\"]", facebookEvent());
        assertEquals(1, calls("facebookModuleListner").size());

        AccessToken.setCurrentAccessToken(new AccessToken("", "10", new Date(System.currentTimeMillis() + DAY)));
        assertFalse(facebook.getFaceBookStatus());
        assertEquals("[\"facebookLogOutStatus\",\"false\"]", facebookEvent());
    }

    @Test
    public void friendListAnswersWithTheGraphResponseOrItsError() throws Exception {
        facebook.getFriendList(4);
        idle();
        // Without a token the friend list fails: flag is false and errorCode carries the graph
        // error.
        JSONObject failed = new JSONObject(luaCallback(4));
        assertFalse(failed.getBoolean("flag"));
        assertEquals(GraphRequest.INVALID_TOKEN, failed.getInt("errorCode"));

        AccessToken.setCurrentAccessToken(new AccessToken("token_10", "10", new Date(System.currentTimeMillis() + DAY)));
        facebook.getFriendList(5);
        idle();
        // With a token, the graph response sits under friendList, with the friends in its data
        // array.
        JSONObject friends = new JSONObject(luaCallback(5));
        assertTrue(friends.getBoolean("flag"));
        assertEquals("Bob", friends.getJSONObject("friendList").getJSONArray("data").getJSONObject(0).getString("name"));
    }

    @Test
    public void linkShareReportsSuccessCancelAndError() throws Exception {
        facebook.facebookShare("https://example.com/slots", 5);
        Intent share = answer(ShareDialog.ACTION, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.POST_ID, "post_1"));
        assertEquals("https://example.com/slots", share.getStringExtra(ShareDialog.LINK));
        // The outcome codes are 1 for a post, 0 for cancel, and -1 for an error, which also
        // carries errorMsg.
        assertEquals("{\"succuess\":1}", luaCallback(5));

        facebook.facebookShare("https://example.com/slots", 6);
        answer(ShareDialog.ACTION, Activity.RESULT_CANCELED, null);
        assertEquals("{\"succuess\":0}", luaCallback(6));

        facebook.facebookShare("https://example.com/slots", 7);
        answer(ShareDialog.ACTION, Activity.RESULT_OK, error("share failed"));
        assertEquals("{\"succuess\":-1,\"errorMsg\":\"share failed\"}", luaCallback(7));
    }

    @Test
    public void pictureShareNeedsADecodablePicture() throws Exception {
        // A path that decodes to no bitmap fails at once with "bitmap is null", and no dialog is
        // started.
        facebook.facebookSharePicture(new File(activity.getCacheDir(), "missing.png").getPath(), 8);
        idle();
        assertEquals("{\"succuess\":-1,\"errorMsg\":\"bitmap is null\"}", luaCallback(8));

        facebook.facebookSharePicture(picture("win.png").getPath(), 9);
        Intent share = answer(ShareDialog.ACTION, Activity.RESULT_OK, new Intent());
        // A decodable picture opens the share dialog with one photo.
        assertEquals(1, share.getIntExtra(ShareDialog.PHOTO_COUNT, 0));
        assertEquals("{\"succuess\":1}", luaCallback(9));

        // a link share after a picture share reports to its own callback
        facebook.facebookShare("https://example.com/slots", 10);
        answer(ShareDialog.ACTION, Activity.RESULT_OK, new Intent());
        assertEquals("{\"succuess\":1}", luaCallback(10));
    }

    @Test
    public void appRequestReportsItsResultsToTheLastCallback() throws Exception {
        facebook.facebookAppRequest("Spin with me", "", 7);
        Intent request = answer(GameRequestDialog.ACTION, Activity.RESULT_OK, new Intent()
                .putExtra(GameRequestDialog.REQUEST_ID, "req_1")
                .putStringArrayListExtra(GameRequestDialog.TO, new ArrayList<>(Arrays.asList("11", "12"))));
        // The title goes into the request dialog. The message extra is expected to be absent here.
        assertEquals("Spin with me", request.getStringExtra(GameRequestDialog.TITLE));
        assertNull(request.getStringExtra(GameRequestDialog.MESSAGE));
        // Success gives flag 1 and echoes the request id and recipients under results.
        assertEquals("{\"flag\":1,\"results\":{\"request_id\":\"req_1\",\"to\":[\"11\",\"12\"]}}", luaCallback(7));

        facebook.facebookAppRequest(null, null, 8);
        answer(GameRequestDialog.ACTION, Activity.RESULT_CANCELED, null);
        // Cancel gives flag 0, and an error gives flag -1 with errorMsg.
        assertEquals("{\"flag\":0}", luaCallback(8));

        facebook.facebookAppRequest(null, null, 9);
        answer(GameRequestDialog.ACTION, Activity.RESULT_OK, error("request failed"));
        assertEquals("{\"flag\":-1,\"errorMsg\":\"request failed\"}", luaCallback(9));

        // With callback id -1 the answer is not reported, so the number of Lua calls stays the
        // same.
        int reported = lua().size();
        facebook.facebookAppRequest(null, null, -1);
        answer(GameRequestDialog.ACTION, Activity.RESULT_OK, new Intent());
        assertEquals(reported, lua().size());
    }
}
