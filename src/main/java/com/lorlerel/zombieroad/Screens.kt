package com.lorlerel.zombieroad

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** The lobby tabs, settings, retention pop-ups and the result screen, drawn with [Hud]. */
class Screens(private val hud: Hud, private val sfx: Sfx) {
    var onPlay: () -> Unit = {}
    var adReady: () -> Boolean = { false }
    var showAd: (String, () -> Unit) -> Boolean = { _, _ -> false }
    var privacyRequired: () -> Boolean = { false }
    var privacyOptions: () -> Unit = {}
    var requestNotifications: () -> Unit = {}
    var notificationsGranted: () -> Boolean = { true }
    var onLangChanged: () -> Unit = {}
    var onSquadChanged: () -> Unit = {}
    var onSoundChanged: () -> Unit = {}
    var tab = Tab.HOME
    var dailyDay = 0
    var offlineCoins = 0

    private var settingsOpen = false
    private var toastMsg = ""
    private var toastT = 0f
    // Pop-ups come one at a time: daily reward, welcome back, then the one-time notification ask.
    private val askNow get() = !Save.notifyAsked && !notificationsGranted()
    private val popup get() = dailyDay > 0 || offlineCoins > 0 || askNow
    // Layers are drawn tab first, pop-ups last; a tap goes to the first hit test that matches, so
    // what lies under an open layer is drawn without hit tests.
    private val modal get() = settingsOpen || popup

    companion object {
        val ORANGE = Color(1f, 0.55f, 0.12f, 1f); val GREEN = Color(0.2f, 0.72f, 0.25f, 1f)
        val BLUE = Color(0.2f, 0.5f, 0.95f, 1f); val GREY = Color(0.42f, 0.42f, 0.46f, 1f)
        val GOLD = Color(1f, 0.85f, 0.25f, 1f); val RED = Color(1f, 0.35f, 0.3f, 1f)
        val ROW = Color(0.1f, 0.08f, 0.07f, 0.82f); val BOX = Color(0.16f, 0.13f, 0.11f, 0.97f)
        val DIM = Color(0f, 0f, 0f, 0.65f); val FADED = Color(1f, 1f, 1f, 0.65f)
    }

    fun update(dt: Float) { toastT -= dt }
    private fun toast(s: String) { toastMsg = s; toastT = 2.2f }

    fun toastDraw() {
        if (toastT <= 0f) return
        val a = minOf(1f, toastT * 3f); val y = hud.h - 330f
        hud.panel(120f, y - 50f, hud.w - 240f, 100f, Color(0f, 0f, 0f, 0.8f * a))
        hud.text(toastMsg, hud.w / 2f, y, 48, Color(1f, 1f, 1f, a), wrap = hud.w - 280f)
    }

    /** hud.button with a click; under an open layer ([live] false) it is only drawn. */
    private fun btn(label: String, x: Float, y: Float, w: Float, h: Float, color: Color, size: Int = 48,
                    live: Boolean = !modal): Boolean {
        if (!live) { hud.panel(x, y, w, h, color); hud.text(label, x + w / 2f, y + h / 2f, size); return false }
        return hud.button(label, x, y, w, h, color, size).also { if (it) sfx.play("click") }
    }

    /** A button showing a price: currency icon and amount. */
    private fun priceBtn(n: Int, icon: String, x: Float, y: Float, w: Float, h: Float, color: Color): Boolean {
        val t = btn("", x, y, w, h, color)
        hud.icon(icon, x + w / 2f - 75f, y + h / 2f, 64f); hud.text("" + n, x + w / 2f + 25f, y + h / 2f, 48)
        return t
    }

    /** Takes [n] coins or gems when there are enough, else says so. */
    private fun pay(n: Int, item: String, gems: Boolean = false): Boolean {
        if ((if (gems) Save.gems else Save.coins) < n) { toast(if (gems) "NOT ENOUGH GEMS" else "NOT ENOUGH COINS"); return false }
        if (gems) Save.gems -= n else Save.coins -= n
        Analytics.spend(if (gems) "gems" else "coins", n, item); sfx.play("upgrade")
        return true
    }

    private fun earn(coins: Int, gems: Int, source: String) {
        Save.coins += coins; Save.gems += gems
        if (coins > 0) Analytics.earn("coins", coins, source)
        if (gems > 0) Analytics.earn("gems", gems, source)
        sfx.play("coin"); Save.flush()
    }

