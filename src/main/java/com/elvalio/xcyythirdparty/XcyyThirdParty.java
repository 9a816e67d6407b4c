/*
 * Bridges the game's Lua layer to the AIHelp customer-support SDK. getInstance creates one shared
 * instance from the first activity and keeps that activity's application context in a static
 * field. initAIHelp must run first: it starts AIHelp and stores the welcome text that openFAQ
 * later puts into human-support chats. openFAQ and openRobot each push the player's id, name, tags
 * and CRM data to AIHelp before showing a screen. startCheckAIHelpNewMessage polls the unread
 * reply count and passes each count back to Lua through the listener set by setInterFaceListener.
 */
package com.elvalio.xcyythirdparty;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elvalio.xcyysdkcommon.XcyySDKInterface;

import java.util.Iterator;

import net.aihelp.config.ConversationConfig;
import net.aihelp.config.FaqConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.ConversationIntent;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.init.AIHelpSupport;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnMessageCountArrivedCallback;

import org.json.JSONObject;

public class XcyyThirdParty  extends Activity implements OnAIHelpInitializedCallback {
    private static XcyyThirdParty sInstance = null;
    private static Context mContext;
    private static String mWelComeDesc = "";
    private static String TAG = "XcyyThirdParty";
    public XcyyThirdParty(Activity activity) {
        mContext = activity.getApplicationContext();
    }
    /**
     * Synchronized so that concurrent first calls build only one instance; after the first call
     * the activity argument is ignored and the first context stays in use.
     */
    public synchronized static XcyyThirdParty getInstance(Activity activityIns){
        if (sInstance == null) {
            sInstance = new XcyyThirdParty(activityIns);
        }

        return sInstance;
    }

    /**
     * Receives the unread-count events, so setInterFaceListener must have been called before
     * polling reports a count.
     */
    private XcyySDKInterface mSDKInterfaceListener = null;
    //aihelp SDK配置好参数调用此函数
    public void initAIHelp(String appId, String domain, String appKey, String aWelComeDesc)
    {
        AIHelpSupport.init(mContext,
                appId,
                domain,
                appKey);
        // Registers this object, so onAIHelpInitialized runs, and only logs, once AIHelp has
        // finished starting.
        AIHelpSupport.setOnAIHelpInitializedCallback(this);
        // openFAQ reads this on each call, so a new value applies to chats opened after it is set.
        mWelComeDesc = aWelComeDesc;
    }
    //aihelp 初始化完成后调用 此函数
    @Override
    public void onAIHelpInitialized() {
        Log.d(TAG,"XcyyThirdParty onAIHelpInitialized ");
    }

    //aiHelp 打开常见问题界面
    public void openFAQ(String userid, String userName, String userTags, String crmData)
    {
        updateUserInfo(userid, userName, userTags, crmData);
        FaqConfig.Builder faqBuilder = new FaqConfig.Builder();
        ConversationConfig.Builder conversationBuiler = new ConversationConfig.Builder();
        // ALWAYS keeps the contact button on every FAQ page; it opens a human-support chat greeted
        // with the stored welcome text, which is empty if initAIHelp has not run.
        faqBuilder.setShowConversationMoment(ShowConversationMoment.ALWAYS);
        conversationBuiler.setConversationIntent(ConversationIntent.HUMAN_SUPPORT);
        conversationBuiler.setWelcomeMessage(mWelComeDesc);
        faqBuilder.setConversationConfig(conversationBuiler.build());
        AIHelpSupport.showAllFAQSections(faqBuilder.build());
    }

    //aiHelp 打开机器人智能客服界面
    public void openRobot(String userid, String userName, String userTags, String crmData)
    {
        updateUserInfo(userid, userName, userTags, crmData);
        ConversationConfig.Builder conversationBuiler = new ConversationConfig.Builder();
        // Hides the human-support button so the player stays in the bot conversation.
        conversationBuiler.setAlwaysShowHumanSupportButtonInBotPage(false);
        AIHelpSupport.showConversation(conversationBuiler.build());
    }
    private void updateUserInfo(String userid, String userName, String userTags, String crmData)
    {
        try {
            JSONObject retJson = new JSONObject();
            // crmData must be a JSON object string, or null or empty for none. An unparsable value
            // skips the whole update, including id, name and tags, and only logs. Values are copied
            // with getString, so {"vip":3} is sent as {"vip":"3"}.
            JSONObject srcJson = new JSONObject(crmData == null || crmData.isEmpty() ? "{}" : crmData);
            Iterator<String> iterator = srcJson.keys();
            String key;
            while(iterator.hasNext()){
                key = iterator.next();
                retJson.put(key,srcJson.getString(key));
            }
            // The custom data is crmData re-serialized, or "{}" when there is none, and
            // setSyncCrmInfo(true) asks AIHelp to sync these fields as CRM data.
            AIHelpSupport.updateUserInfo(new UserConfig.Builder()
                    .setUserId(userid)
                    .setUserName(userName)
                    .setUserTags(userTags)
                    .setCustomData(retJson.toString())
                    .setSyncCrmInfo(true)
                    .build());
        }
        catch (Exception e)
        {
            Log.v("updateUserInfo", "failed");
        }
    }
    //设置全局函数listerner
    public void setInterFaceListener(XcyySDKInterface sdkInterfaceLIsterIn)
    {
        mSDKInterfaceListener = sdkInterfaceLIsterIn;
    }
    //监听AIhelp未读消息事件
    public void startCheckAIHelpNewMessage(String userid)
    {
        Log.d(TAG, "getNewMessage ------  "+ "开始监听" +  " 客服回复未读消息 ------");
        // Only the user id is set here, so polling counts unread messages for that user.
        AIHelpSupport.updateUserInfo(new UserConfig.Builder()
                .setUserId(userid)
                .build());
        AIHelpSupport.startUnreadMessageCountPolling(new OnMessageCountArrivedCallback() {
            @Override
            public void onMessageCountArrived(int messageCount) {
                Log.d(TAG, "getNewMessage 接收到红点消息 " + "发送到lua端进行解析" + " 消息数量 : " + messageCount);
                String sMessageNums = Integer.toString(messageCount);
                // Lua receives the function name "thirdPartyListner" with the arguments
                // "checkAIHelpNewMessage" and the count as text, for example 3 becomes "3".
                mSDKInterfaceListener.sdkDelegateCallBack("thirdPartyListner", "checkAIHelpNewMessage", sMessageNums);
            }
        });
    }
}
