/*
 * Meta holds the rules for persistent progression: weapon and upgrade pricing, coin and gem
 * payouts after a run, crates and gem deals, the login streak, offline earnings, daily missions
 * and tiered achievements. Almost every function reads or changes fields on Save, so its results
 * depend on Save.level, Save.up, Save.wLevel and the mission arrays. dailyCheck must run before
 * count, missionReady or anyClaimable, because it sizes missionIds, missionProg and missionClaimed
 * to the same length, and those functions index them in parallel. Most money values pass through
 * roundTo, which snaps them to a multiple of 10, or of 1 for run coins.
 */
package com.lorlerel.zombieroad

import java.time.LocalDate
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

// ────────────────────────────────────────────────────────────────────────────
//  Meta — kalıcı oyun sistemlerinin mantığı. Hepsi Save üzerinden
//  okuyup yazar.
// ────────────────────────────────────────────────────────────────────────────

object Meta {

    // ── SİLAHLAR ──────────────────────────────────────────────────────────
    val W_PRICE = intArrayOf(0, 300, 1200, 3500, 9000)   // 1. bedava
    val W_UNLOCK_LEVEL = intArrayOf(1, 2, 4, 7, 10)
    private val W_BASE = intArrayOf(80, 180, 420, 900, 2000)   // güçlendirme maliyet tabanı
    const val W_MAX = 10
    /**
     * Cost grows 42% per level from the weapon's base price. For a base of 180 at level 3, 180 ×
     * 1.42² ≈ 362.95, which rounds to 360. W_BASE is indexed by Weapon.ordinal, so it needs one
     * entry per weapon.
     */
    fun wUpgradeCost(w: Weapon, lvl: Int) = roundTo(W_BASE[w.ordinal] * 1.42.pow(lvl - 1), 10)
    /**
     * Each level adds 0.18 to the multiplier, so level 1 gives exactly 1.0 and level 10 gives 1 +
     * 9 × 0.18 = 2.62.
     */
    fun wDamage(lvl: Int) = 1f + (lvl - 1) * 0.18f     // Lv10 ≈ 2.62x

    // ── KALICI GELİŞTİRMELER ──────────────────────────────────────────────
    class Upgrade(val key: String, private val titleKey: String, val icon: String,
                  val max: Int, val base: Int, val growth: Double, val per: Float,
                  val fmt: (Int) -> String) {
        val title get() = titleKey.L
    }
    val UPGRADES = listOf(
        Upgrade("squad", "SQUAD", "groups", 12, 150, 1.55, 1f) {
            "+%d soldiers".L.format(it) },
        Upgrade("power", "FIREPOWER", "fire", 25, 120, 1.28, 0.08f) {
            "+%d%% damage".L.format(it * 8) },
        Upgrade("rate", "FIRE RATE", "speed", 20, 140, 1.30, 0.05f) {
            "+%d%% rate".L.format(it * 5) },
        Upgrade("armor", "ARMOR", "shield", 10, 250, 1.45, 0.04f) {
            "%d%% block".L.format(it * 4) },
        Upgrade("income", "INCOME", "paid", 15, 200, 1.38, 0.10f) {
            "+%d%% coins".L.format(it * 10) }
    )
    /**
     * The price compounds on the level already owned in Save.up[i], so Save.up must line up with
     * UPGRADES. For "power" at level 2, 120 × 1.28² ≈ 196.6, which rounds to 200.
     */
    fun upCost(i: Int): Int {
        val u = UPGRADES[i]; return roundTo(u.base * u.growth.pow(Save.up[i]), 10)
    }
    /**
     * The owned level times the upgrade's per-level step gives the bonus. The key must match one
     * of the UPGRADES keys.
     */
    fun upValue(key: String): Float = UPGRADES.indexOfFirst { it.key == key }
        .let { Save.up[it] * UPGRADES[it].per }

    val startSoldiers get() = upValue("squad").toInt()
    /**
     * The permanent power bonus multiplies with the equipped weapon's level multiplier. Power at
     * level 5 (0.40) with a level-10 weapon gives 1.4 × 2.62 ≈ 3.67.
     */
    val damageMul get() = (1f + upValue("power")) * wDamage(Save.wLevel[Save.equipped])
    val rateMul get() = 1f + upValue("rate")
    val armor get() = upValue("armor")
    val incomeMul get() = 1f + upValue("income")

    // ── EKONOMİ ───────────────────────────────────────────────────────────
    fun levelCoins(level: Int, kills: Int, win: Boolean): Int {
        // A win at level 10 with 50 kills and incomeMul 1.2 gives (240 + 30) × 1.2 = 324 coins. A
        // loss uses the much smaller base.
        val base = if (win) 60 + level * 18 else 15 + level * 4
        return roundTo((base + kills * 0.6f) * incomeMul, 1)
    }
    /**
     * Gems come only from wins, and every fifth level pays 10 gems instead of 2.
     */
    fun levelGems(level: Int, win: Boolean) = if (!win) 0 else (if (level % 5 == 0) 10 else 2)

