package com.lorlerel.zombieroad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.utils.Disposable
import kotlin.random.Random

/**
 * Tiny audio facade. Short effects are decoded into [Sound]s once and cached; music tracks
 * stream as [Music]. Anything missing on disk is a silent no-op.
 */
class Sfx : Disposable {

    /**
     * A cached null marks a file as absent, so a missing sound is checked on disk only once.
     */
    private val sounds = HashMap<String, Sound?>()
    private val loops = HashMap<String, Long>()          // active sfx loops -> voice id
    private var music: Music? = null
    private var musicName = ""
    var muted = false
    var sfxVolume = 1f
    var musicVolume = 0.55f

    /**
     * A fixed seed makes the variant and pitch choices repeat the same sequence each run.
     */
    private val rnd = Random(1)

    private fun get(name: String): Sound? = sounds.getOrPut(name) {
        val f = Gdx.files.internal("sfx/$name.ogg")
        if (f.exists()) Gdx.audio.newSound(f) else null
    }

    fun preload(vararg names: String) = names.forEach { get(it) }

    /** Decodes all short sfx up front (music tracks excluded). */
    fun preloadAll() {
        for (f in Gdx.files.internal("sfx").list()) {
            val name = f.nameWithoutExtension()
            // Music tracks are left out so they are streamed by music() instead of decoded whole.
            if (f.extension() == "ogg" && name !in MUSIC) get(name)
        }
    }

    /** One-shot effect. [pan] -1..1 for positional cues; [vol] is scaled by [sfxVolume]. */
    fun play(name: String, vol: Float = 1f, pitch: Float = 1f, pan: Float = 0f): Long {
        if (muted) return -1
        return get(name)?.play(sfxVolume * vol, pitch, pan) ?: -1
    }

    /** Plays one of [names] at random with a little pitch jitter — for repetitive effects. */
    fun playVar(names: List<String>, vol: Float = 1f, pitchJitter: Float = 0.06f): Long =
        play(names[rnd.nextInt(names.size)], vol, 1f + (rnd.nextFloat() * 2f - 1f) * pitchJitter)

    /** Sets an sfx loop on/off (idempotent). */
    fun loop(name: String, on: Boolean, vol: Float = 1f) {
        val active = name in loops
        // While muted no loop starts and nothing is recorded, so turning it on again after
        // unmuting works.
        if (on && !active && !muted) {
            val s = get(name) ?: return
            loops[name] = s.loop(sfxVolume * vol)
        } else if (!on && active) {
            get(name)?.stop(loops.remove(name)!!)
        }
    }

    fun stopLoops() { loops.forEach { (n, id) -> get(n)?.stop(id) }; loops.clear() }

    /** Switches the single music slot. [name] null = silence. */
    fun music(name: String?) {
        // Same name as the current slot does nothing, so calling this every frame does not restart
        // the track.
        if (name == musicName) return
        music?.stop(); music?.dispose(); music = null
        // musicName is updated even when muted or the file is missing, so a repeat call with that
        // name is skipped.
        musicName = name ?: ""
        if (name == null || muted) return
        val f = Gdx.files.internal("sfx/$name.ogg"); if (!f.exists()) return
        music = Gdx.audio.newMusic(f).apply { isLooping = true; volume = musicVolume; if (musicVolume > 0f) play() }
    }

    /** Re-applies [musicVolume] to the playing track. */
    fun applyMusicVolume() { music?.volume = musicVolume }

    /**
     * Loops are dropped on pause, not resumed; callers must switch them on again.
     */
    fun pause() { music?.pause(); stopLoops() }
    fun resume() { music?.play() }

    override fun dispose() { stopLoops(); music?.dispose(); sounds.values.forEach { it?.dispose() } }

    companion object { val MUSIC = setOf("game_loop", "menu_loop") }
}
