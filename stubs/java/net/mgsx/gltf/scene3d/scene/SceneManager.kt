// Stand-in for gdx-gltf's SceneManager (not served by any registry here): keeps the scenes and an
// Environment, updates their animations and draws them through libGDX's ModelBatch.
package net.mgsx.gltf.scene3d.scene

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.utils.Disposable

/**
 * Draws each scene through a plain libGDX ModelBatch with its default shader, not gdx-gltf's PBR
 * shaders.
 */
class SceneManager : Disposable {
    @JvmField val environment = Environment()
    private val batch = ModelBatch()
    private val scenes = ArrayList<Scene>()
    private var camera: Camera? = null

    fun setCamera(cam: Camera) { camera = cam }
    fun addScene(scene: Scene) { scenes.add(scene) }
    fun removeScene(scene: Scene) { scenes.remove(scene) }
    fun update(delta: Float) { for (s in scenes) s.animationController.update(delta) }

    fun render() {
        val cam = camera ?: return
        batch.begin(cam)
        for (s in scenes) batch.render(s.modelInstance, environment)
        batch.end()
    }

    fun updateViewport(width: Float, height: Float) {
        camera?.let { it.viewportWidth = width; it.viewportHeight = height; it.update() }
    }
    fun updateViewport(width: Int, height: Int) = updateViewport(width.toFloat(), height.toFloat())

    fun setAmbientLight(lum: Float) { environment.set(ColorAttribute(ColorAttribute.AmbientLight, lum, lum, lum, 1f)) }

    override fun dispose() { batch.dispose() }
}
