/*
 * Names each tracked player counter, such as kills, wins and coins.
 */
package com.lorlerel.zombieroad

/** Tracked player stats. */
enum class Stat {
    KILLS,
    WINS,
    BARRELS,
    RESCUED,
    GOOD_GATES,
    BOSSES,
    COINS,
    UPGRADES,
    LEVEL_UPS,
}
