package com.lorlerel.zombieroad

import com.badlogic.gdx.graphics.g3d.model.Node
import net.mgsx.gltf.scene3d.scene.Scene

/** One squad member: a rigged soldier scene plus its per-trooper state. */
class Trooper(val scene: Scene, val leader: Boolean) {
    /**
     * Null when the model has no node named "gun"; the search is recursive.
     */
    val gunNode: Node? = scene.modelInstance.getNode("gun", true)   // the model's "gun" node
    var gun: Scene? = null
    var gunName = ""
    var x = 0f; var z = 0f
    var spd = 0f; var yaw = 0f; var anim = ""
    var cool = 0f
    var alive = true; var dieT = 0f
    var joining = false
    var elite = false
    var glowT = 0f
    /**
     * Non-null while the trooper stands on that barrel.
     */
    var onBarrel: World.Barrel? = null
}
