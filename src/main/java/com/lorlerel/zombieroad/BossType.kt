package com.lorlerel.zombieroad

/**
 * Boss türleri: model, başlık anahtarı, renklendirme ve ölçek.
 */
enum class BossType(val model: String, private val key: String, val tint: Boolean, val scale: Float) {
    BIG("zombie", "BOSS", true, 2.6f),
    BRUTE("boss_brute", "BRUTE", false, 2.4f),
    BUTCHER("boss_butcher", "BUTCHER", false, 2.3f),
    TOXIC("boss_toxic", "TOXIC", false, 2.4f);

    val title get() = key.L

    companion object {
        /** Set sırası: ilkinde Big Zombie, sonraki setlerde özel canavarlar sırayla */
        fun forLevel(n: Int): BossType {
            // Level 1, and also 0 or negative values, always get the big zombie.
            if (n <= 1) return BIG
            val rotate = listOf(BRUTE, BUTCHER, TOXIC)
            // Level 2 gives BRUTE, 3 BUTCHER, 4 TOXIC, then 5 wraps to BRUTE. The n <= 1 guard
            // above keeps (n - 2) from going negative.
            return rotate[(n - 2) % rotate.size]
        }
    }
}
