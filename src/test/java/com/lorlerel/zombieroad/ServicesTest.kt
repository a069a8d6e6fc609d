/*
 * Each test builds MainActivity under Robolectric, calls its service methods, and reads what the
 * stubbed SDKs recorded: events and consent on the FirebaseAnalytics instance,
 * InterstitialAd.shown, review launches, and update flows and completions. The SDK stubs, Ads and
 * Analytics hold process-wide state, so reset() clears them before and after every test. Callbacks
 * that MainActivity posts to the game thread run only when runPosted drains its runnables queue.
 * The tests therefore check both that a result exists and that it waits for the game thread.
 */
package com.lorlerel.zombieroad

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

/** Jobs 12–15 (ads, analytics and consent, review, update) through MainActivity's Platform methods. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Looked up on each use rather than cached.
     */
    private val fa get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    /**
     * One manager for the whole process, so reset() must clear its info and flows.
     */
    private val upd = AppUpdateManagerFactory.manager

    /** The activity as the game sees it; it is Gdx.app, so Save reads its preferences. */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Save.load() }

    /** Runs what was posted to the game thread (the GL thread does this each frame). */
    private fun MainActivity.runPosted() =
        synchronized(runnables) { runnables.toList().also { runnables.clear() } }.forEach { it.run() }

    /** A new app session for a service object: its state as a new process starts it. */
    private fun fresh(o: Any) = o.javaClass.declaredFields.filter { !Modifier.isFinal(it.modifiers) }.forEach {
        // Kotlin object properties live in static fields, hence the null receiver. INSTANCE and
        // vals are final and are skipped.
        it.isAccessible = true
        it.set(null, when (it.type) { Boolean::class.java -> false; Int::class.java -> 0; Long::class.java -> 0L; else -> null })
    }

    /**
     * Runs after each test as well, so stub state does not leak into other test classes in the
     * same process.
     */
    @Before @After fun reset() {
        fresh(Ads); fresh(Analytics)
        UserMessagingPlatform.info.consentStatus = ConsentStatus.NOT_REQUIRED
        UserMessagingPlatform.info.privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED
        fa.run {
            events.clear(); userProperties.clear(); consent.clear()
        }
        upd.info = AppUpdateInfo(); upd.flows.clear()
    }

    @Test fun adsWaitForConsentThenRewardedPaysOnGameThread() {
        val a = start()
        UserMessagingPlatform.info.consentStatus = ConsentStatus.REQUIRED
        a.initServices()
        assertFalse(a.rewardedReady())
        // The reward lambda throws if it is ever called, so paying without consent would fail the
        // test.
        assertFalse(a.showRewarded("coins") { throw AssertionError("paid without consent") })
        UserMessagingPlatform.info.consentStatus = ConsentStatus.OBTAINED
        a.privacyOptions()   // the form closes with consent given: ads start
        assertTrue(a.rewardedReady())
        var paid = 0
        assertTrue(a.showRewarded("coins") { paid++ })
        // showRewarded has returned true, but the payout runs only when the game thread drains the
        // queue.
        assertEquals(0, paid)   // the reward waits for the game thread
        a.runPosted()
        assertEquals(1, paid)
        assertTrue(a.rewardedReady())   // the next one loads after dismissal
        // single() also requires that exactly one ad_shown event was logged.
        assertEquals("coins", fa.events.single { it.first == "ad_shown" }.second.getString("ad_placement"))
    }

    @Test fun interstitialAfterFreeRunsThenEverySecondRunAndGap() {
        val a = start()
        a.initServices()
        // Sets Save.runs for each call and returns how many interstitials that call showed.
        fun after(vararg runs: Int) = runs.map { Save.runs = it; val s = InterstitialAd.shown; a.afterRunAd(); InterstitialAd.shown - s }
        assertEquals(listOf(0, 0, 1), after(1, 2, 3))
        // Clears Ads' state as a new process would.
        fresh(Ads); a.initServices()   // a later session: runs past FREE_RUNS, no ad shown yet
        // Run 8 shows nothing and run 9 shows an ad. Run 10 is off the every-second-run beat, and
        // run 11 falls within 90 s of the ad at run 9.
        assertEquals(listOf(0, 1, 0, 0), after(8, 9, 10, 11))   // every 2nd run, then the 90 s gap holds
    }

    @Test fun consentMapsIabtcfStringsToFourTypes() {
        val a = start()
        a.initServices()
        val prefs = a.getSharedPreferences("${a.packageName}_preferences", 0)
        // Only position 755 is marked as consented. The last case uses 754 ones, so position 755
        // is absent there.
        val v755 = "0".repeat(754) + "1"
        // analytics storage, ad storage, ad user data, ad personalization
        fun map(status: Int, purposes: String?, vendors: String?): List<Any?> {
            UserMessagingPlatform.info.consentStatus = status
            prefs.edit().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors).commit()
            // The stub form closes at once, and the mapping then reads the status and strings just
            // set.
            a.privacyOptions()
            // Reads the four types in enum order, matching the comment above the helper.
            return FirebaseAnalytics.ConsentType.entries.map { fa.consent[it] }
        }
        // Without a consent requirement, everything is granted even with no strings stored.
        assertEquals(listOf(GRANTED, GRANTED, GRANTED, GRANTED), map(ConsentStatus.NOT_REQUIRED, null, null))
        assertEquals(listOf(GRANTED, GRANTED, GRANTED, DENIED), map(ConsentStatus.OBTAINED, "1000001", v755))
        assertEquals(listOf(GRANTED, GRANTED, DENIED, DENIED), map(ConsentStatus.OBTAINED, "1000000", v755))
        assertEquals(listOf(DENIED, DENIED, DENIED, GRANTED), map(ConsentStatus.OBTAINED, "0011001", v755))
        // REQUIRED denies all four even though every purpose is set.
        assertEquals(listOf(DENIED, DENIED, DENIED, DENIED), map(ConsentStatus.REQUIRED, "1111111", "1".repeat(754)))
        assertFalse(a.privacyRequired())
        UserMessagingPlatform.info.privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED
        assertTrue(a.privacyRequired())
    }

    @Test fun levelEndLoggedAndAWinMovesLevelBucket() {
        val a = start()
        Save.level = 4
        a.initServices()
        // The bucket is set from Save.level when services start, so the level is set first.
        assertEquals("1_4", fa.userProperties["level_bucket"])
        Analytics.levelEnd(4, false, 10, 3, 50, 60, false)
        // A loss keeps the bucket, and a win at level 4 moves it to 5_9.
        assertEquals("1_4", fa.userProperties["level_bucket"])
        Analytics.levelEnd(4, true, 30, 5, 120, 75, true)
        assertEquals("5_9", fa.userProperties["level_bucket"])
        val e = fa.events.filter { it.first == FirebaseAnalytics.Event.LEVEL_END }.map { it.second }
        assertEquals(listOf("no", "yes"), e.map { it.getString(FirebaseAnalytics.Param.SUCCESS) })
        // Checks the second, won call: 30 kills, 120 coins, revived true sent as "yes", with
        // numbers as Longs.
        assertEquals(listOf("level_4", 4L, 30L, 120L, "yes"), listOf("level_name", "level", "kills", "coins", "revived").map { e[1].get(it) })
    }

    @Test fun reviewPreloadsAfterFirstWinAndAsksOnce() {
        val a = start()
        // A baseline, since the review manager is process-wide and never reset.
        val launched = ReviewManagerFactory.manager.launched
        a.reviewPreload()
        assertFalse(a.reviewMaybeAsk())   // no win yet: nothing preloaded
        Save.stat[Stat.WINS.ordinal] = 1
        a.reviewPreload()
        assertTrue(a.reviewMaybeAsk())
        assertFalse(Save.reviewAsked)   // saved on the game thread
        a.runPosted()
        // Clearing the flag and reloading proves it was written to the saved preferences, not only
        // set in memory.
        Save.reviewAsked = false; Save.load()
        assertTrue(Save.reviewAsked)
        a.reviewPreload()
        assertFalse(a.reviewMaybeAsk())
        // Exactly one review flow was launched across all three asks.
        assertEquals(launched + 1, ReviewManagerFactory.manager.launched)
    }

    @Test fun highPriorityUpdateRunsImmediateFlowAndDownloadedOneInstalls() {
        // Priority 4 with both types allowed makes the check at create start only an IMMEDIATE
        // flow.
        upd.info = AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, priority = 4,
            allowed = setOf(AppUpdateType.FLEXIBLE, AppUpdateType.IMMEDIATE))
        val a = start()   // MainActivity checks on create
        assertEquals(listOf(AppUpdateType.IMMEDIATE), upd.flows)
        val done = upd.completed
        a.installUpdateIfReady()
        assertEquals(done, upd.completed)   // nothing downloaded yet
        upd.setInstallStatus(InstallStatus.DOWNLOADED)
        // A second call after the first has installed completes nothing more.
        a.installUpdateIfReady(); a.installUpdateIfReady()
        assertEquals(done + 1, upd.completed)
    }
}
