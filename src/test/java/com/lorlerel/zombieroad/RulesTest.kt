/*
 * Tests the game's rules as plain calls on Level, ZType, Meta, Save and Lang, with the expected
 * numbers worked from their formulas. Save reads and writes Gdx.app preferences, so the companion
 * opens one desktop window for the whole class, loads Save there and closes it on the first frame.
 * Save.reset runs before and after each test and Lang returns to English, so no test sees
 * another's state.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import java.time.LocalDate
import java.util.Locale
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** The rules the game's run rests on: level layouts, zombie types, the economy, missions, the save and languages. */
class RulesTest {
    companion object {
        // Save writes through Gdx.app's preferences: open them once in a window of this test's own.
        @BeforeClass @JvmStatic fun prefs() = runDesktop(object : ApplicationAdapter() {
            override fun create() = Save.load()
        }) { true }
    }

    @Before fun clean() = Save.reset()
    @After fun restore() { Lang.set("en"); Save.reset() }

    /**
     * A layout fingerprint: each event's class name and z, joined with commas, so two levels
     * compare equal only when the same kinds of events sit at the same places.
     */
    private fun sig(l: Level) = l.events.joinToString { "${it.javaClass.simpleName}@${it.z}" }

    @Test fun levelLayouts() {
        // Level 1 is fixed at 13 events, boss hp 120 and length 128, where the later-level formula
        // would give 164.
        val one = Level.make(1)
        assertEquals(13, one.events.size)
        assertEquals(Reward.Gun(Weapon.SMG), (one.events[0] as Ev.Barrel).reward)
        assertEquals(120f, (one.events.last() as Ev.Boss).hp)
        assertEquals(128f, one.length)
        for (n in 1..14) {
            val l = Level.make(n)
            val z = l.events.map { it.z }
            assertEquals("sorted $n", z.sorted(), z)
            assertTrue("boss last $n", l.events.last() is Ev.Boss)
            assertEquals(1, l.events.count { it is Ev.Boss })
            assertEquals(l.events.last().z, l.length)
            if (n > 1) {
                // Building the same level twice gives the same layout, so layouts depend only on
                // n.
                assertEquals("same layout $n", sig(l), sig(Level.make(n)))
                // Boss hp is 60n + 100 + 4n²; level 2 gives 120 + 100 + 16 = 236.
                assertEquals(n * 60f + 100f + n * n * 4f, (l.events.last() as Ev.Boss).hp)
                val first = l.events[0] as Ev.Barrel   // the first fork always gives the next gun, cheaply
                // The first barrel's hp is n / 2 + 3 in integer division, so level 5 gives 5.
                assertEquals(Reward.Gun(Weapon.SMG), first.reward); assertEquals(n / 2 + 3, first.hp)
                assertEquals(1, l.events.count { it is Ev.Barrel && it.reward == Reward.Elite })
            }
        }
        assertNotEquals(sig(Level.make(4)), sig(Level.make(5)))
        // segments: 6 + min(n/2, 4): gate segments and combat segments (+ final wave) of the fixed cycle
        for ((n, gates, hordes) in listOf(Triple(2, 2, 4), Triple(6, 3, 4), Triple(8, 3, 5), Triple(30, 3, 5))) {
            val l = Level.make(n)
            assertEquals("gates $n", gates, l.events.count { it is Ev.Gates })
            assertEquals("hordes $n", hordes, l.events.count { it is Ev.Horde })
        }
    }

    @Test fun zombieTypes() {
        // At level 1 even a roll of 0.999 is BASIC, and a roll of exactly 1 at level 9 still picks
        // COP, so the top end of the range is covered.
        assertEquals(ZType.BASIC, ZType.pick(1, 0.999f))
        assertEquals(ZType.RUNNER, ZType.pick(2, 0.99f))
        assertEquals(ZType.BASIC, ZType.pick(5, 0f))
        assertEquals(ZType.RUNNER, ZType.pick(4, 1.2f / 2.1f))
        assertEquals(ZType.WORKER, ZType.pick(4, 1.5f / 2.1f))
        assertEquals(ZType.COP, ZType.pick(5, 0.9999f))
        assertEquals(ZType.COP, ZType.pick(9, 1f))
        assertEquals(1f, ZType.avgHp(1), 1e-6f)
        assertEquals(1.27f / 1.45f, ZType.avgHp(2), 1e-4f)
        assertEquals(ZType.avgHp(5), ZType.avgHp(50), 1e-6f)
    }

