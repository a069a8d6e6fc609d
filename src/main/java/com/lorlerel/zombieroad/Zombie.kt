/*
 * Per-zombie state that World reads and writes each frame: position, hp, shield, animation name,
 * timers and the boss attack state. r is 1.1 for bosses and the type's radius otherwise.
 */
package com.lorlerel.zombieroad

import net.mgsx.gltf.scene3d.scene.Scene

class Zombie(val scene: Scene, val boss: Boolean, val type: ZType = ZType.BASIC) {
    var x = 0f
    var z = 0f
    var hp = 1f
    var speed = Cfg.ZOMBIE_SPEED
    var maxHp = 1f
    var alive = true
    var anim = ""
    var dieT = 0f
    var hitT = 0f
    var attackT = 0f        // saldırı animasyonu zamanlayıcısı
    var loot = false
    var shield = 0f
    var shieldMax = 0f
    var shieldHitT = 0f
    var bossType = BossType.BIG
    var atkCd = 3f          // saldırı bekleme süresi
    var atkT = 0f
    /**
     * 0 is the cooldown, 1 the warning and 2 the attack; atkX is the squad x locked when the
     * warning starts.
     */
    var atkPhase = 0
    var atkKills = 0
    var atkX = 0f
    val r: Float get() = if (boss) 1.1f else type.radius
}
