/*
 * Closed set of four reward kinds, so a `when` over Reward can be exhaustive.
 */
package com.lorlerel.zombieroad

/** A prize kind. */
sealed class Reward {
    data class Gun(val weapon: Weapon) : Reward()
    data class Survivors(val n: Int) : Reward()
    data object Skill : Reward()
    data object Elite : Reward()
}
