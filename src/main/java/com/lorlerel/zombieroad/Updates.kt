/*
 * Wraps the Play in-app update API for one Activity. check() fetches update info and launches an
 * immediate or flexible flow. onResume() relaunches an interrupted or required immediate flow.
 * installIfReady() completes a flexible download once it has been marked as downloaded. Calls that
 * need the manager are skipped when creating it threw and left it null. The flags broken,
 * flowActive and immediateRequired are shared between the query callbacks and onFlowResult, and
 * that method must receive the result of the REQUEST_CODE flow or flowActive stays true and
 * onResume never relaunches. destroy() undoes the listener registration made in init.
 */
package com.lorlerel.zombieroad

import android.app.Activity
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class Updates(private val activity: Activity) {

    companion object {
        private const val TAG = "ZRUpdate"
        /**
         * Passed to startUpdateFlowForResult; the result that comes back under this code is what
         * onFlowResult expects to receive.
         */
        const val REQUEST_CODE = 5711
    }

    /**
     * If the factory throws, manager stays null, and query, start, completeUpdate and the listener
     * calls all turn into no-ops.
     */
    private val manager: AppUpdateManager? = try { AppUpdateManagerFactory.create(activity) } catch (_: Throwable) { null }

    // İndirme bitti, kurulum installIfReady() ile tamamlanır
    @Volatile var downloaded = false; private set
    /**
     * Only records that a flexible download finished; installing waits for installIfReady, so the
     * moment the app restarts is chosen by the caller.
     */
    private val listener = InstallStateUpdatedListener { st ->
        if (st.installStatus() == InstallStatus.DOWNLOADED) downloaded = true
    }

    /**
     * Set by a launch exception or a non-OK, non-cancel flow result; only onResume reads it, so an
     * explicit check() can still launch a flow.
     */
    private var broken = false            // akış başarısız olduysa tekrar zorlama
    /**
     * Raised in start before launching and cleared by onFlowResult or a launch exception; while
     * true, onResume will not launch a second flow on top.
     */
    private var flowActive = false        // bir akış ekranı açıkken yeniden başlatma
    /**
     * Recorded by check() from the chosen type so onResume can keep forcing an immediate update
     * after the user leaves the flow.
     */
    private var immediateRequired = false // zorunlu güncelleme açık mı

    init {
        // A failed registration is ignored; downloaded can then still become true from
        // installStatus in check or onResume.
        try { manager?.registerListener(listener) } catch (_: Throwable) {}
    }

    fun check() = query { info ->
        if (info.installStatus() == InstallStatus.DOWNLOADED) { downloaded = true; return@query }
        // Only a plain available update is offered here; an interrupted developer-triggered update
        // is left to onResume.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return@query

        // Öncelik yüksekse ve izin varsa zorunlu, değilse esnek güncelleme.
        val type = when {
            // Priority 4 or higher prefers immediate. Example: priority 5 with only FLEXIBLE
            // allowed falls through to the flexible branch, and priority 2 with only IMMEDIATE
            // allowed reaches the third branch.
            info.updatePriority() >= 4 && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
            else -> return@query
        }
        // Must be set before start so a relaunch from onResume sees the forced mode even if the
        // first flow is dismissed.
        immediateRequired = type == AppUpdateType.IMMEDIATE
        Analytics.updateOffered(if (immediateRequired) "immediate" else "flexible")
        start(info, type)
    }

    // Dönüşte: yarım güncelleme varsa akışa geri sok
    fun onResume() = query { info ->
        if (info.installStatus() == InstallStatus.DOWNLOADED) { downloaded = true; return@query }
        // The DOWNLOADED check runs before this guard, so a finished download is noticed even
        // while a flow is open or after a failure.
        if (broken || flowActive) return@query
        // An immediate update that was started but interrupted reports this availability and is
        // resumed as immediate.
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            start(info, AppUpdateType.IMMEDIATE)
        } else if (immediateRequired && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            start(info, AppUpdateType.IMMEDIATE)   // zorunlu mod açıksa devam dayatması
        }
    }

    // İndirilen güncellemeyi tamamla
    fun installIfReady() {
        // The flag is cleared before completeUpdate, so a second call does nothing even if
        // completion throws.
        if (!downloaded) return
        downloaded = false
        // On failure downloaded stays false until a later check or onResume sees DOWNLOADED and
        // raises it again.
        try { manager?.completeUpdate() } catch (e: Throwable) { Log.w(TAG, "complete: ${e.message}") }
    }

    fun onFlowResult(resultCode: Int) {
        // RESULT_OK and RESULT_CANCELED leave broken unchanged; any other code marks the session
        // as failed so onResume stops relaunching.
        flowActive = false
        // İptal dışı başarısızlık → bu oturumda bir daha zorlama
        if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) broken = true
    }

    /**
     * Pairs with the registration in init and should be called when the activity goes away.
     */
    fun destroy() { try { manager?.unregisterListener(listener) } catch (_: Throwable) {} }

    /* ---- iç ---- */
    private fun query(onInfo: (AppUpdateInfo) -> Unit) {
        // Task failures and synchronous throws are both only logged, and onInfo runs only from the
        // success listener.
        val m = manager ?: return
        try {
            m.appUpdateInfo
                .addOnSuccessListener { info -> onInfo(info) }
                .addOnFailureListener { e -> Log.i(TAG, "yoxlanmadı: ${e.message}") }
        } catch (e: Throwable) { Log.i(TAG, "yoxlanmadı: ${e.message}") }
    }

    private fun start(info: AppUpdateInfo, type: Int) {
        val m = manager ?: return
        // Set before the launch call so onResume cannot start a second flow while this one is
        // being shown.
        flowActive = true
        try {
            // Both the launch and the result routing use REQUEST_CODE; the options carry the type
            // chosen by the caller.
            m.startUpdateFlowForResult(info, activity, AppUpdateOptions.newBuilder(type).build(), REQUEST_CODE)
        } catch (e: Throwable) {
            flowActive = false; broken = true   // sessizce devam et, oyun çalışmaya devam
        }
    }
}
