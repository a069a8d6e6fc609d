/*
 * Builds a level as a list of road events placed by distance z. Level 1 is laid out by hand; any
 * other level is generated from a random source seeded by its number, so the same number always
 * gives the same layout. gen moves a z cursor forward through a fixed sequence of chunk kinds
 * (weapon and bonus branch, gates, fight), then appends a final horde, two bombs and the boss.
 */
package com.lorlerel.zombieroad

import kotlin.random.Random

class Level(val n: Int, val events: List<Ev>) {
    /**
     * The farthest event, which both builders make the boss; an empty event list would throw.
     */
    val length: Float = events.maxOf { it.z }

    companion object {
        fun make(n: Int): Level = if (n == 1) first() else gen(n)

        private fun first() = Level(1, listOf(
            // — opportunitaires, dès le départ : une mitraillette cachée, des rescapés —
            Ev.Barrel(16f, 0f, 3, Reward.Gun(Weapon.SMG)),
            Ev.Barrel(16f, 2.9f, 6, Reward.Survivors(1)),
            Ev.Barrel(16f, -2.9f, 6, Reward.Survivors(2)),
            // — chauffe —
            Ev.Horde(32f, 6, 5f, 1.0f, -2.5f, 2.5f),
            Ev.Gates(46f, 5, -10),
            // — le fusil + rescapés —
            Ev.Barrel(58f, 1.5f, 10, Reward.Gun(Weapon.RIFLE)),
            Ev.Barrel(58f, -2.6f, 8, Reward.Survivors(2)),
            Ev.Horde(70f, 16, 9f, 1.5f),
            // — opportunitaire mid-level : compétence —
            Ev.Barrel(76f, 0f, 6, Reward.Skill),
            Ev.Gates(88f, -5, 3),
            // — assaut final, piège —
            Ev.Horde(102f, 32, 14f, 2f),
            Ev.Bomb(107f, -0.8f, 4),
            Ev.Boss(128f, 120f)
        ))

        private fun gen(n: Int): Level {
            // Every layout decision draws from r in a fixed order, so adding or moving one draw
            // changes all later placements of every generated level.
            val r = Random(n * 7919 + 13)
            val ev = ArrayList<Ev>()
            var z = 20f; var wTier = Weapon.PISTOL
            // Zombie HP grows quadratically: 1.0 at n = 1, 2.6 at n = 5, about 5.7 at n = 10.
            val zhp = 1.0f + 0.3f*(n-1) + 0.025f*(n-1)*(n-1)  // PV par zombie
            val hordeBase = (n * 3.5f).toInt() + 10
            // Chunk kinds: 0 branch, 1 gates, 2 fight. There are 7 chunks for n = 2–3, rising to
            // all 10 from n = 8. The third is always a fight, so the elite barrel always appears.
            val chunks = listOf(0, 1, 2, 0, 2, 1, 2, 0, 1, 2).take(minOf(n / 2, 4) + 6)
            chunks.forEachIndexed { ci, t ->
                val prog = 0.25f + 0.75f*ci/(chunks.size)
                when (t) {
                    0 -> { // embranchement : arme et bonus répartis sur trois voies
                        val wx = listOf(-2.6f, 0f, 2.6f).random(r)
                        if (wTier != Weapon.MINIGUN && (ci == 0 || r.nextFloat() < 0.6f)) {
                            wTier = wTier.next()
                            // The first branch always upgrades from the pistol, with the small
                            // barrel number n/2 + 3; a later branch upgrades 60% of the time, with
                            // 6 + 3n + 5 × tier.
                            val wc = if (ci == 0) n/2 + 3 else 6 + n*3 + wTier.tier*5
                            ev.add(Ev.Barrel(z, wx, wc, Reward.Gun(wTier)))
                        }
                        var skillDone = false
                        // Each other lane gets a barrel with 75% chance; at most one of them holds
                        // a skill, never in the first chunk, and the rest hold 1–2 survivors.
                        listOf(-2.6f, 0f, 2.6f)
                            .forEach { lx ->
                            if (lx != wx && r.nextFloat() < 0.75f) {
                                if (!skillDone && ci > 0 && r.nextFloat() < 0.4f) {
                                    skillDone = true; ev.add(Ev.Barrel(z, lx, 6+n*2, Reward.Skill))
                                } else ev.add(Ev.Barrel(z, lx, 6+n*2, Reward.Survivors(1 + r.nextInt(2))))
                            }
                        }
                        z += 14f
                    }
                    1 -> { // portes : une bonne, une piège, côté au hasard
                        // Both values range from 2 to n/2 + 4 in size; e.g. n = 4 gives good
                        // +2..+6 and trap −2..−6, with a coin flip choosing which side is good.
                        val good = 2 + r.nextInt(n/2+3); val trap = -(2 + r.nextInt(n/2+3))
                        if (r.nextBoolean()) ev.add(Ev.Gates(z, +good, trap)) else ev.add(Ev.Gates(z, trap, +good))
                        z += 20f
                    }
                    else -> { // combat
                        // élite avant la horde du troisième segment
                        if (ci == 2) { ev.add(Ev.Barrel(z, listOf(-2.6f,2.6f).random(r), 25 + n*6, Reward.Elite)); z += 10f }
                        // E.g. n = 5 at ci = 2 of 8 chunks: 27 × 0.4375 = 11.8, truncated to 11,
                        // plus 0–3.
                        val count = (hordeBase*prog).toInt() + r.nextInt(4)
                        val spread = 5f + count/4f
                        ev.add(Ev.Horde(z, count, spread, zhp))
                        // Hordes of 10 or more carry a bomb 45% of the way into their spread, at x
                        // in −2..2.
                        if (count >= 10) ev.add(Ev.Bomb(z + spread*0.45f, -2f + r.nextFloat()*4f, 3 + n))
                        z += 12f + spread
                    }
                }
            }
            // vague finale juste avant le boss
            val units = (hordeBase*1.3f).toInt()
            ev.add(Ev.Horde(z, units, 16f, zhp))
            ev.add(Ev.Bomb(z + 5f, -2f, 3 + n)); ev.add(Ev.Bomb(z + 10f, 2f, 3 + n))
            // boss en fin de route
            ev.add(Ev.Boss(z + 26f, hp = n*60f + 100f + n*n*4f))
            return Level(n, ev)
        }
    }
}
