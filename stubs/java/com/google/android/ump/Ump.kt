// Stand-in for Google's User Messaging Platform (a consent service, not rebuilt): the update
// succeeds, the forms close at once, and consent status and privacy-options requirement are plain
// values, not required by default, that a test's own call may set on [UserMessagingPlatform.info].
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder { fun build() = ConsentRequestParameters() }
}

class ConsentInformation internal constructor() {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }
    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    var consentStatus = ConsentStatus.NOT_REQUIRED
    var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds() = consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED

    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters,
                                 success: OnConsentInfoUpdateSuccessListener,
                                 failure: OnConsentInfoUpdateFailureListener) {
        // Leaves consentStatus as set; Google's update fetches it remotely.
        success.onConsentInfoUpdateSuccess()
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

    /** The one consent state of this process. */
    @JvmStatic val info = ConsentInformation()

    @JvmStatic fun getConsentInformation(context: Context) = info

    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        // Leaves consentStatus unchanged; Google's form sets it from the user's choice.
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
