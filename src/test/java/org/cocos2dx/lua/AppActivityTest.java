package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.lib.Cocos2dxHelper;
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

        activity.sdkDelegateCallBack("thirdPartyListner", "checkAIHelpNewMessage", "3");
        assertEquals("[\"checkAIHelpNewMessage\",\"3\"]", last("thirdPartyListner").toString());
        assertEquals("google", AppActivity.getMarketSel());
    }
}
