// Stand-in for Play In-App Update (a Play Store service, not rebuilt): no update is available
// unless a test sets [AppUpdateManager.info]; started flows and completed updates are recorded, and
// [AppUpdateManager.setInstallStatus] reports a new install state to the registered listeners.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo(
    private val availability: Int = UpdateAvailability.UPDATE_NOT_AVAILABLE,
    private val status: Int = InstallStatus.UNKNOWN,
    private val priority: Int = 0,
    private val allowed: Set<Int> = emptySet(),
) {
    fun updateAvailability() = availability
    fun installStatus() = status
    fun updatePriority() = priority
    fun isUpdateTypeAllowed(type: Int) = type in allowed
}

class AppUpdateOptions private constructor(val appUpdateType: Int) {
    class Builder(private val type: Int) { fun build() = AppUpdateOptions(type) }
    companion object { @JvmStatic fun newBuilder(type: Int) = Builder(type) }
}

class AppUpdateManager internal constructor() {
    var info = AppUpdateInfo()
    /** The update types of the flows started, and how many updates were completed. */
    val flows = ArrayList<Int>()
    var completed = 0; private set
    private val listeners = ArrayList<InstallStateUpdatedListener>()

    val appUpdateInfo: Task<AppUpdateInfo> get() = Task.forResult(info)

    fun registerListener(l: InstallStateUpdatedListener) { listeners.add(l) }
    fun unregisterListener(l: InstallStateUpdatedListener) { listeners.remove(l) }
    fun setInstallStatus(status: Int) { listeners.toList().forEach { it.onStateUpdate(InstallState(status)) } }

    fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, requestCode: Int): Boolean {
        flows.add(options.appUpdateType)
        // No update screen shows and no activity result returns, unlike Play.
        return true
    }

    /**
     * Counts only; no restart or install happens, unlike Play.
     */
    fun completeUpdate(): Task<Void?> { completed++; return Task.forResult(null) }
}

object AppUpdateManagerFactory {
    @JvmStatic val manager = AppUpdateManager()
    @JvmStatic fun create(context: Context) = manager
}
