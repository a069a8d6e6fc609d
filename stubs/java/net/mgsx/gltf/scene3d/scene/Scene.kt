// Stand-in for gdx-gltf's Scene (not served by any registry here): a libGDX ModelInstance with its
// AnimationController, built from a libGDX Model.
package net.mgsx.gltf.scene3d.scene

import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.utils.AnimationController

class Scene(@JvmField val modelInstance: ModelInstance) {
    constructor(model: Model) : this(ModelInstance(model))

    @JvmField val animationController = AnimationController(modelInstance)
}