    fun freeCrateCoins(): Int = 100 + Save.level * 25
    const val FREE_CRATE_MS = 4L * 60 * 60 * 1000   // 4 saatte bir

    /** Gem'e karşı satın alınabilen coin paketleri. */
    class Deal(private val key: String, val gems: Int, val coins: Int) {
        val title get() = key.L
    }
    val DEALS = listOf(
        Deal("POUCH", 20, 0), Deal("BAG", 60, 0), Deal("CHEST", 150, 0))
    /** Paket içeriği seviyeye göre ölçekli. */
    fun dealCoins(i: Int): Int {
        val lv = Save.level
        // The index follows the DEALS order. At level 10 the three packs give 1100, 3700 and 10300
        // coins, which is about 55, 62 and 69 coins per gem.
        return when (i) {
            0 -> 500 + lv * 60
            1 -> 1700 + lv * 200
            else -> 4800 + lv * 550     // en büyük paket her zaman en değerli
        }
    }
    /** Bir kutu açmanın gem maliyeti. */
    const val SUPPLY_GEMS = 45

    /** Kutu ödülünü direkt uygular, etiketini döner. */
    fun openSupply(r: Random = Random): String {
        // The roll is uniform over 0–9. The when branches split it 5/3/2, and passing a seeded
        // Random makes the result repeatable.
        val roll = r.nextInt(10)
        return when {
            roll < 5 -> {               // 5/10 → bol coin
                val c = 900 + Save.level * 120; Save.coins += c
                "+%s COINS".L.format(c)
            }
            roll < 8 -> {               // 3/10 → silah: tavandaysa coin, değilse geliştirme
                val w = Weapon.entries[Save.equipped]
                // The equipped weapon is raised in place only below W_MAX. At the cap, a fixed
                // 2500 coins is given instead.
                if (Save.wLevel[w.ordinal] < W_MAX) { Save.wLevel[w.ordinal]++
                    "${w.title} ${"LV %d".L.format(Save.wLevel[w.ordinal])}" }
                else { Save.coins += 2500
                    "+%s COINS".L.format(2500) }
            }
            else -> { Save.gems += 30; "+%d GEMS".L.format(30) }   // 2/10 → gem
        }
    }

    // ── GÜNLÜK ÖDÜL (7 gün, sonra başa döner) ────────────────────────────
    private val DAILY: List<Pair<Int, Int>> = listOf(       // coin, gem
        150 to 0, 250 to 0, 0 to 10, 500 to 0, 800 to 0, 0 to 20, 1500 to 30)
    /** Günlük ödülün coin kısmı seviyeyle ölçeklenir. */
    fun dailyReward(day: Int): Pair<Int, Int> {
        // day is 1-based and clamped, so 0 or a negative day maps to the first reward and anything
        // past 7 maps to the last. On day 4 at level 5, 500 × 1.5 = 750 coins. The gem part is not
        // scaled.
        val base = DAILY[(day - 1).coerceIn(0, 6)]
        return roundTo(base.first * (1f + Save.level * 0.10f), 10) to base.second
    }

    /** Giriş günü ilerler; aynı gün tekrar çağrılınca false döner. */
    fun loginCheck(today: LocalDate = LocalDate.now()): Boolean {
        val t = today.toString()
        // Dates are compared as ISO strings from LocalDate.toString.
        if (Save.lastLoginDate == t) return false
        // Consecutive days cycle the streak 1→7, since 7 % 7 + 1 = 1. Any gap resets it to 1, and
        // flush persists the change at once.
        Save.loginStreak = if (Save.lastLoginDate == today.minusDays(1).toString())
            Save.loginStreak % 7 + 1 else 1
        Save.lastLoginDate = t
        Save.flush()
        return true
    }

    // ── İNAKTİF KAZANÇ ────────────────────────────────────────────────────
    const val OFFLINE_MAX_H = 8f
    fun offlineCoins(now: Long = System.currentTimeMillis()): Int {
        if (Save.lastSeen <= 0L) return 0
        // Elapsed hours are capped at 8. A clock set backwards gives a negative value, which falls
        // under 0.5 and pays nothing. At level 10, 3 hours pays 120 × 3 = 360 and 20 hours pays
        // 960.
        val h = ((now - Save.lastSeen) / 3_600_000f).coerceAtMost(OFFLINE_MAX_H)
        if (h < 0.5f) return 0
        return ((40 + Save.level * 8) * h).toInt()
    }

