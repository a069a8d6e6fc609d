// Stand-in for gdx-video's VideoPlayerCreator (not served by any registry here): a player that
// decodes nothing and never yields a frame, so the lobby shows its still image.
package com.badlogic.gdx.video

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture

object VideoPlayerCreator {
    @JvmStatic fun createVideoPlayer(): VideoPlayer = object : VideoPlayer {
        override var isPlaying = false
        override fun load(file: FileHandle) = false
        override fun play() { isPlaying = true }
        override fun pause() { isPlaying = false }
        override fun resume() { isPlaying = true }
        // Unlike gdx-video's player, never reports a decoded frame.
        override fun update() = false
        override fun getTexture(): Texture? = null
        override fun setLooping(looping: Boolean) {}
        override fun setVolume(volume: Float) {}
        override fun dispose() { isPlaying = false }
    }
}
