// Stand-in for gdx-gltf's IBLBuilder (not served by any registry here): small solid cubemaps,
// the upper faces in the sky colours lit by the sun, the lower face in the ground colours.
package net.mgsx.gltf.scene3d.utils

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.glutils.PixmapTextureData
import com.badlogic.gdx.utils.Disposable
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx

class IBLBuilder private constructor(private val sun: DirectionalLightEx) : Disposable {
    @JvmField val nearSkyColor = Color()
    @JvmField val farSkyColor = Color()
    @JvmField val nearGroundColor = Color()
    @JvmField val farGroundColor = Color()

    fun buildIrradianceMap(size: Int): Cubemap = build(size)
    /**
     * One square 2^levels wide (5 gives 32x32) without mipmaps, unlike gdx-gltf's mipmapped
     * radiance map.
     */
    fun buildRadianceMap(mipMapLevels: Int): Cubemap = build(1 shl mipMapLevels)

    private fun build(size: Int): Cubemap {
        val sky = Color(nearSkyColor).lerp(farSkyColor, 0.5f).mul(Color(sun.color).lerp(Color.WHITE, 0.5f))
        val ground = Color(nearGroundColor).lerp(farGroundColor, 0.5f)
        val side = Color(sky).lerp(ground, 0.5f)
        // Face order: +X, -X, +Y, -Y, +Z, -Z.
        val faces = listOf(side, side, sky, ground, side, side).map { c ->
            PixmapTextureData(Pixmap(size, size, Pixmap.Format.RGBA8888).apply { setColor(c); fill() },
                null, false, true)
        }
        return Cubemap(faces[0], faces[1], faces[2], faces[3], faces[4], faces[5])
    }

    override fun dispose() {}

    companion object {
        @JvmStatic fun createOutdoor(sun: DirectionalLightEx) = IBLBuilder(sun)
    }
}