    @Test fun economy() {
        // The pistol upgrade cost doubles from level 1 to level 3, from 80 to 160.
        assertEquals(80, Meta.wUpgradeCost(Weapon.PISTOL, 1))
        assertEquals(160, Meta.wUpgradeCost(Weapon.PISTOL, 3))
        assertEquals(2000, Meta.wUpgradeCost(Weapon.MINIGUN, 1))
        assertEquals(150, Meta.upCost(0))
        // upCost(0) rises from 150 to 360 at up[0] = 2, and startSoldiers is then 2.
        Save.up[0] = 2; assertEquals(360, Meta.upCost(0)); assertEquals(2, Meta.startSoldiers)
        assertEquals(270, Meta.levelCoins(10, 50, true))
        assertEquals(55, Meta.levelCoins(10, 0, false))
        // 405 is 270 × 1.5 at five INCOME levels.
        Save.up[4] = 5; assertEquals(405, Meta.levelCoins(10, 50, true))   // INCOME scales the kills too
        assertEquals(listOf(10, 2, 0), listOf(Meta.levelGems(5, true), Meta.levelGems(4, true), Meta.levelGems(5, false)))
        Save.level = 10
        assertEquals(1600 to 0, Meta.dailyReward(5))
        assertEquals(Meta.dailyReward(1), Meta.dailyReward(0))
        assertEquals(3000 to 30, Meta.dailyReward(9))
        Save.level = 1
        val now = 1_000_000_000_000L; val h = 3_600_000L
        assertEquals(0, Meta.offlineCoins(now))   // never seen
        Save.lastSeen = now - h / 6; assertEquals(0, Meta.offlineCoins(now))
        // 96 coins for 2 h is 48 an hour; 20 h pays 8 × 48 = 384, and ten minutes pays nothing.
        Save.lastSeen = now - 2 * h; assertEquals(96, Meta.offlineCoins(now))
        Save.lastSeen = now - 20 * h; assertEquals(384, Meta.offlineCoins(now))   // capped at 8 h
        Save.lastSeen = now + 5 * h; assertEquals(0, Meta.offlineCoins(now))     // clock set back
    }

    @Test fun dailyLogin() {
        val d = LocalDate.of(2024, 3, 10)
        // loginCheck returns true only on the first call of a new day.
        assertTrue(Meta.loginCheck(d)); assertEquals(1, Save.loginStreak)
        assertFalse(Meta.loginCheck(d)); assertEquals(1, Save.loginStreak)
        assertTrue(Meta.loginCheck(d.plusDays(1))); assertEquals(2, Save.loginStreak)
        Save.loginStreak = 7
        assertTrue(Meta.loginCheck(d.plusDays(2))); assertEquals(1, Save.loginStreak)   // wraps after day 7
        Save.loginStreak = 4
        assertTrue(Meta.loginCheck(d.plusDays(4))); assertEquals(1, Save.loginStreak)   // a gap resets
        Save.load(); assertEquals(d.plusDays(4).toString(), Save.lastLoginDate)           // flushed
    }

    @Test fun missions() {
        assertEquals(300, Meta.missionTarget(0, 11))
        assertEquals(140, Meta.missionTarget(0, 2))   // 138 rounds to 10 above 50
        assertEquals(3, Meta.missionTarget(1, 10))
        // A new date string clears progress, claims and the bonus flag, while the same string
        // leaves the ids, progress and claims as they were.
        Meta.dailyCheck("2024-03-10")
        val ids = Save.missionIds.toList()
        assertEquals(3, ids.toSet().size)
        Save.missionProg[0] = 4; Save.missionClaimed[1] = true; Save.dailyBonusClaimed = true
        Meta.dailyCheck("2024-03-10")   // same day keeps the set and its progress
        assertEquals(ids, Save.missionIds.toList()); assertEquals(4, Save.missionProg[0]); assertTrue(Save.missionClaimed[1])
        Meta.dailyCheck("2024-03-11")
        assertEquals(listOf(0, 0, 0), Save.missionProg.toList())
        assertFalse(Save.missionClaimed.any { it } || Save.dailyBonusClaimed)

        Save.missionIds = intArrayOf(0, 2, 0); Save.missionProg = IntArray(3); Save.missionClaimed = BooleanArray(3)
        // Slots may share an id: count(KILLS, 5) moves both id-0 slots to 5, count(KILLS, 0)
        // changes nothing, and count(BARRELS) adds 1 to the id-2 slot.
        Meta.count(Stat.KILLS, 5); Meta.count(Stat.KILLS, 0); Meta.count(Stat.BARRELS)
        assertEquals(listOf(5, 1, 5), Save.missionProg.toList())
        // The lifetime stat counts once per call, not once per matching slot.
        assertEquals(5L, Save.stat[Stat.KILLS.ordinal])
        assertFalse(Meta.anyClaimable())
        // Slot 0 now holds 120 kills, enough for its target.
        Meta.count(Stat.KILLS, 115); assertTrue(Meta.missionReady(0) && Meta.anyClaimable())
        // With slots 0 and 2 claimed, slot 1, at 1 barrel, is not ready, so nothing is claimable.
        Save.missionClaimed[0] = true; Save.missionClaimed[2] = true; assertFalse(Meta.anyClaimable())
        Save.missionClaimed[1] = true; assertTrue(Meta.anyClaimable())   // all done: the bonus waits
        Save.dailyBonusClaimed = true; assertFalse(Meta.anyClaimable())
        // 500 kills makes achievement 0 ready at tier 0 but not once tier 1 is claimed; at tier 5
        // it is never ready, whatever the stat.
        Save.stat[Stat.KILLS.ordinal] = 500; assertTrue(Meta.achReady(0) && Meta.anyClaimable())
        Save.achTier[0] = 1; assertFalse(Meta.achReady(0))
        Save.stat[Stat.KILLS.ordinal] = 1_000_000; Save.achTier[0] = 5; assertFalse(Meta.achReady(0))   // all tiers claimed
    }

