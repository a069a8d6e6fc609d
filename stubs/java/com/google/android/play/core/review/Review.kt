// Stand-in for Play In-App Review (a Play Store service, not rebuilt): the request and the launch
// succeed; launches are counted.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    /** How many review flows were launched in this process. */
    var launched = 0; private set

    fun requestReviewFlow(): Task<ReviewInfo> = Task.forResult(ReviewInfo())
    /**
     * Shows nothing; counts launches in a stub-only field.
     */
    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void?> { launched++; return Task.forResult(null) }
}

object ReviewManagerFactory {
    @JvmStatic val manager = ReviewManager()
    @JvmStatic fun create(context: Context) = manager
}
