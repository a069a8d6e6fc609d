/*
 * Keeps all persistent player progress in one singleton: fields live in memory, load fills them
 * from libGDX Preferences and flush writes them all back. Arrays are stored as comma-joined
 * strings, written by flush and decoded through ints on load. load must run first, because it
 * assigns the preferences handle that flush and reset use. reset wipes the stored keys and
 * reloads, which returns every field to its default.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

object Save {
  /**
   * As a lateinit property, reading it before load has run throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var preferences: Preferences

  var level = 1
  var coins = 0
  var gems = 0
  var equipped = 0
  /**
   * Holds one ownership flag per Weapon entry, indexed by the entry's position.
   */
  val owned = BooleanArray(Weapon.entries.size)
  /**
   * Each weapon level defaults to 1, and load keeps that default for entries it cannot read.
   */
  val wLevel = IntArray(Weapon.entries.size) { 1 }
  val up = IntArray(Meta.UPGRADES.size)
  var sfxOn = true
  var musicOn = true
  var freeCrateAt = 0L
  var runs = 0
  var launches = 0
  var reviewAsked = false

  // reklamla kazanılan altın — gün + kalan hak
  var adCoinsDay = ""
  var adCoinsLeft = 5

  // günlük giriş serisi
  var loginStreak = 0
  var lastLoginDate = ""

  // son görülme zamanı
  var lastSeen = 0L

  // dil tercihi
  var lang = ""

  // bildirim tercihi + bir kez sorulduğu bilgisi
  var notifyOn = true
  var notifyAsked = false

  // günlük görevler: gün, görev id'leri, ilerleme, alınanlar
  var missionDay = ""
  /**
   * These start empty; load sizes missionProg and missionClaimed to the length of missionIds so
   * all three line up by index.
   */
  var missionIds = IntArray(0)
  var missionProg = IntArray(0)
  var missionClaimed = BooleanArray(0)
  var dailyBonusClaimed = false

  // başarımlar: seviye (tier) ve istatistikler (kalıcı sayaçlar)
  val achTier = IntArray(Meta.ACHIEVEMENTS.size)
  val stat = LongArray(Stat.entries.size)

  fun load() {
    preferences = Gdx.app.getPreferences("zroute")
    level = preferences.getInteger("level", 1)
    coins = preferences.getInteger("coins", 0)
    gems = preferences.getInteger("gems", 0)
    equipped = preferences.getInteger("equipped", 0)
    // Stored as "1"/"0". Any entry missing from the saved string reads as 0, so it loads as not
    // owned.
    ints("owned", Weapon.entries.size).forEachIndexed { i, v -> owned[i] = v == 1 }
    // Weapon 0 is forced to owned on every load, whatever the stored value says.
    owned[0] = true
    // The default of 1 fills missing or unparsable entries: with three weapons, "3,x" loads as
    // [3,1,1].
    ints("wlevel", Weapon.entries.size, 1).copyInto(wLevel)
    ints("up", up.size).copyInto(up)
    sfxOn = preferences.getBoolean("sfx", true)
    musicOn = preferences.getBoolean("music", true)
    freeCrateAt = preferences.getLong("freeCrate", 0L)
    runs = preferences.getInteger("runs", 0)
    launches = preferences.getInteger("launches", 0)
    reviewAsked = preferences.getBoolean("reviewAsked", false)
    adCoinsDay = preferences.getString("adCoinsDay", "")
    adCoinsLeft = preferences.getInteger("adCoinsLeft", 5)
    loginStreak = preferences.getInteger("loginStreak", 0)
    lastLoginDate = preferences.getString("lastLogin", "")
    lastSeen = preferences.getLong("lastSeen", 0L)
    lang = preferences.getString("lang", "")
    notifyOn = preferences.getBoolean("notify", true)
    notifyAsked = preferences.getBoolean("notifyAsked", false)
    missionDay = preferences.getString("mday", "")
    // An n of 0 means the array takes as many ids as were stored.
    missionIds = ints("mids", 0)
    missionProg = ints("mprog", missionIds.size)
    missionClaimed = ints("mclaim", missionIds.size).map { it == 1 }.toBooleanArray()
    dailyBonusClaimed = preferences.getBoolean("mbonus", false)
    ints("ach", achTier.size).copyInto(achTier)
    // Entries that do not parse are skipped, and slots past the parsed count are set to 0.
    preferences.getString("stat", "").split(",").mapNotNull { it.toLongOrNull() }.let { s ->
      for (i in stat.indices) stat[i] = if (i < s.size) s[i] else 0L
    }
  }

  /**
   * Decodes a comma list into exactly n ints, or into the stored count when n is 0. Bad entries
   * become def, and the result is padded or truncated: "2,5" with n=3 gives [2,5,0]. An empty
   * string gives n copies of def.
   */
  private fun ints(key: String, n: Int, def: Int = 0): IntArray {
    val s = preferences.getString(key, "")
    val l = if (s.isEmpty()) emptyList() else s.split(",").map { it.toIntOrNull() ?: def }
    return IntArray(if (n == 0) l.size else n) { i -> l.getOrElse(i) { def } }
  }

  /**
   * The put calls only stage values; nothing is persisted until preferences.flush() at the end.
   */
  fun flush() {
    preferences.putInteger("level", level)
    preferences.putInteger("coins", coins)
    preferences.putInteger("gems", gems)
    preferences.putInteger("equipped", equipped)
    preferences.putString("owned", owned.joinToString(",") { if (it) "1" else "0" })
    preferences.putString("wlevel", wLevel.joinToString(","))
    preferences.putString("up", up.joinToString(","))
    preferences.putBoolean("sfx", sfxOn)
    preferences.putBoolean("music", musicOn)
    preferences.putLong("freeCrate", freeCrateAt)
    preferences.putInteger("runs", runs)
    preferences.putInteger("launches", launches)
    preferences.putBoolean("reviewAsked", reviewAsked)
    preferences.putString("adCoinsDay", adCoinsDay)
    preferences.putInteger("adCoinsLeft", adCoinsLeft)
    preferences.putInteger("loginStreak", loginStreak)
    preferences.putString("lastLogin", lastLoginDate)
    preferences.putLong("lastSeen", lastSeen)
    preferences.putString("lang", lang)
    preferences.putBoolean("notify", notifyOn)
    preferences.putBoolean("notifyAsked", notifyAsked)
    preferences.putString("mday", missionDay)
    preferences.putString("mids", missionIds.joinToString(","))
    preferences.putString("mprog", missionProg.joinToString(","))
    preferences.putString("mclaim", missionClaimed.joinToString(",") { if (it) "1" else "0" })
    preferences.putBoolean("mbonus", dailyBonusClaimed)
    preferences.putString("ach", achTier.joinToString(","))
    preferences.putString("stat", stat.joinToString(","))
    preferences.flush()
  }

  /**
   * After the clear, load reads every key with its default, so the in-memory state matches a fresh
   * install.
   */
  fun reset() {
    preferences.clear()
    preferences.flush()
    load()
  }
}