    // ---- top bar, bottom nav ----

    fun topBar() {
        val W = hud.w; val y = hud.h - 150f
        hud.nine("pill", 30f, y, 340f, 90f, Color.WHITE, 0.9f)
        hud.icon("coin", 80f, y + 45f, 80f); hud.text("" + Save.coins, 230f, y + 45f, 48)
        hud.nine("pill", 400f, y, 260f, 90f, Color.WHITE, 0.9f)
        hud.icon("gem", 450f, y + 45f, 80f); hud.text("" + Save.gems, 555f, y + 45f, 48)
        hud.icon("settings", W - 90f, y + 45f, 100f)
        if (!modal && hud.tapped(W - 160f, y - 20f, 140f, 130f)) { sfx.play("click"); settingsOpen = true }
    }

    fun bottomNav() {
        val tw = hud.w / 5f
        hud.rect(0f, 0f, hud.w, 200f, Color(0.07f, 0.06f, 0.05f, 0.92f))
        for (t in Tab.entries) {
            val x = t.ordinal * tw; val on = t == tab
            if (on) hud.nine("btn_orange", x + 6f, 8f, tw - 12f, 184f)
            hud.icon(t.icon, x + tw / 2f, 122f, if (on) 100f else 80f, if (on) Color.WHITE else FADED)
            hud.text(t.title, x + tw / 2f, 40f, 34, if (on) Color.WHITE else FADED)
            if (t == Tab.MISSIONS && Meta.anyClaimable()) {
                hud.panel(x + tw - 64f, 140f, 48f, 48f, Color(0.9f, 0.15f, 0.12f, 1f)); hud.text("!", x + tw - 40f, 164f, 34)
            }
            if (!modal && hud.tapped(x, 0f, tw, 200f) && !on) {
                sfx.play("click"); tab = t; Analytics.screen(t.name.lowercase())
            }
        }
    }

    // ---- tabs ----

    fun home() {
        val W = hud.w; val y = hud.h * 0.68f
        hud.nine("ribbon", W / 2f - 400f, y - 10f, 800f, 150f)
        hud.text("STAGE %d".L.format(Save.level), W / 2f, y + 65f, 96)
        hud.text(Biome.forLevel(Save.level).title, W / 2f, y - 70f, 64, GOLD)
        if (btn("BATTLE", W / 2f - 280f, 330f, 560f, 180f, ORANGE, 96)) onPlay()
    }

    fun armory() {
        val W = hud.w; var y = hud.h - 300f
        hud.text("ARMORY", W / 2f, y, 64, GOLD)
        for (w in Weapon.entries) {
            val i = w.ordinal; val name = w.name.lowercase(); y -= 250f
            hud.panel(40f, y - 110f, W - 80f, 220f, ROW)
            hud.text(w.title, 80f, y + 45f, 48, if (i == Save.equipped) GOLD else Color.WHITE, align = Align.left)
            when {
                !Save.owned[i] && Save.level < Meta.W_UNLOCK_LEVEL[i] -> {
                    hud.icon("lock", W - 220f, y, 100f)
                    hud.text("LEVEL %d".L.format(Meta.W_UNLOCK_LEVEL[i]), 80f, y - 45f, 34, FADED, align = Align.left)
                }
                !Save.owned[i] -> if (priceBtn(Meta.W_PRICE[i], "coin", W - 380f, y - 65f, 300f, 130f, GREEN)
                    && pay(Meta.W_PRICE[i], "weapon_$name")) {
                    Save.owned[i] = true; Save.equipped = i; Save.flush()
                    Analytics.weaponUnlock(name); Analytics.equip(name)
                    toast("%s UNLOCKED".L.format(w.title)); onSquadChanged()
                }
                else -> {
                    val lv = Save.wLevel[i]
                    hud.text("LV %d".L.format(lv), 80f, y - 45f, 34, FADED, align = Align.left)
                    if (i == Save.equipped) btn("EQUIPPED", W - 680f, y - 55f, 270f, 110f, GREY, 34, live = false)
                    else if (btn("EQUIP", W - 680f, y - 55f, 270f, 110f, BLUE, 34)) {
                        Save.equipped = i; Save.flush(); Analytics.equip(name); onSquadChanged()
                    }
                    if (lv >= Meta.W_MAX) hud.text("MAX", W - 230f, y, 64, GOLD)
                    else if (priceBtn(Meta.wUpgradeCost(w, lv), "coin", W - 380f, y - 65f, 300f, 130f, GREEN)
                        && pay(Meta.wUpgradeCost(w, lv), "weapon_upgrade_$name")) {
                        Save.wLevel[i]++; Meta.count(Stat.UPGRADES); Save.flush()
                        Analytics.weaponUpgrade(name, Save.wLevel[i])
                        if (i == Save.equipped) onSquadChanged()
                    }
                }
            }
        }
    }

