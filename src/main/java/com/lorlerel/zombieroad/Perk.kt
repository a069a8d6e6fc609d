package com.lorlerel.zombieroad

/**
 * The constructor strings are lookup keys for .L, not shown text; renaming them breaks
 * translations.
 */
enum class Perk(private val key: String, private val descKey: String, val icon: String) {
    RAPID("RAPID FIRE", "+25% fire rate", "speed"),
    HEAVY("HEAVY ROUNDS", "+30% damage", "fire"),
    REINFORCE("REINFORCEMENTS", "+3 soldiers", "add_person"),
    PIERCE("PIERCING", "pierce 1 zombie", "target"),
    BLAST("EXPLOSIVE AMMO", "8th shot explodes", "bolt"),
    TACTICAL("TACTICAL", "+60% skill", "star"),
    ARMOR("BODY ARMOR", "+20% dodge", "shield");
    val title get() = key.L
    val desc get() = descKey.L
}
