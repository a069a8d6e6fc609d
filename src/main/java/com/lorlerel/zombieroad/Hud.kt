package com.lorlerel.zombieroad

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align

/** The 2D layer: atlas, fonts, shapes, text and taps, in HUD units (portrait, 1080 wide). */
class Hud {
    val batch = SpriteBatch()
    var w = 1080f; private set
    var h = 1920f; private set
    var hasAtlas = false; private set
    var ready = false; private set

    fun loadAtlas() { TODO() }
    fun fontTasks(): List<() -> Unit> = TODO()
    fun reloadFonts() { TODO() }
    fun resize(width: Int, height: Int) { TODO() }
    fun rect(x: Float, y: Float, w: Float, h: Float, color: Color) { TODO() }
    fun panel(x: Float, y: Float, w: Float, h: Float, color: Color) { TODO() }
    fun nine(name: String, x: Float, y: Float, w: Float, h: Float, tint: Color = Color.WHITE, alpha: Float = 1f) { TODO() }
    fun icon(name: String, cx: Float, cy: Float, size: Float, tint: Color = Color.WHITE) { TODO() }
    fun spin(name: String, cx: Float, cy: Float, size: Float, degrees: Float, tint: Color = Color.WHITE) { TODO() }
    fun bar(x: Float, y: Float, w: Float, h: Float, fraction: Float, color: Color) { TODO() }
    fun card(x: Float, y: Float, w: Float, h: Float, color: Color) { TODO() }
    fun text(s: String, x: Float, y: Float, size: Int, tint: Color = Color.WHITE, scale: Float = 1f,
             wrap: Float = 0f, align: Int = Align.center) { TODO() }
    fun button(label: String, x: Float, y: Float, w: Float, h: Float, color: Color, size: Int = 48): Boolean = TODO()
    fun tap(screenX: Int, screenY: Int) { TODO() }
    fun tapped(x: Float, y: Float, w: Float, h: Float): Boolean = TODO()
    fun consumeTap() { TODO() }
    fun endFrame() { TODO() }
    fun dispose() { TODO() }
}
