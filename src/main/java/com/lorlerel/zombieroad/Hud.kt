package com.lorlerel.zombieroad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.utils.Align
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** The 2D layer: atlas, fonts, shapes, text and taps, in HUD units (portrait, 1080 wide). */
class Hud {
    val batch = SpriteBatch()
    var w = 1080f; private set
    var h = 1920f; private set
    var hasAtlas = false; private set
    var ready = false; private set

    companion object {
        val SIZES = intArrayOf(140, 96, 64, 48, 34)
        const val FONT = "fonts/DejaVuSans-Bold.ttf"
        /** Latin-1 + Cyrillic + Azerbaijani/Turkish letters: every language's glyphs in one set. */
        val CHARS = (FreeTypeFontGenerator.DEFAULT_CHARS + ('А'..'я').joinToString("") + "ЁёƏəİıĞğŞşÇçÖöÜü")
            .toSet().joinToString("")
    }

    private val white = Texture(Pixmap(1, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.WHITE); fill() })
    private var atlas: TextureAtlas? = null
    private val nines = HashMap<String, NinePatch?>()
    private val regions = HashMap<String, TextureRegion?>()
    private val fonts = HashMap<Int, BitmapFont>()
    private val layout = GlyphLayout()
    private val c = Color()
    private var tapX = 0f
    private var tapY = 0f
    private var tapOn = false

    init { resize(Gdx.graphics.width, Gdx.graphics.height) }

    fun loadAtlas() {
        atlas = TextureAtlas(Gdx.files.internal("ui/ui.atlas")); hasAtlas = true
    }

    /** One step per font size. */
    fun fontTasks(): List<() -> Unit> = SIZES.map { s -> { fonts[s] = font(s); ready = fonts.size == SIZES.size } }

    /** Regenerates every font (language change). */
    fun reloadFonts() {
        fonts.values.forEach { it.dispose() }; fonts.clear(); ready = false
        fontTasks().forEach { it() }
    }

    private fun font(size: Int): BitmapFont {
        val gen = FreeTypeFontGenerator(Gdx.files.internal(FONT))
        val f = gen.generateFont(FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            this.size = size; characters = CHARS
            borderWidth = size / 18f; borderColor = Color(0f, 0f, 0f, 0.7f)   // okunaklı kontur
            minFilter = Texture.TextureFilter.Linear; magFilter = Texture.TextureFilter.Linear
        })
        gen.dispose()
        f.setUseIntegerPositions(false)
        return f
    }

    /** The loaded size closest to [size], null before any font exists. */
    private fun nearest(size: Int) = if (size in fonts) size else fonts.keys.minByOrNull { abs(it - size) }
    internal fun fontFor(size: Int): BitmapFont? = nearest(size)?.let { fonts[it] }

    fun resize(width: Int, height: Int) {
        h = w * height / width
        batch.projectionMatrix.setToOrtho2D(0f, 0f, w, h)
    }

    fun rect(x: Float, y: Float, w: Float, h: Float, color: Color) {
        batch.color = color; batch.draw(white, x, y, w, h); batch.color = Color.WHITE
    }

    fun panel(x: Float, y: Float, w: Float, h: Float, color: Color) {
        if (patch("card") != null) nine("card", x, y, w, h, color) else rect(x, y, w, h, color)
    }

    private fun patch(name: String) = atlas?.let { a -> nines.getOrPut(name) { a.createPatch(name) } }
    private fun region(name: String) = atlas?.let { a -> regions.getOrPut(name) { a.findRegion(name) } }

    fun nine(name: String, x: Float, y: Float, w: Float, h: Float, tint: Color = Color.WHITE, alpha: Float = 1f) {
        c.set(tint); c.a *= alpha
        val p = patch(name) ?: return rect(x, y, w, h, c)
        // köşeler kutuya sığmazsa bütün parça küçültülür
        val k = min(1f, min(w / (p.leftWidth + p.rightWidth), h / (p.topHeight + p.bottomHeight)))
        batch.color = c
        p.draw(batch, x, y, 0f, 0f, w / k, h / k, k, k, 0f)
        batch.color = Color.WHITE
    }

    fun icon(name: String, cx: Float, cy: Float, size: Float, tint: Color = Color.WHITE) =
        spin(name, cx, cy, size, 0f, tint)

    fun spin(name: String, cx: Float, cy: Float, size: Float, degrees: Float, tint: Color = Color.WHITE) {
        val r = region(name) ?: return
        val s = size / max(r.regionWidth, r.regionHeight)
        val rw = r.regionWidth * s; val rh = r.regionHeight * s
        batch.color = tint
        batch.draw(r, cx - rw / 2f, cy - rh / 2f, rw / 2f, rh / 2f, rw, rh, 1f, 1f, degrees)
        batch.color = Color.WHITE
    }

    fun bar(x: Float, y: Float, w: Float, h: Float, fraction: Float, color: Color) {
        panel(x, y, w, h, Color(0f, 0f, 0f, 0.55f * color.a))
        val f = fraction.coerceIn(0f, 1f)
        if (f > 0f) panel(x, y, w * f, h, color)
    }

    fun card(x: Float, y: Float, w: Float, h: Float, color: Color) = nine("card", x, y, w, h, color)

    /** Draws Lang.tr(s), centred on (x, y) unless [align] says otherwise; [wrap] > 0 wraps at that width. */
    fun text(s: String, x: Float, y: Float, size: Int, tint: Color = Color.WHITE, scale: Float = 1f,
             wrap: Float = 0f, align: Int = Align.center) {
        val fs = nearest(size) ?: return
        val f = fonts.getValue(fs)
        f.data.setScale(scale * size / fs)
        val ha = if (Align.isLeft(align)) Align.left else if (Align.isRight(align)) Align.right else Align.center
        // without wrap GlyphLayout aligns the line around x itself
        layout.setText(f, Lang.tr(s), tint, wrap, ha, wrap > 0f)
        val lx = if (wrap <= 0f || ha == Align.left) x else if (ha == Align.right) x - wrap else x - wrap / 2f
        val ly = if (Align.isTop(align)) y else if (Align.isBottom(align)) y + layout.height else y + layout.height / 2f
        f.draw(batch, layout, lx, ly)
    }

    fun button(label: String, x: Float, y: Float, w: Float, h: Float, color: Color, size: Int = 48): Boolean {
        panel(x, y, w, h, color)
        text(label, x + w / 2f, y + h / 2f, size)
        return tapped(x, y, w, h)
    }

    /** A tap in screen pixels (y down) becomes a pending tap in HUD units. */
    fun tap(screenX: Int, screenY: Int) {
        tapX = screenX * w / Gdx.graphics.width
        tapY = (Gdx.graphics.height - screenY) * h / Gdx.graphics.height
        tapOn = true
    }

    /** True once for a pending tap inside the box; the tap is used up. */
    fun tapped(x: Float, y: Float, w: Float, h: Float): Boolean {
        if (!tapOn || tapX < x || tapX > x + w || tapY < y || tapY > y + h) return false
        tapOn = false; return true
    }

    fun consumeTap() { tapOn = false }
    fun endFrame() { tapOn = false }

    fun dispose() {
        batch.dispose(); white.dispose(); atlas?.dispose(); fonts.values.forEach { it.dispose() }
    }
}
