// Stand-in for gdx-gltf's PBRTextureAttribute (not served by any registry here): the BRDF lookup
// texture, kept in the environment.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute

class PBRTextureAttribute(type: Long, texture: Texture) : TextureAttribute(type, texture) {
    companion object {
        @JvmField val BRDFLUTTexture = register("brdfLUTSampler")
        init { Mask = Mask or BRDFLUTTexture }

        @JvmStatic fun createBRDFLookupTexture(texture: Texture) = PBRTextureAttribute(BRDFLUTTexture, texture)
    }
}