    fun squad() {
        val W = hud.w; var y = hud.h - 300f
        hud.text("SQUAD", W / 2f, y, 64, GOLD)
        for ((i, u) in Meta.UPGRADES.withIndex()) {
            val lv = Save.up[i]; y -= 250f
            hud.panel(40f, y - 110f, W - 80f, 220f, ROW)
            hud.nine("slot", 70f, y - 80f, 160f, 160f); hud.icon(u.icon, 150f, y, 120f)
            hud.text(u.title, 260f, y + 55f, 48, align = Align.left)
            hud.text(u.fmt(lv), 260f, y - 5f, 34, GOLD, align = Align.left)
            hud.text("LV %d".L.format(lv) + " / " + u.max, 260f, y - 60f, 34, FADED, align = Align.left)
            if (lv >= u.max) hud.text("MAX", W - 230f, y, 64, GOLD)
            else if (priceBtn(Meta.upCost(i), "coin", W - 380f, y - 65f, 300f, 130f, GREEN)
                && pay(Meta.upCost(i), "upgrade_${u.key}")) {
                Save.up[i]++; Meta.count(Stat.UPGRADES); Save.flush(); Analytics.upgrade(u.key, Save.up[i])
                if (u.key != "income") onSquadChanged()   // income is not read by World.start
            }
        }
    }

    /** One goal row: text, progress, reward; CLAIM when [ready], a tick or MAX when done. */
    private fun goal(y: Float, text: String, prog: Long, target: Int, coins: Int, gems: Int,
                     ready: Boolean, done: Boolean, max: Boolean = false): Boolean {
        val W = hud.w
        hud.panel(40f, y - 60f, W - 80f, 120f, ROW)
        hud.text(text, 70f, y + 24f, 34, align = Align.left)
        hud.bar(70f, y - 44f, 420f, 32f, (prog.toFloat() / target).coerceIn(0f, 1f), GREEN)
        hud.text("" + minOf(prog, target.toLong()) + "/" + target, 280f, y - 28f, 34)
        var x = 540f
        if (coins > 0) { hud.icon("coin", x, y - 28f, 44f); hud.text("" + coins, x + 30f, y - 28f, 34, align = Align.left); x += 140f }
        if (gems > 0) { hud.icon("gem", x, y - 28f, 44f); hud.text("" + gems, x + 30f, y - 28f, 34, align = Align.left) }
        return when {
            max -> { hud.text("MAX", W - 165f, y, 48, GOLD); false }
            done -> { hud.icon("check", W - 165f, y, 80f); false }
            else -> ready && btn("CLAIM", W - 270f, y - 45f, 210f, 90f, GREEN, 34)
        }
    }

