/*
 * Wraps the AppLovin MAX SDK to load and show one interstitial unit and one rewarded unit for an
 * app that registers an XcyySDKInterface listener, reporting every ad event to it as string
 * triples beginning with "adsModuleListner". A caller gets the single instance through
 * getInstance, sets the listener and then calls initAdsModuleSDK. The SDK's init callback creates
 * both ads and starts their first loads. After that, each ad's listener reloads it when a load
 * fails, when display fails and when it is closed, so the ads stay stocked without the caller
 * asking. m_bInitOk and m_bReward are the state shared between the public queries and those SDK
 * callbacks.
 */
package com.elvalio.xcyyadsmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.elvalio.xcyysdkcommon.XcyySDKInterface;

public class XcyyAdsModule {

    /**
     * Holds the application context rather than the Activity; it is used for SDK settings, the SDK
     * instance and the consent lookup.
     */
    private static Context mContext;
    private Activity mActivity = null;
    private String TAG = "XcyyAdsModule";
    public AppLovinSdk m_applovinSdkObj = null;
    private final int MaxFailTime = 15;


    private String mInterstitialAdID = "";
    private String mRewardedAdsAdUnitID = "";
    private String mAppSdkKey = "";
    /**
     * Set by onUserRewarded and cleared by the next onAdHidden, so a reward is reported for at
     * most one close of the rewarded ad.
     */
    private boolean m_bReward = false;
    private boolean m_bTestMode = false;
    /**
     * True only after the SDK init callback has run or the SDK was already enabled; the status
     * getters read it so they never touch ads that have not been created.
     */
    private boolean m_bInitOk = false;
    private static XcyyAdsModule sInstance = null;
    /**
     * Every SDK callback calls this without a null check, so setInterFaceListener must be called
     * before initAdsModuleSDK.
     */
    private XcyySDKInterface mSDKInterfaceListener = null;

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;

    /**
     * adUnitIds must have at least two entries: index 0 is the interstitial unit and index 1 is
     * the rewarded unit.
     */
    private XcyyAdsModule(Activity activity, String adUnitIds[], String appSdkKey, boolean bTestMode){

        mActivity = activity;
        mContext = mActivity.getApplicationContext();

        mInterstitialAdID = adUnitIds[0];  // interstitial
        mRewardedAdsAdUnitID = adUnitIds[1]; // rewarded
        mAppSdkKey = appSdkKey;
        m_bTestMode = bTestMode;

    }

    /**
     * Only the first call builds the instance; on later calls the activity, ids, key and test flag
     * are ignored and the existing instance is returned.
     */
    public static XcyyAdsModule getInstance(Activity activity, String adUnitIds[], String appSdkKey, boolean bTestMode) {
        if(sInstance == null) {
            sInstance = new XcyyAdsModule(activity, adUnitIds, appSdkKey,bTestMode);
        }
        return sInstance;
    }



    /**
     * The flag is cleared first so the status getters return false while a fresh initialization is
     * still pending.
     */
    public void initAdsModuleSDK() {
        m_bInitOk = false;
        // If an already enabled SDK object exists, success is reported at once and no ads are
        // created in this branch, so the ads from the earlier init are kept.
        if(m_applovinSdkObj != null && m_applovinSdkObj.isEnabled())
        {
            Log.d(TAG, "AppLovin SDK is initialized, dont init");
            m_bInitOk = true;
            mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Init", "InitSdkSuccess");
        }
        else
        {
            // An extra parameter is put on the settings before the SDK instance is requested, so
            // that instance is built with it.
            AppLovinSdkSettings settings = new AppLovinSdkSettings(mContext);
            settings.setExtraParameter("eifc", "iOf8gUDWef" );
            m_applovinSdkObj = AppLovinSdk.getInstance(mAppSdkKey, settings, mContext);
            m_applovinSdkObj.setMediationProvider( "max" );
            // Everything inside this lambda runs only when the SDK reports that init is complete.
            // That is the only place both ad objects are created and the success callback is sent.
            m_applovinSdkObj.initializeSdk( configuration ->
            {
                Log.d(TAG, "AppLovin SDK is initialized, start loading ads");
                m_bInitOk = true;
                createInterstitialAd();
                createRewardedAd();

                // The mediation debugger is shown only when test mode is on.
                if(m_bTestMode == true){
                    m_applovinSdkObj.showMediationDebugger();
                }
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Init", "InitSdkSuccess");

            } );
        }
    }

