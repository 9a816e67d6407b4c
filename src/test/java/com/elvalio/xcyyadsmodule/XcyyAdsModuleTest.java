/*
 * Checks how XcyyAdsModule loads, shows and reloads its interstitial and rewarded ads, and what it
 * reports to Lua under adsModuleListner. Each event is flattened to a space-joined string without
 * quotes, so a test can compare whole event sequences. The test's AppLovinSdk decides whether ads
 * are available, whether a reward is skipped and which consent geography applies. The main looper
 * is idled after each call so that posted SDK callbacks have run before the events are read.
 */
package com.elvalio.xcyyadsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppTestCase;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class XcyyAdsModuleTest extends AppTestCase {
    private XcyyAdsModule ads;

    @Before
    public void joinedModule() {
        // Built with no ad unit ids and no SDK key; the test-mode case builds its own instance.
        ads = XcyyAdsModule.getInstance(activity, null, null, false);
    }

    private static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        // Each recorded call is the JSON parameter array handed to Lua, for example
        // ["Init","InitSdkSuccess"], which becomes "Init InitSdkSuccess".
        for (JSONArray call : calls("adsModuleListner")) {
            events.add(call.join(" ").replace("\"", ""));
        }
        return events;
    }

    private void init() {
        ads.initAdsModuleSDK();
        idle();
    }

    @Test
    public void initLoadsBothAds() throws Exception {
        assertFalse(ads.getInterstitialAdsStatus());
        assertFalse(ads.getRewardedAdsStatus());
        init();
        assertEquals(List.of("Init InitSdkSuccess", "Interstitial onAdLoaded", "RewardVideo onAdLoaded"), events());
        assertTrue(ads.getInterstitialAdsStatus());
        assertTrue(ads.getRewardedAdsStatus());

        // A second init reports success again as event 3.
        init();
        assertEquals("Init InitSdkSuccess", events().get(3));
    }

    @Test
    public void initInTestModeReportsSuccess() throws Exception {
        // Clearing sInstance makes getInstance build a new module, so the ids, key and test flag
        // given here take effect.
        setStatic(XcyyAdsModule.class, "sInstance", null);
        ads = XcyyAdsModule.getInstance(activity, new String[] {"inter", "reward"}, "key", true);
        ads.setInterFaceListener(activity);
        init();
        assertTrue(events().contains("Init InitSdkSuccess"));
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(log -> log.msg.contains("mediation debugger")));
    }

    @Test
    public void interstitialIsShownAndReloaded() throws Exception {
        init();
        ads.showInterstitialAds();
        idle();
        assertEquals(List.of("Interstitial onAdDisplayed", "Interstitial onAdHidden", "Interstitial onAdLoaded"),
                events().subList(3, 6));
        assertTrue(ads.getInterstitialAdsStatus());
    }

    @Test
    public void rewardedAdReportsWhetherTheUserWasRewarded() throws Exception {
        init();
        ads.showRewardedAds();
        idle();
        assertEquals(List.of("RewardVideo onAdDisplayed", "RewardVideo onRewardedVideoStarted",
                "RewardVideo onRewardedVideoCompleted", "RewardVideo onUserRewarded", "RewardVideo onAdHidden true",
                "RewardVideo onAdLoaded"), events().subList(3, 9));

        // With the reward skipped, the hide event carries false and onUserRewarded does not
        // repeat, so its count stays at 1 from the first show.
        AppLovinSdk.setRewardedVideoSkipped(true);
        ads.showRewardedAds();
        idle();
        assertTrue(events().contains("RewardVideo onAdHidden false"));
        assertEquals(1, events().stream().filter(e -> e.equals("RewardVideo onUserRewarded")).count());
    }

    @Test
    public void failedLoadIsRetriedAfterFifteenSeconds() throws Exception {
        AppLovinSdk.setAdsAvailable(false);
        init();
        assertEquals(List.of("Init InitSdkSuccess", "Interstitial onAdLoadFailed", "RewardVideo onAdLoadFailed"), events());
        assertFalse(ads.getInterstitialAdsStatus());

        AppLovinSdk.setAdsAvailable(true);
        // At 14 seconds nothing has been retried yet; the extra second reaches the 15 second
        // delay, and both ads then load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(3, events().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("Interstitial onAdLoaded", "RewardVideo onAdLoaded"), events().subList(3, 5));
    }

    @Test
    public void userIdGeographyAndConsentNeedTheSdk() throws Exception {
        AppLovinSdk.setConsentFlowUserGeography(ConsentFlowUserGeography.GDPR);
        // Before init there is no SDK object, so the user id, the consent flow and the GDPR check
        // have no effect and nothing is reported.
        ads.setUserId("player_1");
        ads.showAppLovinConsentFlow();
        idle();
        assertFalse(ads.getUserIsGDPR());
        assertTrue(events().isEmpty());

        init();
        // The id set before init was not kept; only a call made after init reaches the SDK.
        assertNull(ads.m_applovinSdkObj.getUserIdentifier());
        ads.setUserId("player_1");
        assertEquals("player_1", ads.m_applovinSdkObj.getUserIdentifier());
        assertTrue(ads.getUserIsGDPR());

        AppLovinPrivacySettings.setHasUserConsent(true, activity);
        ads.showAppLovinConsentFlow();
        idle();
        AppLovinPrivacySettings.setHasUserConsent(false, activity);
        ads.showAppLovinConsentFlow();
        idle();
        // Each consent flow reports the consent value held when it ran: first true, then false.
        assertEquals(List.of("onFlowCompleted true", "onFlowCompleted false"), events().subList(3, 5));
    }
}
