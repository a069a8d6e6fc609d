package com.lorlerel.zombieroad

import android.app.Activity
import com.badlogic.gdx.Gdx
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * In-app review, due after the first win until [Save.reviewAsked] is set.
 *
 * Play review calls are made on the Activity's UI thread; the asked flag is saved back on the
 * game thread via `Gdx.app.postRunnable`.
 */
class Review(private val activity: Activity) {

    private var manager: ReviewManager? = null
    private var info: ReviewInfo? = null
    private var launched = false

    fun isDue(): Boolean = !Save.reviewAsked && Save.stat[Stat.WINS.ordinal] >= 1L

    /** Request the ReviewInfo ahead of time so a later maybeAsk() can launch right away. */
    fun preload() {
        if (!isDue() || info != null) return
        activity.runOnUiThread {
            try {
                val mgr = manager ?: ReviewManagerFactory.create(activity).also { manager = it }
                mgr.requestReviewFlow().addOnSuccessListener { info = it }
            } catch (t: Throwable) { /* Play missing etc. -> stays unasked; never block gameplay */ }
        }
    }

    /** Show the Play review dialog if preloaded. Marks asked once the flow completes (Play may
     *  still "show" or skip — either way we shouldn't spam). */
    fun maybeAsk(): Boolean {
        // No manager means preload never ran or failed, so there is nothing to launch yet.
        val mgr = manager ?: return false
        val ri = info ?: return false
        if (launched || Save.reviewAsked) return false
        // Set before posting so a second call in the same frame cannot launch a second flow.
        launched = true
        activity.runOnUiThread {
            try {
                mgr.launchReviewFlow(activity, ri)
                    .addOnCompleteListener {
                    // Clearing the info forces a fresh request, since a ReviewInfo is used for one
                    // launch.
                    info = null
                    Analytics.reviewFlow("shown")

                    // Save is written on the game thread, not inside the Play listener on the UI
                    // thread.
                    Gdx.app.postRunnable {
                        Save.reviewAsked = true
                        Save.flush()
                    }
                }
            } catch (t: Throwable) {
                // A throw before launch clears the guard so a later call may try again.
                launched = false
            }
        }
        // True means a launch was queued, not that the dialog appeared.
        return true
    }
}
