// Stand-in for gdx-gltf's PBRCubemapAttribute (not served by any registry here): the image-based
// lighting cubemaps, kept in the environment.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute

class PBRCubemapAttribute(type: Long, cubemap: Cubemap?) : CubemapAttribute(type) {
    init { textureDescription.texture = cubemap }

    override fun copy(): Attribute = PBRCubemapAttribute(type, textureDescription.texture)

    companion object {
        @JvmField val DiffuseEnv = register("DiffuseEnvSampler")
        @JvmField val SpecularEnv = register("SpecularEnvSampler")
        init { Mask = Mask or DiffuseEnv or SpecularEnv }

        @JvmStatic fun createDiffuseEnv(cubemap: Cubemap?) = PBRCubemapAttribute(DiffuseEnv, cubemap)
        @JvmStatic fun createSpecularEnv(cubemap: Cubemap?) = PBRCubemapAttribute(SpecularEnv, cubemap)
    }
}
