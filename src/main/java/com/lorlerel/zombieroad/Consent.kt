/*
 * Turns consent state into the four Firebase consent flags. apply grants everything when the
 * consent SDK reports consent as not required. Otherwise it reads the IAB TCF purpose and vendor
 * strings from default shared preferences and combines the Google vendor bit with purpose bits.
 * set then sends all four results in a single setConsent call.
 */
package com.lorlerel.zombieroad

import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Ham IABTCF dizgelerinden Firebase onay durumlarını belirler.
 * Analitik ve reklam depolama için gereken: vendor 755 + purpose 1
 */
object Consent {
    /**
     * This is the position in IABTCF_VendorConsents that bit checks.
     */
    private const val GOOGLE_VENDOR_ID = 755

    fun apply(context: Context, ci: ConsentInformation) {
        // This returns before reading preferences, so any stale TCF strings are ignored.
        if (ci.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            // onay gerekmiyor: hepsi açık
            set(context, analytics = true, adStorage = true, adUserData = true, adPersonalization = true); return
        }
        // The strings are read from the "<package>_preferences" file in private mode.
        val prefs = context.applicationContext
            .getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        // If a key is missing, the value is null, bit returns false, and the flags that depend on
        // it are denied.
        val purposes = prefs.getString("IABTCF_PurposeConsents", null)
        val vendors = prefs.getString("IABTCF_VendorConsents", null)
        // bit needs the string to be at least 755 characters long; a shorter vendor string counts
        // as no consent, which denies all four flags.
        val google = bit(vendors, GOOGLE_VENDOR_ID)
        // 1 saklama · 3 kişisel profil · 4 kişisel reklam · 7 ölçüm
        val p1 = bit(purposes, 1); val p3 = bit(purposes, 3)
        // For example, with the Google bit set and purposes "1000000", analytics and adStorage are
        // granted, while adUserData (needs 7) and adPersonalization (needs 3 and 4) are denied.
        val p4 = bit(purposes, 4); val p7 = bit(purposes, 7)

        set(context,
            analytics = google && p1,
            adStorage = google && p1,
            adUserData = google && p1 && p7,
            adPersonalization = google && p3 && p4)
    }

    /** i. karakter (1'den başlayarak) '1' ise onay verilmiş */
    private fun bit(s: String?, i: Int) = s != null && s.length >= i && s[i - 1] == '1'

    private fun set(
        context: Context,
        analytics: Boolean,
        adStorage: Boolean,
        adUserData: Boolean,
        adPersonalization: Boolean,
    ) {
        // This is a local helper that maps each Boolean to GRANTED or DENIED.
        fun statusOf(granted: Boolean) =
            if (granted) FirebaseAnalytics.ConsentStatus.GRANTED
            else FirebaseAnalytics.ConsentStatus.DENIED

        // All four consent types are sent together in one map, so every call sets each of them
        // explicitly.
        FirebaseAnalytics.getInstance(context.applicationContext).setConsent(mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to statusOf(analytics),
            FirebaseAnalytics.ConsentType.AD_STORAGE to statusOf(adStorage),
            FirebaseAnalytics.ConsentType.AD_USER_DATA to statusOf(adUserData),
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to statusOf(adPersonalization),
        ))
    }
}
