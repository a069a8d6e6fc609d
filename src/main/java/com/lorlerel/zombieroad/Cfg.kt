package com.lorlerel.zombieroad

/** Hız, kamera, çarpışma boyutları — dengeleme burada. */
object Cfg {
    /**
     * The player covers the 62-unit spawn distance in about 9.5 s.
     */
    const val SPEED = 6.5f           // dünya birimi/sn
    const val ZOMBIE_SPEED = 1.3f

    const val FOV = 50f
    const val CAM_BACK = 8.6f        // oyuncunun arkasında
    const val CAM_UP = 9.4f
    const val CAM_LOOK = 4.5f        // sahneye biraz öne bak

    // karakter modellerinin ölçeği
    const val CHAR_SCALE = 1.8f
    const val ROAD_HALF = 4.5f
    /**
     * Movement is limited to 0.5 units inside the road half-width of 4.5.
     */
    const val MOVE_HALF = 4.0f
    const val SPAWN_AHEAD = 62f
    const val BULLET_SPEED = 45f
    /**
     * At 45 units/s, a bullet covers its 34-unit range in about 0.76 s.
     */
    const val BULLET_RANGE = 34f

    const val SLOT = 0.62f

    // birim yarıçapı
    const val UNIT_R = 0.32f

    // takımdaki en fazla asker
    const val MAX_SQUAD = 30

    const val BARREL_H = 1.1f
    const val BARREL_R = 0.45f

    const val GATE_W = 4.2f
    const val GATE_HP = 3f
    const val GATE_MAX = 15
}