    /**
     * The id is applied only when the SDK is enabled; calls made before initialization are dropped
     * silently.
     */
    public void setUserId(String strUserId) {
        if(m_applovinSdkObj != null && m_applovinSdkObj.isEnabled())
        {
            Log.d(TAG, "userId = " + strUserId);
            m_applovinSdkObj.setUserIdentifier(strUserId);
        }
    }

    /**
     * Builds the interstitial for the stored unit id and attaches the listener before the first
     * loadAd, so the load result reaches that listener.
     */
    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd( mInterstitialAdID, m_applovinSdkObj, mActivity );
        MaxAdListener listener = maxInterstitialListener();
        interstitialAd.setListener( listener );

        interstitialAd.loadAd();
    }

    /**
     * Same sequence for the rewarded unit: obtain the ad, attach the listener, then start the
     * first load.
     */
    void createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance( mRewardedAdsAdUnitID, m_applovinSdkObj, mActivity );
        MaxRewardedAdListener listener = maxRewardedAdListener();
        rewardedAd.setListener( listener );

        rewardedAd.loadAd();
    }

    private MaxAdListener maxInterstitialListener() {
        return new MaxAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd ad) {
                Log.d(TAG, "Interstitial loaded. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Interstitial", "onAdLoaded");

            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
                Log.d(TAG, "Interstitial failed to load adUnitId : " + adUnitId + " errorCode : " + error.getCode());

                // Schedules one reload 15000 ms (1000 * 15) later on the current thread's looper.
                // If that load fails as well, this callback runs again, so retries go on every 15
                // seconds until a load succeeds.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, 1000 * 15 );
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Interstitial", "onAdLoadFailed");
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                Log.d(TAG, "Interstitial onAdDisplayFailed adUnitId : " + ad.getAdUnitId() + " errorCode : " + error.getCode());
                // After a failed show the ad is loaded again right away, without the 15 second
                // delay used for load failures.
                interstitialAd.loadAd();
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Interstitial", "onAdDisplayFailed");
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                Log.d(TAG, "Interstitial onAdDisplayed. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Interstitial", "onAdDisplayed");
            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                Log.d(TAG, "Interstitial onAdClicked. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Interstitial", "onAdClicked");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                Log.d(TAG, "Interstitial onAdHidden. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                // A closed interstitial cannot be shown again, so a new load starts as soon as it
                // is hidden.
                interstitialAd.loadAd();
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "Interstitial", "onAdHidden");
            }
        };
    }

    private MaxRewardedAdListener maxRewardedAdListener() {
        return new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(@NonNull MaxAd ad) {
                Log.d(TAG, "RewardedAd loaded. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdLoaded");
            }

            @Override
            public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
                Log.d(TAG, "RewardedAd failed to load adUnitId : " + adUnitId + " errorCode : " + error.getCode());


                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        rewardedAd.loadAd();
                    }
                }, 1000 * 15 );
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdLoadFailed");
            }

            @Override
            public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
                Log.d(TAG, "RewardedAd onAdDisplayFailed adUnitId : " + ad.getAdUnitId() + " errorCode : " + error.getCode());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdDisplayFailed");
                rewardedAd.loadAd();
            }

            @Override
            public void onAdDisplayed(@NonNull MaxAd ad) {
                Log.d(TAG, "RewardedAd onAdDisplayed. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdDisplayed");
            }

            @Override
            public void onAdClicked(@NonNull MaxAd ad) {
                Log.d(TAG, "RewardedAd onAdClicked. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdClicked");
            }

            @Override
            public void onAdHidden(@NonNull MaxAd ad) {
                Log.d(TAG, "RewardedAd onAdHidden. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                // The reload starts before the reward outcome is reported, so the next ad is
                // already being fetched while the listener handles the result.
                rewardedAd.loadAd();
                // Example: if the user watches to the end, onUserRewarded sets the flag and
                // closing sends "true" and clears it. If the user closes early, the flag stays
                // false and "false" is sent.
                if(m_bReward == true){
                    m_bReward = false;
                    Log.d(TAG, "RewardedAd onAdHidden. id success");
                    mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdHidden","true");
                }else{
                    Log.d(TAG, "RewardedAd onAdHidden. id fail");
                    mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onAdHidden","false");

                }


            }

            @Override
            public void onRewardedVideoStarted(@NonNull MaxAd ad) {
                Log.d(TAG, "RewardedAd onRewardedVideoStarted. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull MaxAd ad) {
                Log.d(TAG, "RewardedAd onRewardedVideoCompleted. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onRewardedVideoCompleted");
            }

            @Override
            public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
                Log.d(TAG, "RewardedAd onUserRewarded. id " + ad.getAdUnitId() + " networkname :" + ad.getNetworkName());
                mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "RewardVideo", "onUserRewarded");
                // The flag is set after the listener is notified; the close result itself is
                // reported in onAdHidden.
                m_bReward = true;
            }
        };
    }

    private void onInterstitialFetch() {
        interstitialAd.loadAd();
    }

    private void onRewardedViewFetch() {
        rewardedAd.loadAd();
    }

    /**
     * Returns false until init has completed, because rewardedAd is assigned only in the init
     * callback.
     */
    public boolean getRewardedAdsStatus() {
        Log.v(TAG, "getRewardedAdsStatus");
        if(m_bInitOk == true) {
            Log.v(TAG, "getRewardedAdsStatus sdk init");
            return rewardedAd.isReady();
        }

        return  false;
    }

    public boolean getInterstitialAdsStatus() {
        Log.v(TAG, "getInterstitialAdsStatus");
        if (m_bInitOk == true) {
            Log.v(TAG, "getInterstitialAdsStatus sdk init");
            return interstitialAd.isReady();
        }else {
            // the ad is only created once the SDK has finished initializing
            return false;
        }
    }

    /**
     * interstitialAd is assigned only in the init callback, so this must run after init. Calls
     * made while no ad is ready do nothing and send no callback.
     */
    public void showInterstitialAds() {
        if(interstitialAd.isReady()) {
            interstitialAd.showAd();
        }

    }

    /**
     * Like showInterstitialAds, this needs rewardedAd from the init callback and does nothing when
     * no ad is loaded.
     */
    public void showRewardedAds() {
        if(rewardedAd.isReady()) {
            rewardedAd.showAd();
        }
    }


    /**
     * Returns true only when the SDK is enabled and its configuration places the user in the GDPR
     * consent geography; any other geography, or an SDK that is not enabled, gives false.
     */
    public boolean getUserIsGDPR() {
        if(m_applovinSdkObj != null && m_applovinSdkObj.isEnabled())
        {
            Log.v(TAG, "getUserIsGDPR CFType = " + m_applovinSdkObj.getConfiguration().getConsentFlowUserGeography());
            if(m_applovinSdkObj.getConfiguration().getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR)
            {
                return true;
            }
        }

        return  false;
    }

    /**
     * Shows AppLovin's consent form again for a user who already went through it. Nothing happens
     * if the SDK is not enabled.
     */
    public void showAppLovinConsentFlow() {
        if( m_applovinSdkObj != null && m_applovinSdkObj.isEnabled()) {
            m_applovinSdkObj.getCmpService().showCmpForExistingUser( mActivity , new AppLovinCmpService.OnCompletedListener()
                                                                                 {
                                                                                     @Override
                                                                                     public void onCompleted(final AppLovinCmpError error)
                                                                                     {
                                                                                         // The listener is notified only when the flow ends
                                                                                         // without an error; on error no onFlowCompleted
                                                                                         // event is sent.
                                                                                         if(error == null)
                                                                                         {
                                                                                             Log.d(TAG, "showAppLovinConsentFlow onFlowCompleted");
                                                                                             // Consent is read back from the privacy settings
                                                                                             // after the form closes, so the reported "true" or
                                                                                             // "false" is the user's latest choice.
                                                                                             boolean consentDialogState = AppLovinPrivacySettings.hasUserConsent( mContext );
                                                                                             if ( consentDialogState )
                                                                                             {
                                                                                                 mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "onFlowCompleted", "true");
                                                                                             } else
                                                                                             {
                                                                                                 mSDKInterfaceListener.sdkDelegateCallBack("adsModuleListner", "onFlowCompleted", "false");
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 });
        }
    }

    /**
     * Replaces the single receiver of all ad and consent events; the newest listener gets every
     * callback that fires after this call.
     */
    public void setInterFaceListener(XcyySDKInterface listener) {
        mSDKInterfaceListener = listener;
    }

}
