package com.lorlerel.zombieroad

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

    fun home() { TODO() }
    fun armory() { TODO() }
    fun squad() { TODO() }
    fun missions() { TODO() }
    fun shop() { TODO() }
    fun topBar() { TODO() }
    fun bottomNav() { TODO() }
    fun toastDraw() { TODO() }
    fun settings() { TODO() }
    fun retention() { TODO() }
    fun update(dt: Float) { TODO() }
    fun result(world: World): Boolean = TODO()
}
