/*
 * Wraps Firebase Analytics for game events. init gets the instance once and sets two user
 * properties from Save. Every event method builds a Bundle through log, which returns when no
 * instance is held and swallows logging exceptions. Events sent before init or after mute are
 * dropped.
 */
package com.lorlerel.zombieroad

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics wrapper for game milestones.
 *
 * If Firebase can't initialize, [fa] stays null and every call no-ops — the game never
 * depends on analytics.
 */
object Analytics {
    /**
     * Null before init, after a failed init and after mute.
     */
    private var fa: FirebaseAnalytics? = null

    fun init(ctx: Context) {
        if (fa != null) return
        // Any exception here, including an index outside Weapon.entries for Save.equipped, leaves
        // fa null and analytics off.
        fa = runCatching {
            FirebaseAnalytics.getInstance(ctx.applicationContext).also {
                it.setAnalyticsCollectionEnabled(true)
                it.setUserProperty("level_bucket", bucket(Save.level))
                it.setUserProperty("start_weapon", Weapon.entries[Save.equipped].name.lowercase())
            }
        }.getOrNull()
    }

    /** Stops all further analytics logging. */
    fun mute() { fa = null }

    /**
     * Inline so each caller's lambda fills a fresh Bundle; an exception from logEvent is
     * discarded.
     */
    private inline fun log(name: String, build: Bundle.() -> Unit = {}) {
        val a = fa ?: return
        runCatching { a.logEvent(name, Bundle().apply(build)) }
    }

    /**
     * Example: level 12 gives "10_19" and level 40 or higher gives "40_plus"; zero or negative
     * values fall into "1_4".
     */
    private fun bucket(v: Int) = when {
        v < 5 -> "1_4"
        v < 10 -> "5_9"
        v < 20 -> "10_19"
        v < 40 -> "20_39"
        else -> "40_plus"
    }

    /** Interactive screen/flow entered. */
    fun screen(name: String) = log(FirebaseAnalytics.Event.SCREEN_VIEW) {
        // The same name is also used as the screen class.
        putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
        putString(FirebaseAnalytics.Param.SCREEN_CLASS, name)
    }

    /** Player starts a level. */
    fun levelStart(level: Int, weapon: String, squad: Int) =
        log(FirebaseAnalytics.Event.LEVEL_START) {
            // Example: level 7 is logged as "level_7" and as the number 7.
            putString(FirebaseAnalytics.Param.LEVEL_NAME, "level_$level")
            putLong(FirebaseAnalytics.Param.LEVEL, level.toLong())
            putString("start_weapon", weapon)
            putLong("squad", squad.toLong())
        }

    /** Terminal gameplay result. */
    fun levelEnd(level: Int, win: Boolean, kills: Int, squad: Int, coins: Int, seconds: Int, revived: Boolean) {
        log(FirebaseAnalytics.Event.LEVEL_END) {
            putString(FirebaseAnalytics.Param.LEVEL_NAME, "level_$level")
            putLong(FirebaseAnalytics.Param.LEVEL, level.toLong())
            // Success is a "yes"/"no" string rather than a number.
            putString(FirebaseAnalytics.Param.SUCCESS, if (win) "yes" else "no")
            putLong("kills", kills.toLong())
            putLong("squad", squad.toLong())
            putLong("coins", coins.toLong())
            putLong("seconds", seconds.toLong())
            putString("revived", if (revived) "yes" else "no")
        }
        // A win moves the bucket to the next level, e.g. winning level 9 sets bucket(10) =
        // "10_19".
        if (win) fa?.setUserProperty("level_bucket", bucket(level + 1))
    }

    fun revive(level: Int) = log("revive") { putLong("level", level.toLong()) }
    fun upgrade(key: String, level: Int) = log("upgrade_bought") { putString("upgrade", key); putLong("level", level.toLong()) }
    fun weaponUnlock(weapon: String) = log("weapon_unlock") { putString("weapon", weapon) }
    fun weaponUpgrade(weapon: String, level: Int) = log("weapon_upgrade") { putString("weapon", weapon); putLong("level", level.toLong()) }
    /**
     * Unlike init, which stores the lowercased enum name, this stores the weapon string exactly as
     * passed.
     */
    fun equip(weapon: String) { log("weapon_equip") { putString("weapon", weapon) }; fa?.setUserProperty("start_weapon", weapon) }
    fun missionClaim(stat: String) = log("mission_claim") { putString("mission", stat) }
    /**
     * Id and tier are joined, e.g. "kills" with tier 2 becomes "kills_2".
     */
    fun achievement(id: String, tier: Int) = log("unlock_achievement") { putString("achievement_id", "${id}_$tier") }

    // --- Economy ---
    fun shop(item: String) = log("shop_item") {
        putString("shop_item", item)
    }

    fun earn(currency: String, value: Int, source: String) = log(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY) {
        putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency)
        // Int amounts are widened to Long for the Bundle, as in spend below.
        putLong(FirebaseAnalytics.Param.VALUE, value.toLong())
        putString("earn_source", source)
    }
    fun spend(currency: String, value: Int, item: String) = log(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY) {
        putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency)
        putLong(FirebaseAnalytics.Param.VALUE, value.toLong())
        putString(FirebaseAnalytics.Param.ITEM_NAME, item)
    }

    /** Ad impression by format ("interstitial"/"rewarded") and placement. */
    fun adShown(format: String, placement: String) = log("ad_shown") {
        // Ads passes "interstitial" with "level_end", or "rewarded" with the caller's placement.
        putString("ad_format", format)
        putString("ad_placement", placement)
    }

    fun updateOffered(type: String) = log("app_update_offered") {
        putString("update_type", type)
    }

    /** Forwards the in-app review flow outcome. */
    fun reviewFlow(outcome: String) = log("app_review_flow") {
        putString("review_outcome", outcome)
    }

    // --- Settings ---
    fun settingsChange(key: String, value: String) = log("settings_change") {
        // Key and value are both logged as strings.
        putString("setting_key", key)
        putString("setting_value", value)
    }
}