    // ── GÖREVLER (günlük 3 + başarımlar) ──────────────────────────────────
    class Mission(val stat: Stat, private val key: String, val base: Int, val perLevel: Float,
                  val coins: Int, val gems: Int) { val text get() = key.L }
    /**
     * List positions are the ids stored in Save.missionIds.
     */
    val MISSIONS = listOf(
        Mission(Stat.KILLS, "Kill %d zombies", 120, 18f, 150, 3),
        Mission(Stat.WINS, "Win %d levels", 2, 0.12f, 180, 5),
        Mission(Stat.BARRELS, "Destroy %d barrels", 10, 0.8f, 120, 2),
        Mission(Stat.RESCUED, "Rescue %d survivors", 8, 0.7f, 140, 3),
        Mission(Stat.GOOD_GATES, "Pass %d blue gates", 5, 0.3f, 120, 2),
        Mission(Stat.BOSSES, "Defeat %d bosses", 2, 0.1f, 200, 5),
        Mission(Stat.COINS, "Earn %d coins", 300, 60f, 150, 3),
        Mission(Stat.UPGRADES, "Buy %d upgrades", 2, 0.1f, 120, 4))
    /** Hedef seviyeyle ölçeklenir; sonuç hep temiz yuvarlanır (50 üstü 10'a). */
    fun missionTarget(id: Int, lvlAtStart: Int = Save.level): Int {
        val m = MISSIONS[id]
        // Kills at level 11 gives 120 + 18 × 10 = 300. Wins at level 11 gives 3.2, which rounds to
        // 3. Coins at level 5 gives 540, already a multiple of 10.
        val raw = m.base + m.perLevel * (lvlAtStart - 1)
        return if (raw > 50f) ((raw / 10f).roundToInt() * 10) else raw.roundToInt()
    }
    fun missionCoins(id: Int) = roundTo(
        MISSIONS[id].coins * (1f + Save.level * 0.12f), 10)

    fun dailyCheck(today: String = LocalDate.now().toString()) {
        // Aynı güne ait set korunur; yeni güne yarım ilerlemeler taşınmaz.
        if (Save.missionDay == today && Save.missionIds.size == DAILY_COUNT) return
        // Seeding from the date string makes the same day pick the same three distinct missions on
        // every call. Picking a new set resets all progress, claims and the bonus flag.
        val r = Random(today.hashCode())
        Save.missionDay = today
        Save.missionIds = MISSIONS.indices.shuffled(r).take(DAILY_COUNT).toIntArray()
        Save.missionProg = IntArray(DAILY_COUNT)
        Save.missionClaimed = BooleanArray(DAILY_COUNT)
        Save.dailyBonusClaimed = false
        Save.flush()
    }

    fun count(s: Stat, n: Int = 1) {
        // Zero and negative amounts are ignored. Otherwise the lifetime stat always grows, and
        // each daily slot whose mission tracks that stat grows too.
        if (n <= 0) return
        Save.stat[s.ordinal] += n
        repeat(Save.missionIds.size) { k ->
            if (MISSIONS[Save.missionIds[k]].stat == s) Save.missionProg[k] += n
        }
    }
    /**
     * The target is recomputed from the current Save.level, so gaining levels during the day
     * raises it.
     */
    fun missionReady(k: Int) = !Save.missionClaimed[k] &&
        Save.missionProg[k] >= missionTarget(Save.missionIds[k])

    class Achievement(val stat: Stat, private val key: String, val tiers: IntArray, val gems: Int) {
        val text get() = key.L
    }
    val ACHIEVEMENTS = listOf(
        Achievement(Stat.KILLS, "Zombie Hunter: kill %d", intArrayOf(500, 2000, 8000, 25000, 80000), 10),
        Achievement(Stat.WINS, "Road Warrior: win %d levels", intArrayOf(5, 15, 40, 100, 250), 10),
        Achievement(Stat.RESCUED, "Savior: rescue %d survivors", intArrayOf(30, 120, 400, 1200), 10),
        Achievement(Stat.BOSSES, "Giant Slayer: defeat %d bosses", intArrayOf(5, 20, 60, 150), 15),
        Achievement(Stat.BARRELS, "Demolition: destroy %d barrels", intArrayOf(50, 200, 700, 2000), 8))
    fun achReady(i: Int): Boolean {
        // achTier[i] is the next unclaimed tier. Once every tier is claimed, this returns false.
        // With 2500 kills at tier 1, the goal is 2000, so it is ready.
        val a = ACHIEVEMENTS[i]; val t = Save.achTier[i]
        return t < a.tiers.size && Save.stat[a.stat.ordinal] >= a.tiers[t]
    }
    /**
     * The daily bonus counts once every mission claim is true and the bonus is still unclaimed.
     * isNotEmpty stops an empty array from passing, since all on an empty array is true.
     */
    fun anyClaimable() = Save.missionIds.indices.any { missionReady(it) } ||
        ACHIEVEMENTS.indices.any { achReady(it) } ||
        (!Save.dailyBonusClaimed && Save.missionClaimed.isNotEmpty() &&
            Save.missionClaimed.all { it })

    // ── yardımcılar ───────────────────────────────────────────────────────
    private fun roundTo(v: Float, nearest: Int) =
        (v / nearest).roundToInt() * nearest
    /**
     * With nearest 1, this is plain rounding to an Int.
     */
    private fun roundTo(v: Double, nearest: Int) =
        (v / nearest).roundToInt() * nearest

    /**
     * This sets the size of the daily set and of the progress and claim arrays made in dailyCheck.
     */
    const val DAILY_COUNT = 3
    const val DAILY_BONUS_GEMS = 15
}
