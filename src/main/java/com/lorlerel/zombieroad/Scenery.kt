package com.lorlerel.zombieroad

import com.badlogic.gdx.math.Vector3
import net.mgsx.gltf.scene3d.scene.Scene
import net.mgsx.gltf.scene3d.scene.SceneManager
import kotlin.math.floor
import kotlin.random.Random

/**
 * Biome-themed dressing laid out in 20m z-tiles around the road. Each tile is built from its
 * world index and the biome (seeded random), tiles leaving the visible range are removed, and
 * [reset] drops everything when the biome changes.
 */
class Scenery(private val res: Res, private val sm: SceneManager) {

    /**
     * Keyed by world tile index k; each entry lists every scene that tile added to the scene
     * manager, so removing a tile must remove each of them.
     */
    private val tiles = HashMap<Int, List<Scene>>()
    private val tileLength = 20f
    var biome = Biome.DESERT
        private set

    /**
     * Defaults to the current biome, so a plain reset() rebuilds the same theme from scratch on
     * the next update.
     */
    fun reset(b: Biome = biome) {
        biome = b
        for (l in tiles.values) for (s in l) sm.removeScene(s)
        tiles.clear()
    }

    /** Call every frame with the road centre z; builds/recycles tiles inside the visible range. */
    fun update(cz: Float) {
        // Example: cz = 50 gives k0 = floor(26/20) = 1 and k1 = floor(140/20) = 7, so tiles 1..7
        // are live.
        val k0 = floor((cz - 24f) / tileLength).toInt()   // tiles kept behind the centre
        val k1 = floor((90f + cz) / tileLength).toInt()   // tiles built ahead of the centre
        // An explicit iterator is needed to remove entries while walking the map without a
        // concurrent modification error.
        val it = tiles.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key < k0 || e.key > k1) {
                for (s in e.value) sm.removeScene(s)
                it.remove()
            }
        }
        for (k in k0..k1) if (k !in tiles) tiles[k] = build(k)
    }

    /** Model name → that name if loaded, else [fallback]; null if neither is available. */
    private fun pick(name: String, fallback: String?): String? =
        when { res.has(name) -> name
               fallback != null && res.has(fallback) -> fallback
               else -> null }

    private fun add(out: MutableList<Scene>, name: String?, x: Float, z: Float,
                    yaw: Float = 0f, s: Float = 1f, y: Float = 0f): Scene? {
        if (name == null || !res.has(name)) return null   // tolerate a biome theme referencing a model that isn't loaded
        val sc = res.get(name).instance()
        sc.modelInstance.transform.setToTranslation(x, y, z).rotate(Vector3.Y, yaw).scale(s, s, s)
        sm.addScene(sc); out.add(sc)
        return sc
    }

    private fun build(k: Int): List<Scene> {
        val out = ArrayList<Scene>()
        val b = biome
        val z0 = k * tileLength
        // The seed depends only on tile index and biome, so a tile rebuilt after leaving and
        // re-entering range gets the same layout.
        val r = Random(k * 31 + 7 + b.ordinal * 1000)

        add(out, pick(b.road, "road_tile"), 0f, z0)
        if (b.water) add(out, "water_tile", 0f, z0, y = -10f)
        else {
            val g = pick(b.ground ?: "ground_tile", "ground_tile")
            add(out, g, 0f, z0)
            // A second ground copy is rotated 180 degrees and placed one tile further on, so every
            // z-span is covered by two overlapping tiles.
            add(out, g, 0f, z0 + tileLength, 180f)                            // mirrored copy
        }

        if (b.sideRow.isNotEmpty()) {                                         // a continuous dressing row either side
            var zz = 0f
            // The 0.01 margin keeps float drift from adding one extra step past the tile end;
            // b.every must be positive or this never ends.
            while (zz < tileLength - 0.01f) {
                val name = b.sideRow[r.nextInt(b.sideRow.size)]
                val sz = z0 + zz + b.every / 2f                               // offset by half a step
                if (b.rowX == 0f) {                                           // row centred on the road
                    add(out, name, 0f, z0 + zz); add(out, name, 0f, z0 + zz + b.every, 180f)
                } else {
                    add(out, name, b.rowX, sz); add(out, name, -b.rowX, sz, 180f)
                }
                zz += b.every
            }
        }

        // Example: tiles 0, 3, 6 get a tower pair at mid-tile; Kotlin's % keeps negative multiples
        // of three such as -3 too.
        b.tower?.let { if (k % 3 == 0) { add(out, it, 0f, z0 + 10f); add(out, it, 0f, z0 + 10f, 180f) } }   // tower on every third tile

        // Far props: scattered in a band beyond farX on both sides.
        val farX = if (b.sideRow.isNotEmpty() && b.rowX > 0f) 18f else if (b == Biome.QUARANTINE) 9.5f else 7.5f
        if (b.far.isNotEmpty()) for (side in intArrayOf(1, -1)) {
            val n = 2 + r.nextInt(3)
            for (i in 0 until n) {
                // Falls back to a random desert far prop when the biome's choice is not loaded.
                val s = pick(b.far[r.nextInt(b.far.size)], Biome.DESERT.far.random(r))
                val x = side * (farX + r.nextFloat() * 10f)
                val z = z0 + r.nextFloat() * tileLength
                add(out, s, x, z, r.nextFloat() * 360f, 0.85f + r.nextFloat() * 0.4f)
            }
        }

        if (b.near.isNotEmpty()) for (side in intArrayOf(1, -1)) {          // clutter hugging the kerb
            if (r.nextFloat() < 0.65f) {
                val raw = b.near[r.nextInt(b.near.size)]
                val name = pick(raw, Biome.DESERT.near.random(r))
                // Facing is tested on the requested name, not the fallback that may have replaced
                // it.
                val fwd = raw in FACING
                val yaw = when {
                    // Barriers and fences get 80..100 degrees, roughly side-on to the road.
                    name == "jersey_barrier" || name == "fence_segment" -> r.nextFloat() * 20f + 90f - 10f
                    fwd -> if (side > 0) 0f else 180f
                    else -> r.nextFloat() * 360f
                }
                val x = if (b.water) side * 5.3f else side * (5.4f + r.nextFloat() * 1.2f)
                add(out, name, x, z0 + r.nextFloat() * tileLength, yaw)
            }
        }
        return out
    }

    companion object {
        // Props with a clear facing — rotate to square up to the road instead of spinning randomly.
        val FACING = setOf("town_lamp", "qz_floodlight", "qz_sign", "qz_gate",
            "street_lamp_broken", "bridge_barricade", "snow_bank", "town_dumpster", "town_rubble")
    }
}
