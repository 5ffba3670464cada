/*
 * Stand-in for Google's consent SDK (com.google.android.ump), which is not served here: consent is
 * not required, so the update succeeds, no form is shown and ads may be requested.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: () -> Unit,
        failure: (FormError) -> Unit,
    ) = success()

    fun canRequestAds() = true
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation()

    fun loadAndShowConsentFormIfRequired(activity: Activity, dismissed: (FormError?) -> Unit) = dismissed(null)
}
