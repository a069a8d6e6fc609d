/*
 * Batches camera-facing sprites, ground decals and tracer ribbons into two CPU-side vertex arrays,
 * one drawn with normal alpha blending and one additively. Both are drawn with one shader, a fixed
 * index buffer and a procedurally drawn 2×2 sprite sheet. Each frame must call begin first, which
 * empties both batches and stores the camera basis. billboard, ground and tracer then build four
 * corners in shared scratch vectors and pass them to quad, and end uploads and draws both batches.
 * Quads beyond capacity are dropped silently.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/** One shader, one mesh, all the juice. billboard() face à la caméra, quad() dans le monde. */
class Fx : Disposable {
    // cellule dans la planche 2×2, avec marges (anti-saignement)
    enum class Cell(val u: Float, val v: Float) {
        /**
         * u and v are the top-left UV of a 128-pixel cell in the 256-pixel sheet; quad samples
         * only from +0.004 to +0.496 inside it, so mip-mapped filtering does not pull in the
         * neighbouring cell.
         */
        GLOW(0f, 0f), SOLID(0.5f, 0f), RING(0f, 0.5f), GEM(0.5f, 0.5f)
    }

    /**
     * Capacity per batch; 6000 quads need vertex indices up to 23999, which still fit in the
     * signed shorts of the index buffer.
     */
    private val maxQuads = 6000
    /**
     * Floats per vertex: x, y, z, packed colour, u, v, matching the three mesh attributes.
     */
    private val stride = 6
    /**
     * Both batches have the same size, which quad relies on when it checks either fill level
     * against alpha.size.
     */
    private val alpha = FloatArray(maxQuads * 4 * stride)
    private val add   = FloatArray(maxQuads * 4 * stride)
    /**
     * Counts are in floats, not vertices or quads; end divides by stride and by 4 to get quads.
     */
    private var alphaCount = 0
    private var addCount = 0
    private val mesh: Mesh
    private val shader: ShaderProgram
    private val tex: Texture
    /**
     * Set by begin; tracer and end read it, so calling them before the first begin throws.
     */
    private lateinit var cam: Camera

    /**
     * Scratch corners shared by billboard, ground and tracer; quad reads them at once, so they
     * carry nothing between calls.
     */
    private val t0 = Vector3(); private val t1 = Vector3()
    private val t2 = Vector3(); private val t3 = Vector3()
    /**
     * Camera basis computed once per frame in begin; billboard uses it, tracer does not.
     */
    private val right = Vector3(); private val up = Vector3()

