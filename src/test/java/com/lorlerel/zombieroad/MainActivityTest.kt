package com.lorlerel.zombieroad

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.badlogic.gdx.Gdx
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsAsAndroidStartsIt() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(a, Gdx.app)
        // the boot poster from ui/loading.jpg lies over the GL surface
        val root = a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        val poster = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ImageView>().single()
        assertNotNull(poster.drawable)
    }

    @Test fun updateFlowResultReachesUpdates() {
        val m = AppUpdateManagerFactory.manager
        m.info = AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, priority = 5, allowed = setOf(AppUpdateType.IMMEDIATE))
        m.flows.clear()
        try {
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals(listOf(AppUpdateType.IMMEDIATE), m.flows)
            // a failed flow marks the session broken: resuming does not push the flow again
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(c.get(), Updates.REQUEST_CODE, Activity.RESULT_FIRST_USER + 1, null)
            c.pause().resume()
            assertEquals(1, m.flows.size)
        } finally { m.info = AppUpdateInfo() }
    }
}
