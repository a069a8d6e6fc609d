/*
 * runAll opens one desktop window before any test, builds the shared Hud, atlas, fonts and Sfx in
 * create, and on frame 2 runs every scenario in insertion order, each after fresh(), storing any
 * thrown error under the scenario's name. The @Test methods only replay those stored results, so a
 * failing scenario never stops the ones after it. Scenarios act only through lobby() and nav(),
 * which turn HUD coordinates into window pixels, then read the global Save and the callback
 * counts. result() is separate: it runs a whole ZombieRoad in its own window and reads the game's
 * private fields by reflection.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The lobby parts of [Screens] driven the way ZombieRoad joins them: a Hud and Screens in a real
 * window, a tap at a control's place, then one lobby frame in ZombieRoad's draw order. All
 * scenarios run in one window; each test reports its own.
 */
class ScreensTest {
    companion object {
        lateinit var hud: Hud
        lateinit var sfx: Sfx
        lateinit var sc: Screens
        /**
         * A key is absent until its callback first fires, so assertEquals(null, calls[k]) means
         * the callback never ran.
         */
        val calls = HashMap<String, Int>()
        /**
         * A null value means the scenario passed; a missing key means it never ran, which check()
         * reports.
         */
        val failures = LinkedHashMap<String, Throwable?>()
        /**
         * HUD size, readable only after create has built hud.
         */
        val W get() = hud.w
        val H get() = hud.h

        /** A fresh save and a Screens with counting callbacks, as ZombieRoad sets them. */
        fun fresh() {
            // The save is global and scenarios change it, so each one starts from a reset save;
            // the language goes back to en because the settings scenario switches it to az.
            Save.reset(); Meta.dailyCheck(); Lang.set("en"); calls.clear()
            // A new Screens each time, so tab, dailyDay and offlineCoins never carry over from an
            // earlier scenario.
            sc = Screens(hud, sfx).apply {
                onPlay = { count("play") }; onSquadChanged = { count("squad") }; onSoundChanged = { count("sound") }
                onLangChanged = { count("lang") }; requestNotifications = { count("notify") }
            }
        }
        fun count(k: String) { calls[k] = (calls[k] ?: 0) + 1 }

        /** One lobby frame as ZombieRoad draws it, after a tap at HUD point (x, y) if given. */
        fun lobby(x: Float? = null, y: Float = 0f) {
            // The x axis is scaled, and y is flipped because window pixels count down from the
            // top. With H = 1920 in a 960-pixel-high window, y = 420 gives (1920 − 420) × 960 /
            // 1920 = 750.
            if (x != null) hud.tap((x * Gdx.graphics.width / W).toInt(), ((H - y) * Gdx.graphics.height / H).toInt())
            hud.batch.begin()
            // Tab content is drawn first and the overlays last, in the order ZombieRoad uses. The
            // settings and retention scenarios assert that an open window or pop-up takes a tap
            // aimed at a control beneath it.
            when (sc.tab) {
                Tab.HOME -> sc.home(); Tab.ARMORY -> sc.armory(); Tab.SQUAD -> sc.squad()
                Tab.MISSIONS -> sc.missions(); Tab.SHOP -> sc.shop()
            }
            sc.topBar(); sc.bottomNav(); sc.toastDraw(); sc.settings(); sc.retention()
            hud.batch.end(); hud.endFrame()
        }
        /**
         * The bottom bar holds five equal slots, and the tap lands at the centre of the tab's
         * slot. With W = 1080, ARMORY (ordinal 1) gives 216 + 108 = 324.
         */
        fun nav(t: Tab) = lobby(t.ordinal * W / 5f + W / 10f, 100f)

        val scenarios = linkedMapOf<String, () -> Unit>(
            "home" to {
                // (W/2, 420) is the BATTLE button, so onPlay fires once.
                lobby(W / 2f, 420f)
                assertEquals(1, calls["play"])
            },
            "armory" to {
                // With only 100 coins the purchase must leave everything unchanged. With 1000
                // coins it costs 300, leaves 700, equips slot 1 and fires onSquadChanged once.
                Save.level = 5; Save.coins = 100
                nav(Tab.ARMORY); assertEquals(Tab.ARMORY, sc.tab)
                lobby(850f, H - 800f)   // SMG: 300 coins
                assertFalse(Save.owned[1]); assertEquals(100, Save.coins); assertEquals(null, calls["squad"])
                Save.coins = 1000; lobby(850f, H - 800f)
                assertTrue(Save.owned[1]); assertEquals(1, Save.equipped); assertEquals(700, Save.coins); assertEquals(1, calls["squad"])
                lobby(535f, H - 550f)   // EQUIP the pistol again
                assertEquals(0, Save.equipped); assertEquals(2, calls["squad"])
            },
            "squad" to {
                // The first upgrade costs 150, raises up[0] to 1 and bumps the UPGRADES stat.
                Save.coins = 1000; nav(Tab.SQUAD); lobby(850f, H - 550f)
                assertEquals(1, Save.up[0]); assertEquals(1000 - 150, Save.coins)
                assertEquals(1L, Save.stat[Stat.UPGRADES.ordinal]); assertEquals(1, calls["squad"])
            },
            "missions" to {
                // Setting progress to the target makes the first mission claimable. The asserts
                // compare the totals directly with the rewards, so they rely on fresh() leaving
                // coins and gems at zero.
                val id = Save.missionIds[0]; Save.missionProg[0] = Meta.missionTarget(id)
                nav(Tab.MISSIONS); lobby(915f, H - 415f)
                assertTrue(Save.missionClaimed[0]); assertEquals(Meta.missionCoins(id), Save.coins)
                assertEquals(Meta.MISSIONS[id].gems, Save.gems)
            },
            "shop" to {
                nav(Tab.SHOP); lobby(950f, H - 450f)   // FREE SUPPLIES
                assertEquals(Meta.freeCrateCoins(), Save.coins); assertTrue(Save.freeCrateAt > System.currentTimeMillis())
                // A second tap during the cooldown must not pay again.
                lobby(950f, H - 450f); assertEquals(Meta.freeCrateCoins(), Save.coins)   // counting down now
                Save.coins = 0; Save.gems = 45; lobby(950f, H - 680f)   // SUPPLY CRATE
                // The crate outcome varies, so three results pass: all 45 gems spent with coins
                // gained, all 45 spent with wLevel[0] at 2, or 30 gems left.
                assertTrue(Save.gems == 0 && (Save.coins > 0 || Save.wLevel[0] == 2) || Save.gems == 30)
                Save.coins = 0; Save.gems = 20; lobby(200f, H - 1095f)   // POUCH deal
                assertEquals(0, Save.gems); assertEquals(Meta.dealCoins(0), Save.coins)
            },
            "settings" to {
                // No permission is granted and asking is marked done, so the notification row must
                // go through requestNotifications.
                Save.notifyAsked = true; Save.notifyOn = false; sc.notificationsGranted = { false }
                lobby(W - 90f, H - 105f)   // settings button
                lobby(W / 2f, 420f); assertEquals(null, calls["play"])   // BATTLE is under the window
                // Rows in the settings window are placed relative to the screen centre cy.
                val cy = H / 2f
                lobby(810f, cy + 190f); assertFalse(Save.sfxOn); assertEquals(1, calls["sound"])
                lobby(810f, cy - 110f); assertEquals("az", Lang.code); assertEquals("az", Save.lang); assertEquals(1, calls["lang"])
                lobby(810f, cy - 260f); assertTrue(Save.notifyOn); assertEquals(1, calls["notify"])
                lobby(W - 140f, cy + 360f)   // close
                lobby(W / 2f, 420f); assertEquals(1, calls["play"])
            },
            "retention" to {
                val cy = H / 2f
                // While a daily pop-up is pending it swallows the nav tap, so the tab stays HOME.
                sc.dailyDay = 1; nav(Tab.ARMORY); assertEquals(Tab.HOME, sc.tab)   // the pop-up takes the tap
                lobby(W / 2f, cy - 310f)
                assertEquals(0, sc.dailyDay); assertEquals(Meta.dailyReward(1).first, Save.coins)
                // The offline-coins pop-up uses the same button spot as the daily one, so the same
                // tap now claims 500 coins on top of the daily reward.
                sc.offlineCoins = 500; lobby(W / 2f, cy - 310f)
                assertEquals(0, sc.offlineCoins); assertEquals(Meta.dailyReward(1).first + 500, Save.coins)
                sc.notificationsGranted = { false }; lobby(W / 2f - 210f, cy - 310f)   // YES
                assertTrue(Save.notifyAsked); assertEquals(1, calls["notify"])
            },
        )

        @BeforeClass @JvmStatic fun runAll() {
            val game = object : ApplicationAdapter() {
                override fun create() {
                    Save.load(); hud = Hud(); hud.loadAtlas(); hud.fontTasks().forEach { it() }; sfx = Sfx()
                }
                override fun resize(width: Int, height: Int) = hud.resize(width, height)
            }
            runDesktop(game) { n ->
                if (n == 2) scenarios.forEach { (k, f) -> failures[k] = runCatching { fresh(); f() }.exceptionOrNull() }
                n >= 2
            }
        }
    }

