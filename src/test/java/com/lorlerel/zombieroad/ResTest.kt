package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ResTest {
    /** Res loads every model the game names through its loading steps, with the nodes and animations the game uses. */
    @Test fun loadsShippedModels() {
        var res: Res? = null
        runDesktop(object : ApplicationAdapter() {
            // All load tasks run at once inside create, where a GL context exists. Returning true
            // closes the window after the first frame.
            override fun create() { res = Res().also { r -> r.tasks().forEach { it() } } }
        }) { true }
        val r = res!!
        val names = listOf("hero", "soldier", "barrel", "barrel_debris", "oil_drum", "gate_frame") +
            ZType.entries.map { it.model } + BossType.entries.map { it.model } + Weapon.entries.map { it.file } + Biome.MODELS
        names.forEach { assertTrue(it, r.has(it)) }
        // The same instance is returned, so loaded models are shared, not loaded again.
        assertSame(r.get("zombie"), r.get("zombie"))
        // every gun has a muzzle ahead of its grip along +Z, the barrel axis placeGun uses
        Weapon.entries.forEach { assertTrue(it.file, (r.muzzle[it.file]?.z ?: 0f) > 0.1f) }
        // the characters carry a gun node and the animations World plays (a ModelInstance drops keyless ones)
        listOf("hero", "soldier").forEach { n ->
            val s = r.get(n).instance()
            // The gun node is searched recursively, since it can sit anywhere in the node tree.
            assertNotNull(s.modelInstance.getNode("gun", true))
            listOf("idle_aim", "run_aim", "die", "cheer", "help").forEach { assertNotNull(n + it, s.modelInstance.getAnimation(it)) }
        }
        (ZType.entries.map { it.model } + "boss_brute").forEach { n ->
            val s = r.get(n).instance()
            listOf("idle", "walk", "die", "attack").forEach { assertNotNull(n + it, s.modelInstance.getAnimation(it)) }
        }
        // The debris model's first node holds four child pieces.
        assertEquals(4, r.get("barrel_debris").instance().modelInstance.nodes.first().children.count())
    }
}
