/*
 * Runs the whole ZombieRoad game in a desktop window through runDesktop. A per-frame callback
 * looks at private state and decides when to stop; the asserts then check the global Save, Lang
 * and Debug objects after the window has closed. The helper get reads private fields by name, and
 * run installs a logger before the game's own create so log lines can end a run. Debug.flags and
 * Lang are process-wide, so tests set them before building the game and clean() resets them
 * afterwards.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.ApplicationLogger
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationLogger
import com.badlogic.gdx.video.VideoPlayer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.LocalDate
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

/** The game as it runs: ZombieRoad in a real LWJGL3 window under Xvfb, preferences in a temp folder of each test. */
class GameTest {
    /**
     * Runs after each test so that a flag such as auto or lang_ru from one test does not change
     * how the next game starts.
     */
    @After fun clean() { Debug.flags = emptySet(); Lang.set("en") }

    /**
     * getDeclaredField looks only at the receiver's runtime class, not its superclasses, and the
     * cast is unchecked, so a wrong type fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.get(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    private val ZombieRoad.loaded get() = !get<Boolean>("loading")

    /** Runs [game] with its own logger (lines kept in [logs]) in the prefs folder [prefs]. */
    private fun run(game: ZombieRoad, prefs: File = Files.createTempDirectory("zr-prefs").toFile(),
                    logs: MutableList<String> = ArrayList(), frame: (Int) -> Boolean) =
        runDesktop(object : ApplicationListener by game {
            // The logger is swapped in before game.create() so that lines written during create
            // and loading are kept too.
            override fun create() {
                val out = Lwjgl3ApplicationLogger()
                Gdx.app.applicationLogger = object : ApplicationLogger by out {
                    // Only log(tag, message) is caught; each kept line is the tag, a space and the
                    // message, which is how the auto-play test finds its BAL line.
                    override fun log(tag: String, message: String) { logs += "$tag $message"; out.log(tag, message) }
                }
                game.create()
            }
        }, prefs, frame = frame)

    @Test fun startLoadsEveryStepThenTheLobby() {
        var shown = 0; var services = 0
        val game = ZombieRoad(object : Platform {
            override fun loadingShown() { shown++ }
            override fun initServices() { services++ }
        })
        val bar = ArrayList<Float>(); var lobbyFrames = 0
        run(game) {
            bar += game.get<Float>("loadShown")
            // Returns false while loading; once loaded, every frame must show the lobby, and the
            // run ends on the 61st loaded frame.
            if (!game.loaded) false else { assertTrue(game.get<Boolean>("lobby")); ++lobbyFrames > 60 }
        }
        assertEquals(1, shown); assertEquals(1, services)
        // stepI equal to the number of steps means every queued loading step ran.
        assertEquals(game.get<List<*>>("steps").size, game.get<Int>("stepI"))
        assertEquals(bar.sorted(), bar)   // the bar never moves back...
        assertTrue(bar.last() > 0.98f)     // ...and reaches the end
        assertNotNull(Gdx.input.inputProcessor)
        assertEquals(1, Save.launches)
        val sun = game.get<DirectionalLightEx>("sun")   // level 1 is in the starting biome, lit as that biome
        assertEquals(Biome.DESERT.sun, sun.color); assertEquals(Biome.DESERT.sunI, sun.intensity, 0f)
    }

    /**
     * Returning true on frame 2 asks the app to exit while loading is still under way.
     */
    @Test fun quitWhileLoading() = run(ZombieRoad()) { it >= 2 }   // dispose before the scene exists

    @Test fun autoPlaysLevelOneToItsResult() {
        Debug.flags = setOf("auto")
        val logs = ArrayList<String>()
        // The run ends on the first frame after any BAL line has been logged; auto lets the game
        // play level 1 by itself.
        run(ZombieRoad(), logs = logs) { logs.any { it.startsWith("BAL ") } }
        val bal = logs.first { it.startsWith("BAL ") }
        assertTrue(bal, bal.startsWith("BAL level=1 win=true "))
        assertTrue(bal, Regex("kills=(\\d+)").find(bal)!!.groupValues[1].toInt() > 20)
        assertEquals(1, Save.runs); assertEquals(2, Save.level)
        assertEquals(1L, Save.stat[Stat.BOSSES.ordinal]); assertEquals(1L, Save.stat[Stat.WINS.ordinal])
        assertTrue(Save.stat[Stat.BARRELS.ordinal] > 0 && Save.stat[Stat.GOOD_GATES.ordinal] > 0)
        assertTrue(Save.coins > 0)
    }