    /**
     * Rethrows the scenario's own error, so the JUnit report shows the real failure under the
     * matching test name.
     */
    private fun check(k: String) { assertTrue("$k did not run", k in failures); failures[k]?.let { throw it } }
    @Test fun home() = check("home")
    @Test fun armory() = check("armory")
    @Test fun squad() = check("squad")
    @Test fun missions() = check("missions")
    @Test fun shop() = check("shop")
    @Test fun settings() = check("settings")
    @Test fun retention() = check("retention")

    /** The result screen in ZombieRoad's run: a won level CONTINUEs to the next, a lost one RETRYs it. */
    @Test fun result() {
        // The flags are set before the game is built and are cleared in finally, so later tests do
        // not inherit them.
        Debug.flags = setOf("bot", "god", "atboss", "gun_4", "squad_20")
        val game = ZombieRoad()
        // Reads a private field of the running game by reflection, cast without a check to the
        // expected type.
        fun <T> field(n: String) = ZombieRoad::class.java.getDeclaredField(n).apply { isAccessible = true }.get(game) as T
        fun tap(x: Float, y: Float) {   // through the game's own input, in HUD units
            // Uses the same HUD-to-pixel conversion as lobby(), but sends touchDown and touchUp to
            // the game's own input processor.
            val h = field<Hud>("hud"); val sx = (x * Gdx.graphics.width / h.w).toInt(); val sy = ((h.h - y) * Gdx.graphics.height / h.h).toInt()
            Gdx.input.inputProcessor.touchDown(sx, sy, 0, 0); Gdx.input.inputProcessor.touchUp(sx, sy, 0, 0)
        }
        val t0 = System.currentTimeMillis(); var step = 0
        try {
            runDesktop(game) {
                // A run that stalls fails after 150 s and names the step it was stuck on.
                assertTrue("stuck at step $step", System.currentTimeMillis() - t0 < 150_000)
                // Frames are skipped while the game is loading or before it has set an input
                // processor.
                if (field<Boolean>("loading") || Gdx.input.inputProcessor == null) return@runDesktop false
                val world = field<World>("world"); val cy = field<Hud>("hud").h / 2f
                // The result screen is treated as ready only after stateT passes 1.7 for a win or
                // 1.3 for a loss.
                val over = world.state == World.State.WIN && world.stateT > 1.7f || world.state == World.State.LOSE && world.stateT > 1.3f
                // Steps in order: 0 claims the DAY 1 reward, 1 starts a battle, 2 sees the first
                // level won with Save.level at 2 and then sets level 60 with the reduced flags, 3
                // checks level 60 is READY and starts it, 4 sees the loss and taps RETRY, 5 checks
                // level 60 is READY again.
                when (step) {
                    0 -> { tap(540f, cy - 310f); step++ }   // DAY 1 reward
                    1 -> { tap(540f, 420f); step++ }   // BATTLE
                    2 -> if (over) {
                        assertEquals(World.State.WIN, world.state); assertEquals(2, Save.level)
                        Save.level = 60; Debug.flags = setOf("bot", "atboss"); tap(540f, cy - 250f); step++   // CONTINUE
                    }
                    3 -> { assertEquals(World.State.READY, world.state); assertEquals(60, world.level.n); tap(540f, 420f); step++ }
                    4 -> if (over) { assertEquals(World.State.LOSE, world.state); tap(540f, cy - 250f); step++ }   // RETRY
                    else -> { assertEquals(World.State.READY, world.state); assertEquals(60, world.level.n); step++ }
                }
                step > 5
            }
        } finally { Debug.flags = emptySet() }
        // Makes sure the loop ended by finishing all six steps, not in some other way.
        assertEquals(6, step)
    }
}