    fun missions() {
        val W = hud.w; var y = hud.h - 280f
        val left = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay())
        hud.text("DAILY", 70f, y, 64, GOLD, align = Align.left)
        hud.text("NEW IN %dH %dM".L.format(left.toHours(), left.toMinutes() % 60), W - 70f, y, 34, FADED, align = Align.right)
        for (k in Save.missionIds.indices) {
            val id = Save.missionIds[k]; val m = Meta.MISSIONS[id]; val t = Meta.missionTarget(id); y -= 135f
            if (goal(y, m.text.format(t), Save.missionProg[k].toLong(), t, Meta.missionCoins(id), m.gems,
                    Meta.missionReady(k), Save.missionClaimed[k])) {
                Save.missionClaimed[k] = true; Analytics.missionClaim(m.stat.name.lowercase())
                earn(Meta.missionCoins(id), m.gems, "mission")
            }
        }
        // the bonus for claiming all three
        val claimed = Save.missionClaimed.count { it }; y -= 135f
        if (goal(y, "ALL DAILY DONE".L, claimed.toLong(), Meta.DAILY_COUNT, 0, Meta.DAILY_BONUS_GEMS,
                claimed == Meta.DAILY_COUNT && !Save.dailyBonusClaimed, Save.dailyBonusClaimed)) {
            Save.dailyBonusClaimed = true; earn(0, Meta.DAILY_BONUS_GEMS, "daily_bonus")
        }
        y -= 120f
        hud.text("ACHIEVEMENTS", 70f, y, 64, GOLD, align = Align.left)
        for ((i, a) in Meta.ACHIEVEMENTS.withIndex()) {
            val tier = Save.achTier[i]; val t = a.tiers[minOf(tier, a.tiers.size - 1)]; y -= 135f
            if (goal(y, a.text.format(t), Save.stat[a.stat.ordinal], t, 0, a.gems, Meta.achReady(i), false, tier >= a.tiers.size)) {
                Save.achTier[i]++; Analytics.achievement(a.stat.name.lowercase(), Save.achTier[i])
                earn(0, a.gems, "achievement")
            }
        }
    }

    fun shop() {
        val W = hud.w; val now = System.currentTimeMillis(); var y = hud.h - 450f
        hud.text("SHOP", W / 2f, hud.h - 290f, 64, GOLD)
        // free crate every FREE_CRATE_MS
        hud.panel(40f, y - 100f, W - 80f, 200f, ROW)
        hud.icon("crate", 150f, y, 150f)
        hud.text("FREE SUPPLIES", 250f, y + 40f, 48, align = Align.left)
        hud.icon("coin", 275f, y - 40f, 50f); hud.text("" + Meta.freeCrateCoins(), 310f, y - 40f, 48, align = Align.left)
        if (now >= Save.freeCrateAt) {
            if (btn("FREE", W - 340f, y - 60f, 260f, 120f, GREEN)) {
                val c = Meta.freeCrateCoins(); Save.freeCrateAt = now + Meta.FREE_CRATE_MS
                Analytics.shop("free_supplies"); earn(c, 0, "free_supplies"); toast("+%s COINS".L.format(c))
            }
        } else {
            val s = (Save.freeCrateAt - now) / 1000
            hud.text("%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60), W - 210f, y, 48, FADED)
        }
        // supply crate for gems
        y -= 230f
        hud.panel(40f, y - 100f, W - 80f, 200f, ROW)
        hud.icon("gift", 150f, y, 150f)
        hud.text("SUPPLY CRATE", 250f, y + 45f, 48, align = Align.left)
        hud.text("coins, gems or", 250f, y - 10f, 34, FADED, align = Align.left)
        hud.text("weapon level", 250f, y - 55f, 34, FADED, align = Align.left)
        if (priceBtn(Meta.SUPPLY_GEMS, "gem", W - 340f, y - 60f, 260f, 120f, BLUE) && pay(Meta.SUPPLY_GEMS, "supply_crate", true)) {
            val lv = Save.wLevel[Save.equipped]
            toast(Meta.openSupply()); Analytics.shop("supply_crate"); sfx.play("coin"); Save.flush()
            if (Save.wLevel[Save.equipped] != lv) onSquadChanged()
        }
        // coin deals for gems
        y -= 310f
        for ((i, d) in Meta.DEALS.withIndex()) {
            val x = 40f + i * 340f; val c = Meta.dealCoins(i)
            hud.panel(x, y - 150f, 320f, 300f, ROW)
            hud.text(d.title, x + 160f, y + 110f, 48, GOLD)
            hud.icon("coin", x + 160f, y + 30f, 90f + i * 20f)
            hud.text("" + c, x + 160f, y - 50f, 48)
            if (priceBtn(d.gems, "gem", x + 20f, y - 140f, 280f, 70f, BLUE) && pay(d.gems, "deal_$i", true)) {
                Analytics.shop("deal_$i"); earn(c, 0, "deal"); toast("+%s COINS".L.format(c))
            }
        }
        // coins by rewarded ad, five a day
        y -= 270f
        val today = LocalDate.now().toString()
        if (Save.adCoinsDay != today) { Save.adCoinsDay = today; Save.adCoinsLeft = 5 }
        hud.panel(40f, y - 100f, W - 80f, 200f, ROW)
        hud.icon("play", 150f, y, 120f)
        hud.text("FREE COINS", 250f, y + 40f, 48, align = Align.left)
        hud.text("%d/5 TODAY".L.format(Save.adCoinsLeft), 250f, y - 40f, 34, FADED, align = Align.left)
        val ready = adReady()
        if (Save.adCoinsLeft <= 0) hud.text("TOMORROW", W - 210f, y, 48, FADED)
        else if (btn("WATCH", W - 340f, y - 60f, 260f, 120f, if (ready) ORANGE else GREY, 48, !modal && ready)) showAd("free_coins") {
            val c = Meta.freeCrateCoins(); Save.adCoinsLeft--
            Analytics.shop("free_coins"); earn(c, 0, "rewarded_ad"); toast("+%s COINS".L.format(c))
        }
        hud.text("Gems: missions, achievements, bosses (every 5th level)", W / 2f, y - 160f, 34, FADED, wrap = W - 120f)
    }

    // ---- settings ----

    private fun onOff(b: Boolean) = if (b) "ON" else "OFF"
    private fun changed(key: String, value: String) { Analytics.settingsChange(key, value.lowercase()); Save.flush() }

    fun settings() {
        if (!settingsOpen) return
        val W = hud.w; val live = !popup
        val privacy = privacyRequired(); val ph = 280f + (if (privacy) 5 else 4) * 150f; val py = hud.h / 2f - ph / 2f
        hud.rect(0f, 0f, W, hud.h, DIM)
        hud.panel(60f, py, W - 120f, ph, BOX)
        hud.text("SETTINGS", W / 2f, py + ph - 90f, 64, GOLD)
        hud.icon("close", W - 140f, py + ph - 80f, 80f)
        if (live && hud.tapped(W - 210f, py + ph - 150f, 140f, 140f)) { sfx.play("click"); settingsOpen = false }
        var y = py + ph - 250f
        fun row(label: String, value: String, color: Color): Boolean {
            hud.text(label, 100f, y, 48, align = Align.left)
            return btn(value, W - 440f, y - 55f, 340f, 110f, color, 48, live).also { y -= 150f }
        }
        if (row("SOUND", onOff(Save.sfxOn), if (Save.sfxOn) GREEN else GREY)) {
            Save.sfxOn = !Save.sfxOn; changed("sound", onOff(Save.sfxOn)); onSoundChanged()
        }
        if (row("MUSIC", onOff(Save.musicOn), if (Save.musicOn) GREEN else GREY)) {
            Save.musicOn = !Save.musicOn; changed("music", onOff(Save.musicOn)); onSoundChanged()
        }
        if (row("LANGUAGE", Lang.NAMES[Lang.code] ?: Lang.code, BLUE)) {
            val c = Lang.next(); Lang.set(c); Save.lang = c; changed("language", c); onLangChanged()
        }
        if (row("NOTIFICATIONS", onOff(Save.notifyOn), if (Save.notifyOn) GREEN else GREY)) {
            Save.notifyOn = !Save.notifyOn; changed("notifications", onOff(Save.notifyOn))
            if (Save.notifyOn && !notificationsGranted()) requestNotifications()
        }
        if (privacy && row("PRIVACY", "OPEN", BLUE)) privacyOptions()
        if (live) hud.consumeTap()   // taps elsewhere stay in the window
    }

    // ---- retention pop-ups ----

    fun retention() {
        if (!popup) return
        val W = hud.w; val cy = hud.h / 2f
        hud.rect(0f, 0f, W, hud.h, DIM)
        hud.panel(60f, cy - 440f, W - 120f, 880f, BOX)
        when {
            dailyDay > 0 -> {
                hud.text("DAILY REWARD", W / 2f, cy + 350f, 64, GOLD)
                hud.text("DAY %d".L.format(dailyDay), W / 2f, cy + 260f, 48)
                for (d in 1..7) {
                    val (c, g) = Meta.dailyReward(d); val x = 100f + (d - 1) * 126f
                    hud.nine(if (d == dailyDay) "btn_orange" else "slot", x, cy - 60f, 116f, 240f)
                    hud.text("" + d, x + 58f, cy + 145f, 34)
                    hud.icon(if (c > 0) "coin" else "gem", x + 58f, cy + 70f, 70f)
                    if (c > 0) hud.text("" + c, x + 58f, cy + 5f, 34)
                    if (g > 0) hud.text("" + g, x + 58f, cy - (if (c > 0) 35f else 5f), 34, Color(0.6f, 0.9f, 1f, 1f))
                    if (d < dailyDay) hud.icon("check", x + 58f, cy + 70f, 80f)
                }
                val (c, g) = Meta.dailyReward(dailyDay)
                if (btn("CLAIM", W / 2f - 230f, cy - 380f, 460f, 140f, GREEN, 64, true)) { dailyDay = 0; earn(c, g, "daily_reward") }
            }
            offlineCoins > 0 -> {
                hud.text("WELCOME BACK!", W / 2f, cy + 350f, 64, GOLD)
                hud.text("Your camp collected supplies", W / 2f, cy + 230f, 48, wrap = W - 200f)
                hud.text("while you were away", W / 2f, cy + 165f, 48, wrap = W - 200f)
                hud.icon("coin", W / 2f - 150f, cy - 20f, 140f); hud.text("" + offlineCoins, W / 2f - 60f, cy - 20f, 96, align = Align.left)
                if (btn("COLLECT", W / 2f - 230f, cy - 380f, 460f, 140f, GREEN, 64, true)) {
                    val c = offlineCoins; offlineCoins = 0; earn(c, 0, "offline")
                }
            }
            else -> {
                hud.text("STAY IN THE FIGHT", W / 2f, cy + 350f, 64, GOLD)
                hud.icon("bell", W / 2f, cy + 130f, 220f)
                hud.text("Get notified when free supplies", W / 2f, cy - 70f, 48, wrap = W - 200f)
                hud.text("and daily rewards are ready.", W / 2f, cy - 135f, 48, wrap = W - 200f)
                val yes = btn("YES", W / 2f - 390f, cy - 380f, 360f, 140f, GREEN, 64, true)
                val later = btn("LATER", W / 2f + 30f, cy - 380f, 360f, 140f, GREY, 64, true)
                if (yes || later) { Save.notifyAsked = true; Save.flush(); if (yes) requestNotifications() }
            }
        }
        hud.consumeTap()
    }

    // ---- result ----

    fun result(world: World): Boolean {
        val W = hud.w; val cy = hud.h / 2f; val win = world.state == World.State.WIN
        hud.rect(0f, 0f, W, hud.h, DIM)
        if (win) hud.spin("rays", W / 2f, cy + 520f, 900f, world.stateT * 20f, Color(1f, 0.78f, 0.3f, 0.35f))
        hud.nine("ribbon", W / 2f - 420f, cy + 440f, 840f, 160f)
        hud.text(if (win) "VICTORY" else "SQUAD LOST", W / 2f, cy + 520f, 96, if (win) GOLD else RED, wrap = 800f)
        hud.text("LEVEL %d".L.format(world.level.n), W / 2f, cy + 370f, 64)
        hud.panel(140f, cy - 140f, W - 280f, 440f, BOX)
        hud.text("REWARDS", W / 2f, cy + 240f, 48, GOLD)
        for ((k, p) in listOf("coin" to world.runCoins, "gem" to world.runGems, "skull" to world.kills).withIndex()) {
            hud.icon(p.first, W / 2f - 130f, cy + 140f - k * 100f, 80f)
            hud.text("" + p.second, W / 2f - 60f, cy + 140f - k * 100f, 64, align = Align.left)
        }
        var by = cy - 320f
        if (win && !world.doubled && adReady()) {
            if (btn("x2 COINS", W / 2f - 270f, by, 540f, 140f, ORANGE, 64, true)) showAd("double_coins") { world.doubleCoins() }
            by -= 180f
        }
        if (!win && world.canRevive() && adReady()) {
            if (btn("REVIVE", W / 2f - 270f, by, 540f, 140f, BLUE, 64, true)) showAd("revive") { world.revive() }
            by -= 180f
        }
        val done = btn(if (win) "CONTINUE" else "RETRY", W / 2f - 270f, by, 540f, 140f, GREEN, 64, true)
        hud.consumeTap()
        return done
    }
}
