// Stand-in for gdx-video's VideoPlayer (not served by any registry here): the calls the lobby makes.
package com.badlogic.gdx.video

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Disposable

interface VideoPlayer : Disposable {
    val isPlaying: Boolean
    fun load(file: FileHandle): Boolean
    fun play()
    fun pause()
    fun resume()
    fun update(): Boolean
    fun getTexture(): Texture?
    fun setLooping(looping: Boolean)
    fun setVolume(volume: Float)
}
