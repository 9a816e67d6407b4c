/*
 * Checks how XcyyThirdParty connects the game to AIHelp. The AIHelp setup runs before each test,
 * and the tests then read back what AIHelp recorded: the readiness log, the user and custom data
 * set when a screen opens, the opened screen and its FAQ settings, and the unread count that
 * reaches Lua. The openFAQ and openRobot calls in one test run in sequence on purpose, since the
 * later assertions depend on the user left behind by the earlier calls.
 */
package com.elvalio.xcyythirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.aihelp.config.FaqConfig;
import net.aihelp.config.enums.ConversationIntent;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.init.AIHelpSupport;

import org.cocos2dx.lua.AppTestCase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class XcyyThirdPartyTest extends AppTestCase {
    private XcyyThirdParty support;

    @Before
    public void joinedModule() {
        // AppTestCase clears the sInstance static before each test, so each test starts from a
        // fresh XcyyThirdParty bound to the newly started activity.
        support = XcyyThirdParty.getInstance(activity);
        support.initAIHelp("app_id", "example.aihelp.net", "app_key", "Welcome, spinner!");
        // Runs the main-looper work queued by initialization, so the readiness callback has logged
        // before any test asserts on it.
        idle();
    }

    @Test
    public void initReportsReady() {
        assertTrue(ShadowLog.getLogsForTag("XcyyThirdParty").stream()
                .anyMatch(log -> log.msg.contains("onAIHelpInitialized")));
    }

    @Test
    public void faqOpensForTheUserWithTheWelcomeMessage() throws Exception {
        // The custom data sends level as a JSON number, and the assertions below read it back as
        // the string "3", so values are stored as strings.
        support.openFAQ("user_1", "Ann", "vip", "{\"level\":3,\"coins\":\"900\"}");
        assertEquals("user_1", AIHelpSupport.getUser().getUserId());
        assertEquals("Ann", AIHelpSupport.getUser().getUserName());
        assertEquals("vip", AIHelpSupport.getUser().getUserTags());
        JSONObject crm = new JSONObject(AIHelpSupport.getUser().getCustomData());
        assertEquals("3", crm.get("level"));
        assertEquals("900", crm.get("coins"));
        assertEquals(AIHelpSupport.FAQ, AIHelpSupport.getOpenedScreen());
        FaqConfig faq = AIHelpSupport.getOpenedFaqConfig();
        assertEquals(ShowConversationMoment.ALWAYS, faq.getShowConversationMoment());
        assertEquals(ConversationIntent.HUMAN_SUPPORT, faq.getConversationConfig().getConversationIntent());
        assertEquals("Welcome, spinner!", faq.getConversationConfig().getWelcomeMessage());

        // Custom data that fails to parse leaves the user from the previous call in place, yet the
        // conversation screen still opens.
        support.openRobot("user_2", "Bob", "", "not json");
        assertEquals("user_1", AIHelpSupport.getUser().getUserId());
        assertEquals(AIHelpSupport.CONVERSATION, AIHelpSupport.getOpenedScreen());

        // Empty custom data does not block the update the way unparseable data does, so the user
        // changes to user_3.
        support.openFAQ("user_3", "Cy", "", "");
        assertEquals("user_3", AIHelpSupport.getUser().getUserId());
    }

    @Test
    public void unreadCountOfTheUserReachesLua() throws Exception {
        // Counts are kept per user, so user_2's 5 must not be the value that reaches Lua.
        AIHelpSupport.setUnreadMessageCount("user_1", 3);
        AIHelpSupport.setUnreadMessageCount("user_2", 5);
        support.startCheckAIHelpNewMessage("user_1");
        // The check is posted to the main looper, and it only calls Lua after this idle.
        idle();
        // The count reaches Lua as a string inside the params array.
        assertEquals("[\"checkAIHelpNewMessage\",\"3\"]", last("thirdPartyListner").toString());
    }
}
