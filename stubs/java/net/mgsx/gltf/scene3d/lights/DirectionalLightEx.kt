// Stand-in for gdx-gltf's DirectionalLightEx (not served by any registry here): a libGDX
// DirectionalLight with an intensity.
package net.mgsx.gltf.scene3d.lights

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight

class DirectionalLightEx : DirectionalLight() {
    @JvmField var intensity = 1f
}
