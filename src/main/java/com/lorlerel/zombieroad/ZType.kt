/*
 * Zombie types: model, hp and speed factors, scale, hit radius, first level where the type
 * appears, spawn weight, chance to drop crystals, and crystal count. avgHp and pick use only the
 * types unlocked at a level: avgHp returns the weight-averaged hp factor, and pick draws a
 * weighted type from rnd in [0, 1).
 */
package com.lorlerel.zombieroad

enum class ZType(val model: String, val hp: Float, val speed: Float, val scale: Float, val radius: Float, val minLevel: Int, val weight: Float, val drop: Float, val crystals: Int = 1) {
    BASIC ("zombie",        1.0f, 1.0f, 1.00f, 0.32f, 1, 1.00f, 0.35f),
    RUNNER("zombie_runner", 0.6f, 1.8f, 0.97f, 0.30f, 2, 0.45f, 0.30f),
    WORKER("zombie_worker", 1.4f, 1.0f, 1.03f, 0.34f, 3, 0.50f, 0.40f),
    FAT   ("zombie_fat",    4.0f, 0.6f, 1.12f, 0.50f, 4, 0.15f, 1.00f, crystals = 2),
    COP   ("zombie_cop",    2.0f, 0.9f, 1.03f, 0.34f, 5, 0.35f, 0.50f);

    companion object {
        fun avgHp(level: Int): Float {
            val open = entries.filter { level >= it.minLevel }
            return open.sumOf { (it.weight * it.hp).toDouble() }.toFloat() / open.sumOf { it.weight.toDouble() }.toFloat()
        }
        fun pick(level: Int, rnd: Float): ZType {
            val open = entries.filter { level >= it.minLevel }
            // Example at level 2 (BASIC 1.0, RUNNER 0.45): rnd 0.8 gives t = 1.16; subtracting 1.0
            // leaves 0.16, subtracting 0.45 gives −0.29, so RUNNER is picked.
            var t = rnd * open.sumOf { it.weight.toDouble() }.toFloat()
            for (z in open) { t -= z.weight; if (t <= 0f) return z }
            // Covers rounding when t never drops to zero.
            return open.last()
        }
    }
}
