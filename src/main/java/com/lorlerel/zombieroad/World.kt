package com.lorlerel.zombieroad

import net.mgsx.gltf.scene3d.scene.Scene

fun Scene.play(cur: String, name: String, loops: Int = -1, speed: Float = 1f, blend: Float = 0.15f): String {
    // Calling again with the same name only changes the speed, so the running animation is not
    // restarted or blended.
    if (cur == name) { animationController.current?.speed = speed; return cur }
    animationController.animate(name, loops, speed, null, blend)
    return name
}