    @Test fun saveArrays() {
        Save.level = 7; Save.equipped = 2; Save.owned[2] = true; Save.wLevel[1] = 7; Save.up[3] = 4
        Save.missionIds = intArrayOf(1, 4, 6); Save.missionProg = intArrayOf(3, 0, 9); Save.missionClaimed = booleanArrayOf(false, true, false)
        // A value past Int range checks that stats survive the save as Long.
        Save.achTier[2] = 3; Save.stat[Stat.KILLS.ordinal] = 123_456_789_012L; Save.stat[Stat.LEVEL_UPS.ordinal] = 5
        Save.flush()
        Save.level = 1; Save.owned.fill(false); Save.wLevel.fill(1); Save.up.fill(0); Save.stat.fill(0); Save.achTier.fill(0)
        Save.load()
        assertEquals(7, Save.level); assertEquals(2, Save.equipped)
        assertEquals(listOf(true, false, true, false, false), Save.owned.toList())
        assertEquals(listOf(1, 7, 1, 1, 1), Save.wLevel.toList())
        assertEquals(listOf(0, 0, 0, 4, 0), Save.up.toList())
        assertEquals(listOf(1, 4, 6), Save.missionIds.toList()); assertEquals(listOf(3, 0, 9), Save.missionProg.toList())
        assertEquals(listOf(false, true, false), Save.missionClaimed.toList())
        assertEquals(3, Save.achTier[2])
        assertEquals(123_456_789_012L, Save.stat[0]); assertEquals(5L, Save.stat[Stat.LEVEL_UPS.ordinal])

        // lenient reading of damaged or old-sized entries
        Gdx.app.getPreferences("zroute").putString("owned", "0,1").putString("wlevel", "3,x").putString("up", "1,2,3,4,5,6,7")
            .putString("mids", "2,5").putString("mprog", "1").putString("mclaim", "0,1,1,1").putString("stat", "5,x,7").flush()
        // Reading pads short lists with defaults, drops extra entries and puts a default where a
        // number is bad: "3,x" gives wlevel 3,1,1,1,1, seven up values keep five, and "5,x,7"
        // gives stats 5,0,7.
        Save.load()
        // owned[0] reads true though it is stored as 0, so the first weapon stays owned.
        assertEquals(listOf(true, true, false, false, false), Save.owned.toList())
        assertEquals(listOf(3, 1, 1, 1, 1), Save.wLevel.toList())
        assertEquals(listOf(1, 2, 3, 4, 5), Save.up.toList())
        // Progress and claims take the length of the two saved mission ids: "1" is padded to 1,0
        // and the four claim flags are cut to two.
        assertEquals(listOf(1, 0), Save.missionProg.toList()); assertEquals(listOf(false, true), Save.missionClaimed.toList())
        assertEquals(listOf(5L, 7L, 0L), Save.stat.take(3))
        Save.reset()
        assertEquals(1, Save.level); assertTrue(Save.owned[0]); assertEquals(0, Save.missionIds.size)
    }

    @Test fun languages() {
        val loc = Locale.getDefault()
        try {
            // A key without a translation comes back unchanged.
            Lang.set("ru"); assertEquals("ИГРАТЬ", "PLAY".L); assertEquals("no such key", "no such key".L)
            assertEquals("tr", Lang.next())
            Lang.set("tr"); assertEquals("en", Lang.next())   // wraps
            Lang.set("xx"); assertEquals("en", Lang.code); assertEquals("PLAY", "PLAY".L)
            assertEquals("tr", Lang.initial("tr"))
            // With no saved language the system locale decides: Ukrainian maps to ru, Azerbaijani
            // to az and French to en.
            Locale.setDefault(Locale("uk", "UA")); assertEquals("ru", Lang.initial(""))
            Locale.setDefault(Locale("az")); assertEquals("az", Lang.initial(""))
            Locale.setDefault(Locale.FRANCE); assertEquals("en", Lang.initial(""))
        } finally { Locale.setDefault(loc) }
    }
}
