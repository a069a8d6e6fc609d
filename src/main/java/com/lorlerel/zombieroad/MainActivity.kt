package com.lorlerel.zombieroad

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.window.OnBackInvokedCallback
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

/** Entry activity. All SDKs stay behind the Platform interface. */
class MainActivity : AndroidApplication(), Platform {
    private var updates: Updates? = null
    private var review: Review? = null
    // Opaque android.window callback; typed Any so the API 33 type isn't needed on older devices.
    private var backCallback: Any? = null
    private var bootView: View? = null
    private lateinit var game: ZombieRoad

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Debug flags come from the launch intent; debug builds only.
        Debug.flags = if (BuildConfig.DEBUG) intent.getStringExtra("dbg")?.split(',')?.map { it.trim() }?.toSet() ?: emptySet() else emptySet()
        val cfg = AndroidApplicationConfiguration().apply {
            useGL30 = true
            useImmersiveMode = true
            numSamples = 2
            useAccelerometer = false
            useCompass = false
            depth = 24
        }
        game = ZombieRoad(this)
        initialize(game, cfg)
        showBootPoster()   // instant UI branding over GLSurfaceView black
        // The poster must be added after initialize(), which sets the content view; addContentView
        // then layers it above the GL surface.
        updates = Updates(this).also { it.check() }
        review = Review(this)
        if (Build.VERSION.SDK_INT >= 33) {
            val cb = OnBackInvokedCallback {
                // The dispatcher calls back on the UI thread, so game.backPressed() is posted to
                // the GL thread; if the game does not consume back, the task goes to the
                // background instead of finishing the activity.
                Gdx.app?.postRunnable { if (!game.backPressed()) moveTaskToBack(true) }
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            backCallback = cb
        }
    }

    override fun onResume() { super.onResume(); Reminders.cancel(this); updates?.onResume() }
    override fun onPause() {
        super.onPause()
        // Leaving schedules a reminder. Suppressed in automation so test passes never schedule alarms.
        if (!Debug.on("auto") && !Debug.on("bot")) {
            Reminders.schedule(this)
        }
    }

    override fun onDestroy() {
        // The safe cast lets backCallback stay typed Any; it is only non-null when registered on
        // API 33+, so older devices skip this entirely.
        if (Build.VERSION.SDK_INT >= 33) (backCallback as? OnBackInvokedCallback)?.let {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
        }
        updates?.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Updates.REQUEST_CODE) updates?.onFlowResult(resultCode)  // route update-flow result
    }

    /** Paint the loading poster over the backend's black window until the game's loading screen shows. */
    private fun showBootPoster() {
        val bmp = runCatching {
            assets.open("ui/loading.jpg").use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return
        bootView = ImageView(this).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF1A110A.toInt())
            addContentView(this, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun loadingShown() { runOnUiThread {
        bootView?.also { v ->
            bootView = null
            // Waits 120 ms, then fades over 180 ms, so the poster is fully gone about 300 ms after
            // the call; the view is removed only once the fade ends.
            v.animate().alpha(0f).setStartDelay(120).setDuration(180).withEndAction {
                (v.parent as? ViewGroup)?.removeView(v)
            }.start()
        }
    } }

    // SDKs init here on the UI thread. Automation runs skip analytics and ads init
    // (same principle as the reminder suppression above).
    override fun initServices() { runOnUiThread {
        if (Debug.on("auto") || Debug.on("bot")) {
            Ads.muted = true   // automation runs keep ads muted
            return@runOnUiThread
        }
        Analytics.init(this)
        Ads.init(this)
    } }

    override fun rewardedReady(): Boolean = Ads.rewardedReady
    override fun showRewarded(placement: String, onReward: () -> Unit): Boolean =
        Ads.showRewarded(this, placement) { Gdx.app?.postRunnable { onReward() } }
    override fun afterRunAd() { Ads.afterRun(this) }
    override fun reviewPreload() { review?.preload() }
    override fun reviewMaybeAsk(): Boolean = review?.maybeAsk() ?: false
    override fun installUpdateIfReady() { runOnUiThread { updates?.installIfReady() } }

    override fun privacyRequired(): Boolean = Ads.privacyRequired
    override fun privacyOptions() { Ads.privacyOptions(this) }

    // Notification permission is only requested on API 33+.
    override fun notificationsGranted(): Boolean = Reminders.allowed(this)
    /**
     * Below API 33 nothing is requested, since POST_NOTIFICATIONS does not exist as a runtime
     * permission there.
     */
    override fun requestNotifications() { if (Build.VERSION.SDK_INT >= 33 && !Reminders.allowed(this)) runOnUiThread { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7) } }
}
