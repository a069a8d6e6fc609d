/*
 * Gathers ad consent through the User Messaging Platform, then initializes Mobile Ads once and
 * keeps at most one interstitial and one rewarded ad preloaded. init fetches consent info and
 * calls start on each path that finds ads allowed, and the started flag lets only the first call
 * initialize. Each show takes the cached ad, clears its slot and reloads when the ad is dismissed
 * or fails to show. Interstitials are paced by a per-run counter, a free-run threshold and a time
 * gap, and setting muted stops every entry point.
 */
package com.lorlerel.zombieroad

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Ads, isolated from gameplay: consent (UMP) is gathered first; ads only initialize
 * when consent allows.
 * Test ad unit IDs are used automatically for debug builds.
 */
object Ads {
    /**
     * BuildConfig.DEBUG picks one of two fixed unit IDs per format at class load; the same switch
     * picks REWARDED_ID below.
     */
    private val INTERSTITIAL_ID =
        if (BuildConfig.DEBUG) "ca-app-pub-3940256099942544/1033173712"
        else "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private val REWARDED_ID =
        if (BuildConfig.DEBUG) "ca-app-pub-3940256099942544/5224354917"
        else "YOUR_REWARDED_AD_UNIT_ID"

    /**
     * afterRun compares this against Save.runs, so no interstitial is eligible while Save.runs is
     * below 3.
     */
    private const val FREE_RUNS = 3
    private const val GAP_MS = 90_000L   // ≤ one interstitial per 90 s
    private const val EVERY = 2          // interstitial only every 2nd run

    /**
     * Non-null means init has already run; it also feeds privacyOptions and privacyRequired.
     */
    private var consent: ConsentInformation? = null
    private var started = false
    @Volatile private var interstitial: InterstitialAd? = null
    @Volatile private var rewarded: RewardedAd? = null
    /**
     * Set while a load request is pending and cleared in both load callbacks, so each slot has at
     * most one request in flight.
     */
    private var loadingI = false
    private var loadingR = false
    /**
     * Shared by both formats: showing a rewarded ad also restarts the 90 s interstitial gap.
     */
    private var lastShown = 0L
    /**
     * Reset only when an interstitial is actually shown, so runs that were eligible but had no ad
     * loaded keep counting.
     */
    private var sinceAd = 0
    @Volatile var muted = false   // true = no ads shown this session

    val rewardedReady get() = !muted && rewarded != null
    val privacyRequired get() = consent?.privacyOptionsRequirementStatus ==
        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /** Gather consent, then initialize ads. Safe to call once from the activity. */
    fun init(activity: Activity) {
        if (muted) return
        if (consent != null) return
        val ci = UserMessagingPlatform.getConsentInformation(activity).also { consent = it }
        val params = ConsentRequestParameters.Builder().build()
        // The success path shows the form only if UMP requires one; both callbacks re-apply
        // consent and may start ads.
        ci.requestConsentInfoUpdate(activity, params,
            { UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                Consent.apply(activity, ci)
                if (ci.canRequestAds()) start(activity)
            } },
            { Consent.apply(activity, ci)        // consent info update failed
              if (ci.canRequestAds()) start(activity) })
        // Runs at once with the cached consent status, before either callback fires; start's
        // started flag absorbs the repeated calls.
        Consent.apply(activity, ci)
        if (ci.canRequestAds()) start(activity)  // already consented from a prior session
    }

    /** Settings hook: re-open the consent/privacy-options form (GDPR). */
    fun privacyOptions(activity: Activity) {
        // Does nothing until init has created the consent object.
        val ci = consent ?: return
        activity.runOnUiThread {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) {
                Consent.apply(activity, ci)
                if (ci.canRequestAds()) start(activity)
            }
        }
    }

    private fun start(activity: Activity) {
        if (started || muted) return
        started = true
        val app = activity.applicationContext
        // Both loads start only after initialization completes and use the application context
        // captured here.
        MobileAds.initialize(activity) { loadInterstitial(app); loadRewarded(app) }
    }

    private fun loadInterstitial(c: Context) {
        // Returns early when a load is pending or an ad is already cached.
        if (loadingI || interstitial != null) return
        loadingI = true
        InterstitialAd.load(c, INTERSTITIAL_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { loadingI = false; interstitial = ad }
                override fun onAdFailedToLoad(err: LoadAdError) { loadingI = false; Log.w("Ads", err.toString()) }
            })
    }

    private fun loadRewarded(c: Context) {
        if (loadingR || rewarded != null) return
        loadingR = true
        RewardedAd.load(c, REWARDED_ID, AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) { loadingR = false; rewarded = ad }
                override fun onAdFailedToLoad(err: LoadAdError) { loadingR = false; Log.w("Ads", err.toString()) }
            })
    }

    /** After a run: show an interstitial at most every GAP_MS and every EVERY runs, after FREE_RUNS. */
    fun afterRun(activity: Activity) {
        if (muted) return
        // Counted before the eligibility test. Example: with Save.runs = 3, sinceAd going from 1
        // to 2 and 100 s since lastShown, the run is eligible.
        sinceAd++
        val eligible = Save.runs >= FREE_RUNS && sinceAd >= EVERY &&
            System.currentTimeMillis() - lastShown >= GAP_MS
        if (!eligible) return
        val ad = interstitial
        if (ad == null) {
            // Counters stay untouched when no ad is cached, so the next run is still eligible once
            // the load succeeds.
            if (started) activity.runOnUiThread { loadInterstitial(activity.applicationContext) }
            return
        }
        // The slot is cleared before showing so a second call cannot show the same ad; a
        // replacement loads from the content callbacks.
        interstitial = null
        sinceAd = 0
        lastShown = System.currentTimeMillis()
        val app = activity.applicationContext
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() { loadInterstitial(app) }
                override fun onAdFailedToShowFullScreenContent(err: AdError) { loadInterstitial(app) }
            }
            Analytics.adShown("interstitial", "level_end")
            ad.show(activity)
        }
    }

    /** Show a rewarded ad; [onReward] fires only after genuine completion. Returns false if not ready. */
    fun showRewarded(activity: Activity, placement: String, onReward: () -> Unit): Boolean {
        // A false result means no ad was shown, so the caller should not grant the reward.
        if (muted) return false
        val ad = rewarded
        if (ad == null) {
            if (started) activity.runOnUiThread { loadRewarded(activity.applicationContext) }
            return false
        }
        rewarded = null
        lastShown = System.currentTimeMillis()
        val app = activity.applicationContext
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() { loadRewarded(app) }
                override fun onAdFailedToShowFullScreenContent(err: AdError) { loadRewarded(app) }
            }
            // The analytics event and onReward both run only in the earned-reward listener, so
            // rewarded impressions are logged only when a reward is earned.
            ad.show(activity) { Analytics.adShown("rewarded", placement); onReward() }
        }
        return true
    }
}
