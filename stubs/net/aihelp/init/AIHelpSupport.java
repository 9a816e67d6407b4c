// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.aihelp.config.ConversationConfig;
import net.aihelp.config.FaqConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnMessageCountArrivedCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AIHelp: its support service is not here. init reports readiness on the main thread;
 * the support screens are not drawn, but what was opened, and with which config, is kept; the
 * unread counts are what the support side (setUnreadMessageCount) left for each user.
 */
public class AIHelpSupport {
    public static final String FAQ = "faq";
    public static final String CONVERSATION = "conversation";

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Integer> unreadCounts = new HashMap<>();
    private static OnAIHelpInitializedCallback initializedCallback;
    private static UserConfig user = new UserConfig.Builder().build();
    private static String openedScreen;
    private static FaqConfig openedFaqConfig;

    public static void init(Context context, String appId, String domain, String appKey) {
        handler.post(() -> {
            if (initializedCallback != null) {
                initializedCallback.onAIHelpInitialized();
            }
        });
    }

    public static void setOnAIHelpInitializedCallback(OnAIHelpInitializedCallback callback) {
        initializedCallback = callback;
    }

    public static void updateUserInfo(UserConfig userConfig) {
        user = userConfig;
    }

    public static UserConfig getUser() {
        return user;
    }

    public static void showAllFAQSections(FaqConfig faqConfig) {
        openedScreen = FAQ;
        openedFaqConfig = faqConfig;
    }

    public static void showConversation(ConversationConfig conversationConfig) {
        openedScreen = CONVERSATION;
    }

    public static String getOpenedScreen() {
        return openedScreen;
    }

    public static FaqConfig getOpenedFaqConfig() {
        return openedFaqConfig;
    }

    public static void setUnreadMessageCount(String userId, int count) {
        unreadCounts.put(userId, count);
    }

    public static void startUnreadMessageCountPolling(OnMessageCountArrivedCallback callback) {
        String userId = user.getUserId();
        handler.post(() -> {
            Integer count = unreadCounts.get(userId);
            callback.onMessageCountArrived(count == null ? 0 : count);
        });
    }
}