    init {
        // The alpha scale by 255/254 makes up for libGDX packing a colour's alpha without its
        // lowest bit, so an opaque colour reaches the shader as 1 instead of 254/255.
        val vert = """
            attribute vec4 a_position; attribute vec4 a_color; attribute vec2 a_texCoord0;
            uniform mat4 u_proj; varying vec4 v_c; varying vec2 v_uv;
            void main(){ v_c = a_color; v_c.a *= 255.0/254.0; v_uv = a_texCoord0; gl_Position = u_proj * a_position; }""".trimIndent()
        val frag = """
            #ifdef GL_ES
            precision mediump float;
            #endif
            uniform sampler2D u_tex; varying vec4 v_c; varying vec2 v_uv;
            void main(){ gl_FragColor = v_c * texture2D(u_tex, v_uv); }""".trimIndent()
        shader = ShaderProgram(vert, frag)
        if (!shader.isCompiled) Gdx.app.error("FX", shader.log)

        mesh = Mesh(false, maxQuads * 4, maxQuads * 6,
            VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
            VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"),
            VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"))
        // The four vertices b..b+3 of each quad become triangles (b, b+1, b+2) and (b+2, b+3, b),
        // so the index buffer never changes and only vertex data is uploaded per frame.
        val idx = ShortArray(maxQuads * 6); var j = 0
        for (i in 0 until maxQuads) { val b = (i * 4).toShort()
            idx[j++] = b; idx[j++] = (b+1).toShort(); idx[j++] = (b+2).toShort()
            idx[j++] = (b+2).toShort(); idx[j++] = (b+3).toShort(); idx[j++] = b }
        mesh.setIndices(idx)

        // planche 256² en quatre cellules de 128² : glow | solide / anneau | gemme
        val n = 256; val h = 128
        val pm = Pixmap(n, n, Pixmap.Format.RGBA8888)
        // With blending off, drawPixel stores the computed alpha as is instead of mixing it with
        // what the pixmap already holds.
        pm.blending = Pixmap.Blending.None
        for (y in 0 until n) for (x in 0 until n) {
            // cx, cy are coordinates inside the pixel's own cell; dx, dy map pixel centres to
            // -1..1, e.g. cx = 0 gives (0.5 − 64) / 64 ≈ −0.992 and cx = 127 gives +0.992.
            val cx = (x % h).toFloat(); val cy = (y % h).toFloat()
            val dx = (cx + 0.5f - h / 2f) / (h / 2f); val dy = (cy + 0.5f - h / 2f) / (h / 2f)
            val r = sqrt(dx * dx + dy * dy)
            val a = when {
                // Top-left glow: exp(−3.2 r²), about 0.45 at r = 0.5, faded to zero between r =
                // 0.85 and 1 so it ends inside its cell.
                x < h && y < h -> exp(-r * r * 3.2f) * (1f - smooth(0.85f, 1f, r))
                // Top-right square: opaque until the larger of |dx| and |dy| reaches 0.9, then
                // softened to zero at the cell edge.
                x >= h && y < h -> (1f - smooth(0.9f, 1f, maxOf(abs(dx), abs(dy))))
                // Bottom-left ring around r = 0.8: opaque within 0.06 of it and gone beyond 0.14.
                x < h -> (1f - smooth(0.06f, 0.14f, abs(r - 0.8f)))
                else -> (1f - smooth(0.9f, 1f, abs(dx) * 1.35f + abs(dy))) // losange = gemme
            }
            // Every texel is white and only alpha varies, so the vertex colour alone sets the hue
            // in the fragment shader.
            pm.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, a.coerceIn(0f, 1f)))
        }
        // Mip-maps are built from the pixmap during upload, so the pixmap can be released straight
        // after.
        tex = Texture(pm, true); tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
        pm.dispose()
    }

    private fun smooth(e0: Float, e1: Float, x: Float): Float {
        // Smoothstep: 0 at or below e0, 1 at or above e1, 3t² − 2t³ between; e0 must differ from
        // e1.
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f); return t * t * (3 - 2 * t) }

    private fun put(add: Boolean, x: Float, y: Float, z: Float, c: Float, u: Float, v: Float) {
        if (add) { if (addCount >= this.add.size) return; this.add[addCount++] = x; this.add[addCount++] = y; this.add[addCount++] = z; this.add[addCount++] = c; this.add[addCount++] = u; this.add[addCount++] = v }
        else { if (alphaCount >= alpha.size) return; this.alpha[alphaCount++] = x; this.alpha[alphaCount++] = y; this.alpha[alphaCount++] = z; this.alpha[alphaCount++] = c; this.alpha[alphaCount++] = u; this.alpha[alphaCount++] = v }
    }

    fun quad(p0: Vector3, p1: Vector3, p2: Vector3, p3: Vector3, color: Color, cell: Cell = Cell.SOLID, additive: Boolean = false) {
        val cnt = if (additive) addCount else alphaCount
        // The whole quad is dropped when its 24 floats would overflow the batch; e.g. at 143,976
        // floats one more quad exactly fills 144,000, and the next is skipped.
        if (cnt + stride * 4 > alpha.size) return
        val c = color.toFloatBits()
        val u0 = cell.u + 0.004f; val v0 = cell.v + 0.004f
        val u1 = cell.u + 0.496f; val v1 = cell.v + 0.496f
        // p0 and p1 take the v1 edge (the lower rows of the cell in the sheet), p2 and p3 the v0
        // edge, so callers pass corners in that order.
        put(additive, p0.x, p0.y, p0.z, c, u0, v1)
        put(additive, p1.x, p1.y, p1.z, c, u1, v1)
        put(additive, p2.x, p2.y, p2.z, c, u1, v0)
        put(additive, p3.x, p3.y, p3.z, c, u0, v0)
    }

    fun begin(camera: Camera) {
        // Resetting both counts here means anything added before begin is discarded and end draws
        // only what came after.
        cam = camera; alphaCount = 0; addCount = 0
        // right = direction × up; up is then rebuilt as right × direction, so the pair is
        // orthonormal even if the camera's up is not perpendicular to its direction.
        right.set(cam.direction).crs(cam.up).nor()
        up.set(right).crs(cam.direction).nor()
    }

    // quad orienté caméra en monde
    fun billboard(x: Float, y: Float, z: Float, w: Float, h: Float, color: Color, cell: Cell = Cell.GLOW, additive: Boolean = true) {
        // Half extents along the camera axes, giving a quad w by h in world units centred on (x,
        // y, z).
        val rx = right.x * w / 2f; val ry = right.y * w / 2f; val rz = right.z * w / 2f
        val ux = up.x * h / 2f; val uy = up.y * h / 2f; val uz = up.z * h / 2f
        t0.set(x - rx - ux, y - ry - uy, z - rz - uz)
        t1.set(x + rx - ux, y + ry - uy, z + rz - uz)
        t2.set(x + rx + ux, y + ry + uy, z + rz + uz)
        t3.set(x - rx + ux, y - ry + uy, z - rz + uz)
        quad(t0, t1, t2, t3, color, cell, additive)
    }

    // quad au sol
    fun ground(x: Float, z: Float, w: Float, d: Float, color: Color, cell: Cell = Cell.GLOW, additive: Boolean = false, y: Float = 0.03f) {
        // Flat rectangle at height y, w along X and d along Z, centred on (x, z).
        t0.set(x + w / 2, y, z - d / 2); t1.set(x - w / 2, y, z - d / 2)
        t2.set(x - w / 2, y, z + d / 2); t3.set(x + w / 2, y, z + d / 2)
        quad(t0, t1, t2, t3, color, cell, additive)
    }

    // tracé lumineux : ruban allongé sur Z, tourné vers la caméra
    fun tracer(x: Float, y: Float, z: Float, len: Float, w: Float, color: Color) {
        // The width axis is perpendicular, in the XY plane, to the XY offset from the ribbon to
        // the camera; its length is clamped away from zero for a camera on the ribbon's Z line.
        // E.g. a camera 5 above at the same x: (dx, dy) = (0, 5) gives (rx, ry) = (−w/2, 0), a
        // ribbon spread along X and running from z − len to z.
        val dx = cam.position.x - x; val dy = cam.position.y - y
        var rx = -dy; var ry = dx; val l = sqrt(rx * rx + ry * ry).coerceAtLeast(1e-4f)
        rx = rx / l * w / 2; ry = ry / l * w / 2
        t0.set(x - rx, y - ry, z - len); t1.set(x + rx, y + ry, z - len)
        t2.set(x + rx, y + ry, z);       t3.set(x - rx, y - ry, z)
        quad(t0, t1, t2, t3, color, Cell.GLOW, true)
    }

    fun end() {
        // Depth test on with depth writes off: effects hide behind scene geometry but never hide
        // each other; culling is off so corner winding does not matter.
        Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glEnable(GL20.GL_DEPTH_TEST)
        Gdx.gl.glDepthMask(false); Gdx.gl.glDisable(GL20.GL_CULL_FACE)
        tex.bind(0); shader.bind()
        shader.setUniformMatrix("u_proj", cam.combined); shader.setUniformi("u_tex", 0)
        if (alphaCount > 0) { Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            // Index count = quads × 6; e.g. 240 floats → 40 vertices → 10 quads → 60 indices. The
            // alpha batch is drawn before the additive one through the same mesh.
            mesh.setVertices(alpha, 0, alphaCount); mesh.render(shader, GL20.GL_TRIANGLES, 0, alphaCount / stride / 4 * 6) }
        if (addCount > 0) { Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            mesh.setVertices(add, 0, addCount); mesh.render(shader, GL20.GL_TRIANGLES, 0, addCount / stride / 4 * 6) }
        // Restores depth writes and the usual alpha blend function; blending and depth testing
        // stay enabled.
        Gdx.gl.glDepthMask(true); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    override fun dispose() { mesh.dispose(); shader.dispose(); tex.dispose() }
}
