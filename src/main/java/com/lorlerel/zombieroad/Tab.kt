/*
 * Lists the tabs, each with a title and an icon name; HOME's title is PLAY.
 */
package com.lorlerel.zombieroad

enum class Tab(val title: String, val icon: String) {
    SHOP("SHOP", "shop"), ARMORY("ARMORY", "swords"), HOME("PLAY", "home"), SQUAD("SQUAD", "groups"), MISSIONS("MISSIONS", "task"),
}
