package com.lorlerel.zombieroad

import com.badlogic.gdx.backends.android.AndroidGraphics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Under Robolectric no GL thread ever runs: GL 2.0 is taken as present, and pause and destroy do not
 * wait for a frame that never comes (so the game's own pause/dispose, like its create, do not run here).
 */
@Implements(AndroidGraphics::class)
class ShadowAndroidGraphics {
    /**
     * Robolectric calls these in place of AndroidGraphics' methods with the same signature, so
     * each must match it.
     */
    @Implementation protected fun checkGL20() = true
    @Implementation protected fun pause() {}
    @Implementation protected fun destroy() {}
}