    @Test fun secondStartReadsBackTheFirst() {
        val prefs = Files.createTempDirectory("zr-prefs").toFile()
        // With level_4, rich and lang_ru, the first start sets a level, coins, gems and a language
        // that the second start must find in the shared prefs folder.
        Debug.flags = setOf("level_4", "rich", "lang_ru")
        val game = ZombieRoad()
        var mids = listOf<Int>()
        run(game, prefs) {
            // On the first loaded frame the test changes Save and calls pause, and the asserts
            // below rely on that pause writing Save to preferences.
            if (game.loaded) { Save.owned[2] = true; Save.equipped = 2; Meta.count(Stat.KILLS, 42); Meta.count(Stat.WINS, 3)
                mids = Save.missionIds.toList(); game.pause() }
            game.loaded
        }
        val prog = Save.missionProg.toList()
        // forget it all in memory; the second start must read it from its preferences
        Debug.flags = emptySet(); Save.level = 1; Save.coins = 0; Save.equipped = 0; Save.owned.fill(false)
        Save.stat.fill(0); Save.missionIds = IntArray(0); Save.missionProg = IntArray(0); Save.lang = ""; Lang.set("en")
        val again = ZombieRoad()
        run(again, prefs) { again.loaded }
        // 50000 coins and 500 gems come from the rich flag of the first start; the flags are empty
        // now, so only the preferences can supply them.
        assertEquals(4, Save.level); assertEquals(50000, Save.coins); assertEquals(500, Save.gems)
        assertEquals(2, Save.equipped); assertTrue(Save.owned[2])
        assertEquals("ru", Save.lang); assertEquals("ru", Lang.code)
        assertEquals(42L, Save.stat[Stat.KILLS.ordinal]); assertEquals(3L, Save.stat[Stat.WINS.ordinal])
        assertEquals(3, mids.size); assertEquals(mids, Save.missionIds.toList()); assertEquals(prog, Save.missionProg.toList())
        assertEquals(2, Save.launches)
    }

    @Test fun backDragAndSkillTap() {
        Debug.flags = setOf("skill")   // the skill starts charged
        val game = ZombieRoad()
        var at = 0; var cx = 0f
        run(game) { n ->
            if (!game.loaded) return@run false
            val world = game.get<World>("world"); val input = Gdx.input.inputProcessor
            val w = Gdx.graphics.width; val h = Gdx.graphics.height
            if (at == 0) {
                val screens = game.get<Screens>("screens"); screens.tab = Tab.ARMORY   // Android back: other tab -> PLAY,
                assertTrue(game.backPressed()); assertEquals(Tab.HOME, screens.tab)   // on PLAY it is not taken,
                assertFalse(game.backPressed())
                at = n; screens.onPlay(); assertTrue(game.backPressed())              // in game it is
                input.touchDown(w / 4, h / 2, 0, 0)
            }
            val k = n - at
            // Ten steps of w/40 move the finger from w/4 toward w/2; with w = 540 each step is 13
            // px, ending at 265, and the release lands at 270.
            if (k in 1..10) input.touchDragged(w / 4 + k * w / 40, h / 2, 0)   // finger right: squad left
            if (k == 11) { input.touchUp(w / 2, h / 2, 0, 0); cx = world.cx; assertTrue(world.skillReady) }
            if (k == 12) { val hud = game.get<Hud>("hud")   // tap the skill button (HUD 540,170)
                // HUD units scale by the window-to-HUD ratio, and y flips because screen y grows
                // downward; with w = 540 and hud.w = 1080, x = 270.
                val x = (540f * w / hud.w).toInt(); val y = (h - 170f * h / hud.h).toInt()
                input.touchDown(x, y, 0, 0); input.touchUp(x, y, 0, 0) }
            // Checked two frames after the tap: the squad moved left, play goes on and the skill
            // was spent.
            if (k == 14) { assertTrue("cx=$cx", cx < -0.5f); assertEquals(World.State.PLAY, world.state); assertTrue(world.skill < 0.5f) }
            k >= 14
        }
    }

    @Test fun pauseSavesAndResumeRestores() {
        val game = ZombieRoad()
        val music = ArrayList<String>()
        run(game) {
            // Waits until loading is over and at least five frames have run.
            if (!game.loaded || it < 5) return@run false
            // The private music field of sfx becomes a proxy that records the name of each call
            // and returns null, so pause and play can be checked by name.
            game.get<Any>("sfx").javaClass.getDeclaredField("music").apply { isAccessible = true }
                .set(game.get("sfx"), Proxy.newProxyInstance(Music::class.java.classLoader, arrayOf(Music::class.java)) { _, m, _ -> music += m.name; null })
            val video = game.get<VideoPlayer>("video")
            // Zeroing lastSeen makes the check below show that pause itself stamped the current
            // time.
            Save.lastSeen = 0
            game.pause()
            assertTrue(System.currentTimeMillis() - Save.lastSeen < 2000)
            assertEquals(Save.lastSeen, Gdx.app.getPreferences("zroute").getLong("lastSeen"))
            assertFalse(video.isPlaying); assertEquals(listOf("pause"), music)

            val ibl = game.get<Any>("diffuseEnv")
            // A login yesterday with streak 3 must become day 4 on resume.
            Save.lastLoginDate = LocalDate.now().minusDays(1).toString(); Save.loginStreak = 3
            // Two hours and a minute away gives 96 offline coins, the same figure RulesTest
            // expects for two hours at level 1.
            Save.lastSeen = System.currentTimeMillis() - 2 * 3_600_000L - 60_000L
            game.resume()
            assertNotSame(ibl, game.get("diffuseEnv"))
            assertTrue(video.isPlaying); assertEquals(listOf("pause", "play"), music)
            val screens = game.get<Screens>("screens")
            assertEquals(4, Save.loginStreak); assertEquals(4, screens.dailyDay)
            assertEquals(96, screens.offlineCoins)
            true
        }
    }
}
