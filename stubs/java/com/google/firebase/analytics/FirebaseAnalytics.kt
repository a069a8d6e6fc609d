// Stand-in for Firebase Analytics (an analytics service, not rebuilt): keeps what it is given
// (events, user properties, collection switch, consent) and logs each event.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Keeps every logged event in memory and writes it to the log even while collection is off;
 * Firebase drops events while collection is disabled.
 */
class FirebaseAnalytics private constructor() {
    object Event {
        const val SCREEN_VIEW = "screen_view"
        const val LEVEL_START = "level_start"
        const val LEVEL_END = "level_end"
        const val EARN_VIRTUAL_CURRENCY = "earn_virtual_currency"
        const val SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency"
    }
    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
        const val LEVEL_NAME = "level_name"
        const val LEVEL = "level"
        const val SUCCESS = "success"
        const val VIRTUAL_CURRENCY_NAME = "virtual_currency_name"
        const val VALUE = "value"
        const val ITEM_NAME = "item_name"
    }
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    val events = ArrayList<Pair<String, Bundle>>()
    val userProperties = HashMap<String, String?>()
    val consent = HashMap<ConsentType, ConsentStatus>()
    /**
     * Starts false here, whereas Firebase collects by default.
     */
    var collectionEnabled = false; private set

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to (params ?: Bundle()))
        Log.i("FA", "$name $params")
    }
    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
    fun setAnalyticsCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }
    fun setConsent(settings: Map<ConsentType, ConsentStatus>) { consent.putAll(settings) }

    companion object {
        private val instance = FirebaseAnalytics()
        @JvmStatic fun getInstance(context: Context) = instance
    }
}
