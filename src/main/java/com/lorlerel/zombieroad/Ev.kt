package com.lorlerel.zombieroad

/** Yolun üzerindeki olaylar; her biri z konumunda */
sealed class Ev(val z: Float) {
    /**
     * a and b are the values of the two gates.
     */
    class Gates(z: Float, val a: Int, val b: Int) : Ev(z)
    /**
     * The default spread of -3.8 to 3.8 stays inside MOVE_HALF (4.0), so every horde member is
     * within the player's lateral reach.
     */
    class Horde(z: Float, val count: Int, val depth: Float, val hp: Float,
        val x0: Float = -3.8f,
        val x1: Float = 3.8f) : Ev(z)
    class Boss(z: Float, val hp: Float) : Ev(z)
    class Barrel(z: Float, val x: Float, val hp: Int, val reward: Reward) : Ev(z)
    // patlayıcı engel: x konumu ve can
    class Bomb(z: Float, val x: Float, val hp: Int) : Ev(z)
}
