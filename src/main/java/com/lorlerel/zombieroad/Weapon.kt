/*
 * Weapon catalogue in upgrade order: model and sound key, damage per pellet, shots per second per
 * soldier, pellets per shot, lateral spread and an upgrade tier that only barrel rewards compare.
 * next() clamps at the last entry, so MINIGUN.next() is MINIGUN.
 */
package com.lorlerel.zombieroad

enum class Weapon(val file: String, val dmg: Float, val rate: Float, val pellets: Int, val spread: Float, val tier: Int, private val key: String) {
    PISTOL ("gun_pistol",  1.0f, 2.6f,  1, 0f,   0, "PISTOL"),
    SMG    ("gun_smg",     1.0f, 7.0f,  1, 0.04f, 1, "SMG"),
    RIFLE  ("gun_rifle",   2.0f, 6.0f,  1, 0.02f, 2, "RIFLE"),
    // Saçma: atış başına 5 parça, geniş saçılım.
    SHOTGUN("gun_shotgun", 1.6f, 1.6f,  5, 0.12f, 3, "SHOTGUN"),
    MINIGUN("gun_minigun", 1.5f, 14f,   1, 0.06f, 4, "MINIGUN");
    val title get() = key.L
    fun next(): Weapon = entries[minOf(ordinal + 1, entries.size - 1)]
}
