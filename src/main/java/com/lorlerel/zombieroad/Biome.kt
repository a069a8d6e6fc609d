/*
 * Defines five road themes, each bundling the model names for road, ground, far and near scenery,
 * an optional roadside row and tower, plus the sky, fog, light and image-based-light colours used
 * to render it. forLevel picks a theme from the level number in blocks of five levels and cycles
 * through them, unless a debug flag forces an index. MODELS collects every model name that any
 * theme refers to, plus water_tile, into one set.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.graphics.Color

/**
 * Her tema: kendi yol/zemin modeli, çevre setleri (uzak/yakın), yol kenarı
 * sırası ve atmosfer (gökyüzü, sis, ışıklar) tek yerde.
 */
enum class Biome(
    private val key: String,
    val road: String,
    val ground: String?,
    val water: Boolean,
    val far: List<String>,
    val near: List<String>,
    val sideRow: List<String> = emptyList(),
    val rowX: Float = 0f,
    val every: Float = 20f,
    val tower: String? = null,
    /* atmosfer */ val sky: Color,
    val fogNear: Float,
    val fogFar: Float,
    val sun: Color,
    val sunI: Float,
    val fill: Color,
    val fillI: Float,
    val iblSkyNear: Color,
    val iblSkyFar: Color,
    val iblGroundNear: Color,
    val iblGroundFar: Color,
    val ambient: Float = 0.9f,
) {
    /**
     * DESERT sets no sideRow, rowX, every, tower or ambient, so it takes the defaults: an empty
     * side row, 0, 20, no tower and 0.9. Repeated names in far and near stay as written here and
     * are only merged in MODELS.
     */
    DESERT("DESERT HIGHWAY", "road_tile", "ground_tile", false,
        far = listOf("tree_pine_a","tree_pine_b","tree_pine_c","tree_pine_a","tree_pine_b",
            "rock_a","rock_b","car_wreck_a","car_wreck_b","street_lamp_broken","road_sign"),
        near = listOf("tire_stack","jersey_barrier","sandbags","oil_drum","crate","fence_segment","oil_drum"),
        sky = Color(0.86f, 0.74f, 0.60f, 1f), fogNear = 38f, fogFar = 95f,
        sun = Color(1.00f, 0.90f, 0.76f, 1f), sunI = 2.1f, fill = Color(0.70f, 0.78f, 1.00f, 1f), fillI = 0.5f,
        iblSkyNear = Color(0.95f,0.85f,0.70f,1f), iblSkyFar = Color(0.75f,0.80f,0.92f,1f),
        iblGroundNear = Color(0.80f,0.62f,0.45f,1f), iblGroundFar = Color(0.55f,0.42f,0.32f,1f)),
    /**
     * TOWN overrides the side row with three buildings at rowX 11 and every 10, and keeps the
     * default ambient of 0.9.
     */
    TOWN("BURNING TOWN", "road_tile", "town_ground", false,
        far = listOf("town_rubble","town_fire","car_wreck_a","car_wreck_b","town_bus"),
        near = listOf("town_hydrant","town_dumpster","town_lamp","town_fire","tire_stack","jersey_barrier","town_rubble"),
        sideRow = listOf("town_building_a","town_building_b","town_building_c"), rowX = 11f, every = 10f,
        sky = Color(0.55f, 0.30f, 0.20f, 1f), fogNear = 30f, fogFar = 85f,
        sun = Color(1.00f, 0.62f, 0.38f, 1f), sunI = 1.9f, fill = Color(1.00f, 0.45f, 0.25f, 1f), fillI = 0.7f,
        iblSkyNear = Color(0.95f,0.55f,0.35f,1f), iblSkyFar = Color(0.45f,0.30f,0.30f,1f),
        iblGroundNear = Color(0.55f,0.35f,0.25f,1f), iblGroundFar = Color(0.30f,0.20f,0.18f,1f)),
    /**
     * BRIDGE is the only theme with a null ground, water set to true, an empty far list and a
     * tower. MODELS uses listOfNotNull, so the null ground adds nothing there.
     */
    BRIDGE("DEAD BRIDGE", "bridge_deck", null, true,
        far = emptyList(),
        near = listOf("bridge_barricade"),
        sideRow = listOf("bridge_truss"), rowX = 0f, every = 20f, tower = "bridge_tower",
        sky = Color(0.62f, 0.70f, 0.78f, 1f), fogNear = 32f, fogFar = 100f,
        sun = Color(0.95f, 0.95f, 1.00f, 1f), sunI = 1.8f, fill = Color(0.60f, 0.75f, 0.95f, 1f), fillI = 0.6f,
        iblSkyNear = Color(0.80f,0.85f,0.92f,1f), iblSkyFar = Color(0.55f,0.65f,0.80f,1f),
        iblGroundNear = Color(0.35f,0.50f,0.55f,1f), iblGroundFar = Color(0.20f,0.30f,0.35f,1f)),
    /**
     * SNOW is the only theme with its own road model instead of road_tile or bridge_deck. Like
     * DESERT, it keeps the default side row, tower and ambient.
     */
    SNOW("FROZEN PASS", "snow_road", "snow_ground", false,
        far = listOf("snow_pine_a","snow_pine_b","snow_pine_c","snow_pine_a","snow_rock","snow_car","snow_sign"),
        near = listOf("snow_bank","jersey_barrier","snow_bank","oil_drum","snow_rock"),
        sky = Color(0.78f, 0.86f, 0.95f, 1f), fogNear = 30f, fogFar = 90f,
        sun = Color(1.00f, 0.97f, 0.92f, 1f), sunI = 2.0f, fill = Color(0.60f, 0.75f, 1.00f, 1f), fillI = 0.7f,
        iblSkyNear = Color(0.85f,0.92f,1.00f,1f), iblSkyFar = Color(0.60f,0.72f,0.92f,1f),
        iblGroundNear = Color(0.90f,0.93f,1.00f,1f), iblGroundFar = Color(0.60f,0.68f,0.80f,1f)),
    // askeri karantina: karanlık gece göğü, sıcak projektör rengi
    // fill ışık, yoğun sis
    QUARANTINE("QUARANTINE ZONE", "road_tile", "qz_ground", false,
        far = listOf("qz_container_a","qz_container_b","qz_tent","qz_floodlight",
            "qz_container_a","qz_gate"),
        near = listOf("qz_sign","qz_barrels","jersey_barrier","sandbags","fence_segment","qz_barrels"),
        sky = Color(0.10f, 0.13f, 0.22f, 1f), fogNear = 26f, fogFar = 80f,
        sun = Color(0.70f, 0.78f, 1.00f, 1f), sunI = 1.3f, fill = Color(1.00f, 0.85f, 0.60f, 1f), fillI = 0.9f,
        iblSkyNear = Color(0.35f,0.42f,0.62f,1f), iblSkyFar = Color(0.12f,0.16f,0.30f,1f),
        iblGroundNear = Color(0.40f,0.38f,0.36f,1f), iblGroundFar = Color(0.18f,0.18f,0.20f,1f),
        ambient = 0.8f);

    /**
     * The title is resolved through .L on every read rather than stored, so it follows the
     * current language.
     */
    val title get() = key.L

    /**
     * Both members read entries in declaration order, so reordering the constants changes which
     * theme each level gets.
     */
    companion object {
        /** dev: biome_X ile zorla (test), yoksa seviyeye göre döngü */
        fun forLevel(n: Int): Biome {
            // Debug.num returns the integer after a "biome_" flag, for example 3 from "biome_3".
            // It returns null when there is no such flag or the suffix is not a number, and then
            // the level decides.
            val f = Debug.num("biome")
            // The forced index is clamped to the five entries: biome_9 gives 4 (QUARANTINE) and
            // biome_-2 gives 0 (DESERT). Without a flag, levels 1–5 give (0..4)/5 = 0 (DESERT),
            // level 6 gives 1 (TOWN), and level 26 gives 25/5 % 5 = 0, back to DESERT.
            if (f != null) return entries[f.coerceIn(0, entries.size - 1)]
            // her tema 5 seviye sürer, sonra baştan döner
            return entries[((n - 1) / 5) % entries.size]
        }
        /** Tüm temaların kullandığı model adları */
        val MODELS: Set<String> get() = entries.flatMap {
            // The getter rebuilds the set on every read. toSet drops duplicates across and within
            // themes, and water_tile is added separately because no theme names it as a field.
            listOfNotNull(it.road, it.ground, it.tower) + it.far + it.near + it.sideRow
        }.toSet() + "water_tile"
    }
}
