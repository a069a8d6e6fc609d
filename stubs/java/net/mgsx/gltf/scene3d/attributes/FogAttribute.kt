// Stand-in for gdx-gltf's FogAttribute (not served by any registry here): near, far and exponent
// of the fog, kept in a vector; libGDX's own shader fogs with ColorAttribute.Fog.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.math.Vector3

class FogAttribute(type: Long) : Attribute(type) {
    @JvmField val value = Vector3()

    override fun copy(): Attribute = FogAttribute(type).also { it.value.set(value) }
    override fun compareTo(other: Attribute): Int = (type - other.type).toInt()

    companion object {
        @JvmField val FogEquationAlias = "fogEquation"
        @JvmField val FogEquation = register(FogEquationAlias)

        @JvmStatic fun createFog(near: Float, far: Float, exponent: Float) =
            FogAttribute(FogEquation).also { it.value.set(near, far, exponent) }
    }
}
