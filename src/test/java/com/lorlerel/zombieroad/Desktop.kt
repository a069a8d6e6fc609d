package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Files
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import java.io.File
import java.nio.file.Files as NioFiles

/**
 * Runs [game] in a real LWJGL3 window (under Xvfb) the way the desktop start does, with its
 * preferences in [prefs]. [frame] is called after each rendered frame with the frame number and
 * returns true once the test has seen enough; then the window closes. Tests run with
 * src/main/assets as the working directory (see the pom).
 */
fun runDesktop(game: ApplicationListener, prefs: File = NioFiles.createTempDirectory("zr-prefs").toFile(),
               maxFrames: Int = 20000, frame: (Int) -> Boolean) {
    // A failure inside frame is kept here and rethrown only after the window has closed. A throw
    // escaping render would end the loop without exiting the app through Gdx.app.exit().
    var error: Throwable? = null
    val wrapper = object : ApplicationListener by game {
        var n = 0
        override fun render() {
            game.render()
            // The frame counter starts at 1. maxFrames stops a test that never returns true, so a
            // stuck test ends instead of running forever.
            try { if (frame(++n) || n >= maxFrames) Gdx.app.exit() } catch (t: Throwable) { error = t; Gdx.app.exit() }
        }
    }
    Lwjgl3Application(wrapper, Lwjgl3ApplicationConfiguration().apply {
        setWindowedMode(540, 960)
        setPreferencesConfig(prefs.absolutePath, Files.FileType.Absolute)
        // With vsync off and no foreground FPS limit, frames run as fast as the machine allows, so
        // long runs like a full level finish quickly.
        useVsync(false)
        setForegroundFPS(0)
    })
    // The Lwjgl3Application constructor returns only after the window closes, so this rethrow
    // happens after shutdown.
    error?.let { throw it }
}
