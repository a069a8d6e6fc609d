// Stand-in for Play In-App Update's install state (a Play Store service, not rebuilt).
package com.google.android.play.core.install

class InstallState(private val status: Int) {
    fun installStatus() = status
}

fun interface InstallStateUpdatedListener { fun onStateUpdate(state: InstallState) }
