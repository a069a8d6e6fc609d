package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HudTest {
    /** Creates a Hud and runs its loading steps the way ZombieRoad queues them, then [frame] per frame. */
    private fun withHud(frame: (Hud, Int) -> Boolean) {
        lateinit var hud: Hud
        runDesktop(object : ApplicationAdapter() {
            override fun create() {
                hud = Hud(); hud.loadAtlas(); hud.fontTasks().reversed().forEach { it() }
            }
            override fun resize(width: Int, height: Int) = hud.resize(width, height)
            override fun dispose() = hud.dispose()
        }, maxFrames = 50) { n -> frame(hud, n) }
    }

    @After fun english() = Lang.set("en")

    @Test fun tapReachesOnlyTheControlUnderIt() {
        val hits = ArrayList<String>()
        withHud { hud, n ->
            // HUD units -> screen pixels, y down, as the input processor gets them
            fun tapAt(x: Float, y: Float) = hud.tap((x * Gdx.graphics.width / hud.w).toInt(),
                (Gdx.graphics.height - y * Gdx.graphics.height / hud.h).toInt())
            hud.batch.begin()
            when (n) {
                1 -> tapAt(300f, 450f)                     // on OK
                2 -> tapAt(800f, 450f)                     // beside both
                3 -> { tapAt(300f, 250f); hud.endFrame() } // dropped: nobody took it this frame
            }
            if (hud.button("BACK", 100f, 200f, 400f, 100f, Color.BLUE)) hits += "back$n"
            if (hud.button("OK", 100f, 400f, 400f, 100f, Color.GREEN)) hits += "ok$n"
            if (hud.tapped(100f, 400f, 400f, 100f)) hits += "again$n"
            hud.batch.end(); hud.endFrame()
            n >= 4
        }
        assertEquals(listOf("ok1"), hits)
    }

    @Test fun russianAndAzerbaijaniTextHasEveryGlyph() {
        Lang.set("ru")
        val ru = Lang.tr("SETTINGS")
        assertTrue(ru.any { it in 'А'..'я' })
        val az = Lang.NAMES.getValue("az") + "İıĞğŞşÇçÖöÜü"
        val missing = sortedSetOf<Char>()
        withHud { hud, n ->
            assertTrue(hud.ready)
            if (n == 2) hud.reloadFonts()   // language change
            for (s in Hud.SIZES) for (ch in ru + az)
                if (ch != ' ' && hud.fontFor(s)!!.data.getGlyph(ch) == null) missing += ch
            hud.batch.begin(); hud.text("SETTINGS", hud.w / 2f, hud.h / 2f, 64); hud.batch.end()
            n >= 3
        }
        assertEquals("", missing.joinToString(""))
    }
}
