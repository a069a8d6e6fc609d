package com.lorlerel.zombieroad

import com.badlogic.gdx.math.Vector3
import net.mgsx.gltf.scene3d.scene.Scene

/** The model store: loads every model the game names, one loading step each. */
class Res {
    class Model {
        fun instance(): Scene = TODO()
    }
    val muzzle = HashMap<String, Vector3>()
    fun tasks(): List<() -> Unit> = TODO()
    fun has(name: String): Boolean = TODO()
    fun get(name: String): Model = TODO()
    fun dispose() { TODO() }
}
