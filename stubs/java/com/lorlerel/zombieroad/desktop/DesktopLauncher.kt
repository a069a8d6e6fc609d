// The desktop host: libGDX's LWJGL3 backend stands in for the phone's GL surface. It only creates the
// window with ZombieRoad() and takes debug flags the way MainActivity takes its "dbg" extra.
// Run it with src/main/assets as the working directory.
package com.lorlerel.zombieroad.desktop

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.lorlerel.zombieroad.BuildConfig
import com.lorlerel.zombieroad.Debug
import com.lorlerel.zombieroad.ZombieRoad

object DesktopLauncher {
    @JvmStatic fun main(args: Array<String>) {
        Debug.flags = if (BuildConfig.DEBUG) args.flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }.toSet() else emptySet()
        Lwjgl3Application(ZombieRoad(), Lwjgl3ApplicationConfiguration().apply {
            setTitle("Zombie Road")
            setWindowedMode(540, 960)
            useVsync(true)
            setForegroundFPS(60)
        })
    }
}
