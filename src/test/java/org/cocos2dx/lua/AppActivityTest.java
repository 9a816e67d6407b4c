/*
 * Checks the wiring AppActivity and AdjustApplication set up at startup: the Cocos helper's
 * activity, Adjust attribution serialized with short keys, the Firebase topic subscription, and
 * the Lua bridge for SDK callbacks. Further tests cover how Adjust events turn JSON params into
 * string callback parameters, how the Google and Amazon advertising ids and the sandbox flag are
 * read, and how Adjust's resumed state follows the activity lifecycle.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppActivityTest extends AppTestCase {

    @Test
    public void startsWithItsPartsJoined() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AdjustApplication);
        assertSame(activity, Cocos2dxHelper.getActivity());
        assertSame(activity, AdjustApplication.pActivity);
        assertTrue(AppActivity.getAdjustAttrib().contains("\"net\":\"Organic\""));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("classic"));

        // The function name and its params reach Lua together as one JSON array, in the same form
        // XcyyThirdParty uses.
        activity.sdkDelegateCallBack("thirdPartyListner", "checkAIHelpNewMessage", "3");
        assertEquals("[\"checkAIHelpNewMessage\",\"3\"]", last("thirdPartyListner").toString());
        // This is the market value left after a normal startup, where AppTestCase resets
        // XcyyIapHelper's market to empty.
        assertEquals("google", AppActivity.getMarketSel());
    }

    /**
     * Events are tracked off the test thread, so this polls up to 250 times at 20 ms, about 5
     * seconds, before failing.
     */
    private static AdjustEvent tracked(String token) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (AdjustEvent event : Adjust.getTrackedEvents()) {
                if (event.eventToken.equals(token)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(token + " was not tracked");
    }

    @Test
    public void attributionReachesAppActivityInShortKeys() throws Exception {
        JSONObject attribution = new JSONObject(AppActivity.getAdjustAttrib());
        assertEquals("Organic", attribution.getString("tn"));
        assertEquals(Adjust.getAdid(), attribution.getString("adid"));
        // A missing campaign is written as the literal string "null", not left out.
        assertEquals("null", attribution.getString("ca"));
        assertEquals(AdjustApplication.getAdjustID(), attribution.getString("adid"));
        // A null attribution serializes to an empty string rather than throwing.
        assertEquals("", AdjustApplication.adjustAttriToString(null));
    }

    @Test
    public void eventsAreTrackedWithTheirParamsAsStrings() throws Exception {
        AdjustApplication.JniAdjustEventTrack("level_up");
        assertTrue(tracked("level_up").callbackParameters.isEmpty());

        AdjustApplication.JniAdjustEventTrack("purchase", "{\"level\":5,\"item\":\"gems\"}");
        // The number 5 in the JSON becomes the string "5" in the callback parameters.
        assertEquals(Map.of("level", "5", "item", "gems"), tracked("purchase").callbackParameters);

        // Blank and malformed params are not rejected: both events are still tracked, just with no
        // parameters.
        AdjustApplication.JniAdjustEventTrack("blank", "  ");
        AdjustApplication.JniAdjustEventTrack("malformed", "{\"level\":");
        assertTrue(tracked("blank").callbackParameters.isEmpty());
        assertTrue(tracked("malformed").callbackParameters.isEmpty());
    }

    @Test
    public void advertisingIdsAndEnvironment() throws Exception {
        AdjustApplication.gpsAdid = "gps_1";
        // onGpsAdidReceived is private, so the test reaches it through reflection on the shared
        // helper instance.
        Method received = AdjustApplication.class.getDeclaredMethod("onGpsAdidReceived", String.class);
        received.setAccessible(true);
        // A null id keeps the gpsAdid that was already set. A non-null id replaces it.
        received.invoke(AdjustApplication.pAdjustHelper, (String) null);
        assertEquals("gps_1", AdjustApplication.getGoogleAdvertisingID());
        received.invoke(AdjustApplication.pAdjustHelper, "gps_2");
        assertEquals("gps_2", AdjustApplication.getGoogleAdvertisingID());

        // The Amazon id is read from the "advertising_id" secure setting on each call, so it is
        // null until that setting is written.
        assertNull(AdjustApplication.getAmazonAdID());
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amazon_1");
        assertEquals("amazon_1", AdjustApplication.getAmazonAdID());

        assertFalse(AdjustApplication.isSandBox());
        // Only the value "sandbox" turns the flag on, and a null environment reads as false.
        AdjustApplication.AdjustEnvironment = "sandbox";
        assertTrue(AdjustApplication.isSandBox());
        AdjustApplication.AdjustEnvironment = null;
        assertFalse(AdjustApplication.isSandBox());
    }

    @Test
    public void resumeAndPauseReachAdjust() {
        // setup() resumed the activity, and its onResume has already reached Adjust.
        assertTrue(Adjust.isResumed());
        controller.pause();
        assertFalse(Adjust.isResumed());
        controller.resume();
        assertTrue(Adjust.isResumed());
    }
}
