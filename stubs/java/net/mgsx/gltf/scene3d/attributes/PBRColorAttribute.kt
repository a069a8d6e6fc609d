// Stand-in for gdx-gltf's PBRColorAttribute (not served by any registry here): the base colour is
// libGDX's diffuse colour, so a tint shows in libGDX's own shader.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute

class PBRColorAttribute(type: Long, color: Color) : ColorAttribute(type, color) {
    companion object {
        /**
         * Diffuse here, not gdx-gltf's BaseColorFactor.
         */
        @JvmStatic fun createBaseColorFactor(color: Color) = PBRColorAttribute(Diffuse, color)
    }
}
