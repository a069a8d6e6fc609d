package com.lorlerel.zombieroad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.UBJsonReader
import net.mgsx.gltf.scene3d.scene.Scene
import com.badlogic.gdx.graphics.g3d.Model as GdxModel

/** The model store: loads every model the game names, one loading step each. */
class Res {
    /** One loaded model; every [instance] is a new scene of it. */
    class Model(val model: GdxModel) {
        /**
         * Each scene is new, but all scenes share the one loaded model and its meshes.
         */
        fun instance(): Scene = Scene(model)
    }
    /** Muzzle point of each gun in the gun model's own space (its `muzzle` node). */
    val muzzle = HashMap<String, Vector3>()
    private val models = HashMap<String, Model>()
    private val loader = G3dModelLoader(UBJsonReader())

    /** Every model name the game uses; a missing file is simply not loaded (has() says so). */
    private val names: Set<String> get() = linkedSetOf("hero", "soldier") +
        ZType.entries.map { it.model } + BossType.entries.map { it.model } + Weapon.entries.map { it.file } +
        listOf("barrel", "barrel_debris", "oil_drum", "gate_frame") + Biome.MODELS

    /**
     * One loading step per model name. The linked set keeps the order and drops duplicate names.
     */
    fun tasks(): List<() -> Unit> = names.map { name -> { load(name) } }

    private fun load(name: String) {
        val f = Gdx.files.internal("models/$name.g3db")
        if (!f.exists()) return
        val m = loader.loadModel(f)
        models[name] = Model(m)
        // A muzzle is recorded only for models with a "muzzle" node, taken from its global
        // transform at load time.
        m.getNode("muzzle", true)?.let { muzzle[name] = it.globalTransform.getTranslation(Vector3()) }
    }

    fun has(name: String): Boolean = name in models
    /**
     * Throws for a name that was never loaded; check has() first.
     */
    fun get(name: String): Model = models.getValue(name)
    fun dispose() { models.values.forEach { it.model.dispose() }; models.clear() }
}
