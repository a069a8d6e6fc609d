/*
 * Simulates one level of a squad-versus-zombie road run and feeds the effect renderer. start()
 * builds the level and squad. update() advances the squad center, spawns level events as they come
 * within range, moves and fires the squad, resolves bullets against barrels, bombs, gates and
 * zombies, runs the boss attacks, and steps READY → PLAY → BONUS → WIN, or LOSE when no unit is
 * alive. Spawned objects add their scenes to the shared SceneManager, and the code removes them on
 * destruction, when they fall behind the squad, or in clear(). Bullets live in parallel primitive
 * arrays with swap-removal. update() does nothing while a perk choice is pending, until pickPerk
 * clears it. Run rewards are written to Save once by finish(), and revive() and doubleCoins()
 * later adjust those writes.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.model.Node
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import kotlin.math.sqrt
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute
import net.mgsx.gltf.scene3d.scene.Scene
import net.mgsx.gltf.scene3d.scene.SceneManager

/**
 * Restarts the animation only when the name changes. Asking for the current name only updates its
 * speed, so callers pass their stored name every frame and store the returned one; passing "" as
 * cur always starts the clip. A loops value of -1 means the clip repeats without end, and blend is
 * the cross-fade time.
 */
fun Scene.play(cur: String, name: String, loops: Int = -1, speed: Float = 1f, blend: Float = 0.15f): String {
    if (cur == name) { animationController.current?.speed = speed; return cur }
    animationController.animate(name, loops, speed, null, blend)
    return name
}

/**
 * Yürüyüş sürüşü + varil kırma tabanlı dövüş simülasyonu.
 */
class World(
    private val res: Res,
    private val sm: SceneManager,
    private val fx: Fx,
    private val sfx: Sfx,
) {
    /**
     * READY waits for go(); BONUS starts after the boss dies; WIN comes when the bonus timer ends;
     * LOSE comes when no unit is alive; revive() moves LOSE back to PLAY.
     */
    enum class State { READY, PLAY, BONUS, WIN, LOSE }

    /**
     * Loses hp to bullets and to soldiers pressing against it. Its survivors stand on top as
     * Troopers that are not in units until breakBarrel moves them there.
     */
    class Barrel(val scene: Scene, val x: Float, val z: Float, var hp: Float, val maxHp: Float, val reward: Reward) {
        var hitT = 0f
        var icon: Scene? = null
        var alive = true
        val survivors = ArrayList<Trooper>()
    }

    /**
     * A positive value adds soldiers and a negative one removes them. acc stores bullet damage
     * that has not yet raised value. used marks both gates of a pair as consumed, chosen marks the
     * one applied, and fade drives the fade-out after use.
     */
    class Gate(val x: Float, val z: Float, var value: Int, val frame: Scene?) {
        var acc = 0f
        var used = false
        var chosen = false
        var hitT = 0f
        var bump = 0f
        var fade = 1f
    }

    /**
     * nodes, vel and spin are parallel lists that updateFx reads with the same index.
     */
    class Debris(val scene: Scene, val nodes: List<Node>, val vel: List<Vector3>, val spin: List<Vector3>) {
        var t = 0f
    }

    /**
     * Pops up ballistically for 0.45 s, then homes in on the squad center and grants 1 XP on
     * arrival.
     */
    class Crystal(var x: Float, var y: Float, var z: Float, var vx: Float, var vy: Float, var vz: Float) {
        var t = 0f
    }

    /**
     * life counts down from max. drawFx uses life/max for alpha and for growth by grow, and ground
     * particles are drawn flat on the road.
     */
    class Particle(
        var x: Float, var y: Float, var z: Float, var vx: Float, var vy: Float, var vz: Float,
        var life: Float, val max: Float, val size: Float, val color: Color,
        val cell: Fx.Cell, val additive: Boolean, val gravity: Float = 0f,
        val ground: Boolean = false, val grow: Float = 0f,
    )

    /**
     * Rises 1.2 units per second and is dropped after 1.2 s.
     */
    class Floater(val text: String, var x: Float, var y: Float, var z: Float, val color: Color, val size: Int) {
        var t = 0f
    }

    /**
     * Explodes with radius 3.6 when bullets bring hp to zero; it also blocks soldiers sideways.
     */
    class Bomb(val scene: Scene, val x: Float, val z: Float, var hp: Float, val maxHp: Float) {
        var hitT = 0f
        var alive = true
    }

    /**
     * Explodes at (x, z) once t reaches flight; drawFx uses t/flight to draw the descent.
     */
    class Missile(val x: Float, val z: Float, var t: Float, val flight: Float)
    /**
     * Kills at most two units and is removed after 2 s or once it is 6 units behind the squad.
     */
    class Cleaver(var x: Float, var z: Float, val vx: Float, val vz: Float) {
        var t = 0f; var alive = true; var kills = 0
    }
    /**
     * Arms after 0.8 s, then kills at most one unit every 0.6 s within radius 1.4, and expires at
     * 4.8 s.
     */
    class Puddle(val x: Float, val z: Float) { var t = 0f; var killT = 0f }

    lateinit var level: Level
        private set
    var state = State.READY
        private set
    var stateT = 0f
        private set
    var time = 0f
        private set
    /**
     * cz only moves forward in update(); cx follows drag input, clamped to a width that narrows as
     * the squad grows.
     */
    var cx = 0f; var cz = 0f            // sürü merkezi
    val units = ArrayList<Trooper>()
    val zombies = ArrayList<Zombie>()
    val barrels = ArrayList<Barrel>()
    val gates = ArrayList<Gate>()
    private val debris = ArrayList<Debris>()
    private val crystals = ArrayList<Crystal>()
    val bombs = ArrayList<Bomb>()
    private val missiles = ArrayList<Missile>()
    val cleavers = ArrayList<Cleaver>()
    val puddles = ArrayList<Puddle>()
    /**
     * A boss death sets slowT to 1.3 s, and timeScale reads 0.3 while it runs; World only writes
     * timeScale and never scales its own dt with it.
     */
    private var slowT = 0f
    var timeScale = 1f
        private set
    var boss: Zombie? = null
        private set
    val particles = ArrayList<Particle>()
    val floaters = ArrayList<Floater>()

    var kills = 0; private set
    var weapon: Weapon = Weapon.PISTOL
        private set
    var xpLevel = 1; private set
    var xp = 0; private set
    var levelUpT = 0f; private set
    var shake = 0f; private set

    /**
     * Countdown that throttles the single-shot sound; it is unrelated to the per-soldier fire
     * cooldowns.
     */
    private var shotT = 0f
    var doubled = false; private set
    var perkChoices: List<Perk> = emptyList()
        private set
    /**
     * The perk modifiers below are reset in start(): dmgMul and rateMul from Meta, and pierce,
     * blastAmmo, shotN and skillGain to their defaults.
     */
    private var dmgMul = 1f
    private var rateMul = 1f
    private var pierce = 0
    private var blastAmmo = false
    private var shotN = 0
    private var skillGain = 1f
    val taken = ArrayList<Perk>()
    var skill = 0f; private set
    /**
     * Charge goes from 0 to 1; the strike can only be used while the run is in PLAY or BONUS.
     */
    val skillReady get() = skill >= 1f && (state == State.PLAY || state == State.BONUS)
    var bonusT = 0f; private set
    var bonusCoins = 0; private set
    var revived = false; private set
    var runCoins = 0; private set
    var runGems = 0; private set
    /**
     * Makes finish() apply rewards only once per result; revive() clears it so the next result is
     * recorded again.
     */
    private var resultDone = false
    private var armor = 0f
    /**
     * Sum of horde counts plus one per boss; zombiesKilled leaves out loot zombies, so the two can
     * be compared as progress.
     */
    var zombiesTotal = 1; private set
    var zombiesKilled = 0; private set
    /**
     * The first horde's hp; bonus loot zombies are scaled from it.
     */
    private var lastLevelZhp = 1f
    private var bonusSpawn = 0f
    private var coinSndT = 0f
    private var shieldSndT = 0f
    private var bossRoared = false
    private var stompT = 0f
    private var groanT = 2f
    /**
     * Bullet damage to the boss is summed and shown as one floater at most every 0.25 s, instead
     * of one per hit.
     */
    private var bossDmgAcc = 0f
    private var bossDmgT = 0f
    private var bossContactT = 0f
    private var crystalT = 0f

    /**
     * Index of the next unspawned level event. spawnEvents stops at the first event beyond range,
     * so the events must be in ascending z, or a nearer one listed later waits behind it.
     */
    private var nextEv = 0
    /**
     * Bullet pool. For each index, bx/by/bz hold position, bvx lateral speed, bd damage, bz0 start
     * z for the range check, bp remaining pierces and bex the explosive flag; only indices 0 until
     * nb are live.
     */
    private val MAXB = 1200
    private val bx = FloatArray(MAXB)
    private val by = FloatArray(MAXB)
    private val bz = FloatArray(MAXB)
    private val bvx = FloatArray(MAXB)
    private val bd = FloatArray(MAXB)
    private val bz0 = FloatArray(MAXB)
    private val bp = IntArray(MAXB)
    private val bex = BooleanArray(MAXB)
    private var nb = 0

    /**
     * Local directions of the gun node that end up pointing forward and up in the aiming pose;
     * placeGun uses them to build the gun's basis.
     */
    private val axF = Vector3(0f, 1f, 0f)   // namlu ekseni; calibrateGun ile ayarlanır
    private val axU = Vector3(0f, 0f, 1f)
    /**
     * Shared scratch objects. placeGun and drawFx both overwrite vP and vX, and fire and drawFx
     * both overwrite tmp, so no value survives from one call to another.
     */
    private val tmp = Vector3()
    private val tmp2 = Vector3()
    private val tmpM = Matrix4()
    private val q = Quaternion()
    private val vF = Vector3()
    private val vU = Vector3()
    private val vX = Vector3()
    private val vP = Vector3()

    /**
     * Initializers run in declaration order, so calibrateGun can use tmp, axF and axU declared
     * above, but nothing declared below this block.
     */
    init { calibrateGun() }

    private val col = Color()

    /**
     * Joining soldiers are alive but not yet counted, so gate costs, movement width and sound
     * volume ignore them until they arrive.
     */
    val squadCount get() = units.count { it.alive && !it.joining }
    /**
     * Falls back to a dead leader, so checks such as updateGates still find one while the hero's
     * death animation plays, until cleanup removes him.
     */
    val leader get() = units.firstOrNull { it.leader && it.alive } ?: units.firstOrNull { it.leader }
    val perkPending get() = perkChoices.isNotEmpty()

    /**
     * Order matters: clear the old scenes, build the level, reset the run state, apply debug
     * overrides to the start position, spawn the squad, equip the final weapon, then spawn the
     * events already in range.
     */
    fun start(n: Int) {
        clear()
        level = Level.make(n)
        state = State.READY
        stateT = 0f
        time = 0f
        cz = 0f; cx = 0f
        kills = 0; xp = 0; xpLevel = 1; levelUpT = 0f
        nextEv = 0
        bossContactT = 0f
        revived = false; doubled = false; perkChoices = emptyList(); pierce = 0; blastAmmo = false; shotN = 0
        skillGain = 1f
        taken.clear()
        // Level 1 starts with 40% skill charge and later levels with 20%.
        skill = if (Debug.on("skill")) 1f else if (n == 1) 0.4f else 0.2f
        shake = 0f; bonusT = 0f; bonusCoins = 0; bonusSpawn = 0f
        zombiesKilled = 0
        // Example: hordes of 12 and 8 plus one boss give zombiesTotal 21; other event types count
        // 0.
        zombiesTotal = level.events.sumOf {
            when (it) {
                is Ev.Horde -> it.count
                is Ev.Boss -> 1
                else -> 0
            }
        }
        lastLevelZhp = level.events.filterIsInstance<Ev.Horde>().firstOrNull()?.hp ?: 1f
        weapon = Weapon.entries[Save.equipped]
        dmgMul = 1f + Meta.upValue("power")
        rateMul = Meta.rateMul
        armor = Meta.armor
        shotT = 0f
        groanT = 2f; bossRoared = false; stompT = 0f
        runCoins = 0; resultDone = false
        // Starts 22 units before the last boss and skips every earlier event by pointing nextEv at
        // the boss.
        if (Debug.on("atboss")) {
            val boss = level.events.lastOrNull { it is Ev.Boss }
            if (boss != null) {
                cz = boss.z - 22f
                nextEv = level.events.indexOf(boss)
            }
        }
        Debug.num("z")?.let {
            cz = it.toFloat()
            // Skips the events that are not more than 4 units ahead of the new start.
            nextEv = level.events.indexOfFirst { e -> e.z > cz + 4f }.coerceAtLeast(0)
        }

        // The hero takes the center slot; cx was reset to 0 above.
        val hero = spawnUnit(true)
        hero.x = 0f; hero.z = cz
        repeat(Meta.startSoldiers) {
            // Extra soldiers are scattered ±1 sideways and 0.5 to 2 behind the hero, and the
            // formation pulls them into their slots.
            spawnUnit(false).apply { x = cx + MathUtils.random(-1f, 1f); z = cz - MathUtils.random(0.5f, 2f) }
        }
        if (Debug.num("squad") != null) {
            repeat(Debug.num("squad")!!) { spawnUnit(false).apply { x = cx; z = cz - 1f } }
        }
        // The debug index is clamped to the five Weapon entries.
        Debug.num("gun")?.let { weapon = Weapon.entries[it.coerceIn(0, 4)] }
        units.forEach { equip(it) }
        // Spawning now means objects inside the lookahead exist before the first frame.
        spawnEvents()
    }

    fun go() { if (state == State.READY) { state = State.PLAY; stateT = 0f } }

    /**
     * Empties every list and removes its scenes; a bomb that already exploded removed its own
     * scene, so only live bombs are removed here.
     */
    private fun clear() {
        units.forEach { sm.removeScene(it.scene); it.gun?.let(sm::removeScene) }
        units.clear()
        zombies.forEach { sm.removeScene(it.scene) }
        zombies.clear()
        barrels.forEach { b ->
            sm.removeScene(b.scene); b.icon?.let(sm::removeScene)
            b.survivors.forEach { sm.removeScene(it.scene) }
        }
        barrels.clear()
        gates.forEach { it.frame?.let(sm::removeScene) }
        gates.clear()
        debris.forEach { sm.removeScene(it.scene) }
        debris.clear()
        // Dead bombs are skipped because bulletHit already removed their scene when they exploded.
        bombs.forEach { if (it.alive) sm.removeScene(it.scene) }
        bombs.clear(); missiles.clear(); cleavers.clear(); puddles.clear(); timeScale = 1f; slowT = 0f
        crystals.clear()
        particles.clear(); floaters.clear()
        nb = 0; boss = null
    }

    private fun spawnUnit(leader: Boolean): Trooper {
        val inst = res.get(if (leader) "hero" else "soldier").instance()
        sm.addScene(inst)
        val u = Trooper(inst, leader)
        // The random starting cooldown spreads the first shots so the squad doesn't fire in
        // unison.
        u.cool = MathUtils.random(0f, 0.3f)
        units.add(u)
        return u
    }

    /** Askere geçerli silahın modelini verir; silah aynıysa bir şey yapmaz. */
    private fun equip(u: Trooper) {
        if (u.gunName == weapon.file) return
        u.gun?.let(sm::removeScene)
        val inst = res.get(weapon.file).instance()
        sm.addScene(inst)
        u.gun = inst
        u.gunName = weapon.file
    }

    /**
     * Gun node'unun yerel eksenlerini kalibre eder: +/-X,Y,Z yönlerinden hangisi
     * dünyada +Z'ye (namlu) ve +Y'ye (üst) en çok bakıyor?
     */
    private fun calibrateGun() {
        val inst = res.get("soldier").instance()
        // Without a node named gun the default axes stay, forward +Y and up +Z. This instance only
        // serves measurement and is never added to the scene manager.
        val node = inst.modelInstance.getNode("gun", true) ?: return
        // Kalibrasyon idle_aim pozunda yapılır.
        inst.animationController.setAnimation("idle_aim", -1)
        // update(0) applies the first frame of the pose and calculateTransforms refreshes
        // globalTransform before it is read.
        inst.animationController.update(0f)
        inst.modelInstance.calculateTransforms()
        val g = node.globalTransform
        // The six candidates are the positive and negative local X, Y and Z axes.
        val cands = listOf(Vector3.X, Vector3.Y, Vector3.Z).flatMap { listOf(it.cpy(), it.cpy().scl(-1f)) }
        // Picks the local axis whose rotated direction has the largest dot product with the
        // target. Example: if local −Y ends up closest to world +Z, axF becomes (0, −1, 0).
        fun best(target: Vector3) = cands.maxByOrNull { v -> tmp.set(v).rot(g).nor().dot(target) }!!
        axF.set(best(Vector3.Z))
        axU.set(best(Vector3.Y))
        Gdx.app.log("WORLD", "gun axes F=$axF U=$axU pos=${g.getTranslation(tmp)}")
    }

    private fun spawnEvents() {
        val list = level.events
        // Spawns every pending event whose z is closer than SPAWN_AHEAD ahead of the squad, in
        // list order, and advances nextEv past each one.
        while (nextEv < list.size && list[nextEv].z < cz + Cfg.SPAWN_AHEAD) {
            when (val e = list[nextEv]) {
                is Ev.Barrel -> spawnBarrel(e)
                is Ev.Gates -> {
                    // Value a sits on the +x side and value b on the −x side. The frame model is
                    // optional, and a Gate is created even without it.
                    listOf(2.25f to e.a, -2.25f to e.b).forEach { (gx, v) ->
                        val fr = if (res.has("gate_frame")) res.get("gate_frame").instance().also { inst ->
                            sm.addScene(inst)
                            inst.modelInstance.transform.setToTranslation(gx, 0f, e.z)
                        } else null
                        gates.add(Gate(gx, e.z, v, fr))
                    }
                }
                is Ev.Horde -> repeat(e.count) {
                    // Positions are uniform in [x0, x1] × [z, z + depth]; level 1 only uses BASIC
                    // and later levels draw weighted types.
                    spawnZombie(MathUtils.random(e.x0, e.x1), e.z + MathUtils.random(0f, e.depth), e.hp, false,
                        if (level.n == 1) ZType.BASIC else ZType.pick(level.n, MathUtils.random()))
                }
                is Ev.Boss -> boss = spawnBoss(e.z, e.hp)
                is Ev.Bomb -> {
                    val inst = res.get("oil_drum").instance()
                    sm.addScene(inst)
                    inst.modelInstance.transform.setToTranslation(e.x, 0f, e.z)
                        .rotate(Vector3.Y, MathUtils.random(360f)).scale(1.25f, 1.25f, 1.25f)
                    bombs.add(Bomb(inst, e.x, e.z, e.hp.toFloat(), e.hp.toFloat()))
                }
            }
            nextEv++
        }
    }

    private fun spawnBarrel(e: Ev.Barrel) {
        // An Elite reward is shown as a blue-tinted soldier facing the squad (rotated 180°)
        // instead of a barrel, playing the help animation.
        val elite = e.reward is Reward.Elite
        val inst = res.get(if (elite) "soldier" else "barrel").instance()
        sm.addScene(inst)
        if (elite) {
            inst.modelInstance.transform.setToTranslation(e.x, 0f, e.z)
                .rotate(Vector3.Y, 180f).scale(Cfg.CHAR_SCALE, Cfg.CHAR_SCALE, Cfg.CHAR_SCALE)
            inst.animationController.setAnimation("help", -1)
            inst.modelInstance.materials.forEach {
                it.set(PBRColorAttribute.createBaseColorFactor(Color(0.6f, 0.8f, 1f, 1f)))
            }
        } else {
            inst.modelInstance.transform.setToTranslation(e.x, 0f, e.z)
                .rotate(Vector3.Y, MathUtils.random(-20f, 20f))
        }
        val b = Barrel(inst, e.x, e.z, e.hp.toFloat(), e.hp.toFloat(), e.reward)
        when (val r = e.reward) {
            is Reward.Gun -> {
                // Only created here; attachGuns positions and spins it each frame.
                val gi = res.get(r.weapon.file).instance()
                sm.addScene(gi)
                b.icon = gi
            }
            is Reward.Survivors -> repeat(r.n) { k ->
                val si = res.get("soldier").instance()
                sm.addScene(si)
                val u = Trooper(si, false)
                // Survivors are centered on the barrel, 0.42 apart: with n = 3 the offsets are
                // −0.42, 0 and 0.42, and odd indices sit 0.12 further back.
                u.x = e.x + (k - (r.n - 1) / 2f) * 0.42f
                u.z = e.z + (k % 2) * 0.12f
                // onBarrel ties the survivor to this barrel until breakBarrel releases it into
                // units.
                u.onBarrel = b
                // cur is "" so help always starts; the random speed and start time keep survivors
                // from animating in sync.
                u.anim = u.scene.play("", "help", -1, MathUtils.random(0.9f, 1.1f))
                u.scene.animationController.current?.time = MathUtils.random(0f, 1f)
                b.survivors.add(u)
            }
            Reward.Skill, Reward.Elite -> {}
        }
        barrels.add(b)
    }

    private fun spawnBoss(z: Float, hp: Float): Zombie {
        val bt = BossType.forLevel(level.n)
        // Falls back to the plain zombie model when the boss type's model isn't loaded.
        val inst = res.get(if (res.has(bt.model)) bt.model else "zombie").instance()
        sm.addScene(inst)
        val b = Zombie(inst, true, ZType.BASIC)
        b.bossType = bt
        // Boss hp is taken as given without type scaling; atkCd 4 delays the first attack 4 s
        // after the boss comes within range.
        b.x = 0f; b.z = z; b.hp = hp; b.maxHp = hp; b.speed = 1.1f; b.atkCd = 4f
        b.anim = inst.play("", "idle", -1, 1f)
        // Kendi modeli olan boss'lar boyanmaz; yalnızca tint isteyenler ya da
        // yedek zombie modeliyle gelenler renklendirilir.
        if (bt.tint || !res.has(bt.model) || res.get(bt.model) === res.get("zombie")) {
            // Tinted only when the type asks for it or when it uses the zombie model; the color
            // depends on the boss type.
            inst.modelInstance.materials.forEach {
                val c = when (bt) {
                    BossType.TOXIC -> Color(0.7f, 1.0f, 0.55f, 1f)
                    BossType.BUTCHER -> Color(1.0f, 0.85f, 0.8f, 1f)
                    else -> Color(1.0f, 0.72f, 0.72f, 1f)
                }
                it.set(PBRColorAttribute.createBaseColorFactor(c))
            }
        }
        zombies.add(b)
        return b
    }

    private fun spawnZombie(x: Float, z: Float, hp: Float, boss: Boolean, type: ZType = ZType.BASIC): Zombie {
        val inst = res.get(type.model).instance()
        sm.addScene(inst)
        val zb = Zombie(inst, boss, type)
        zb.x = x; zb.z = z
        // Scales hp by the type's share of the weighted average for the level, so that hordes stay
        // near e.hp per zombie on average. Example at level 5: the average is 3.27 / 2.45 ≈ 1.335,
        // so a FAT zombie with e.hp 10 gets 4 × 10 / 1.335 ≈ 30.
        zb.hp = if (boss) hp else type.hp * hp / ZType.avgHp(level.n)
        zb.maxHp = zb.hp
        // Each zombie gets a random 0.85 to 1.2 factor so a horde spreads out while walking.
        zb.speed = if (boss) 1.1f else type.speed * Cfg.ZOMBIE_SPEED * MathUtils.random(0.85f, 1.2f)
        // The shield is 1.6 × hp and absorbs whole bullets before any reach hp.
        if (type == ZType.COP) { zb.shieldMax = zb.hp * 1.6f; zb.shield = zb.shieldMax }
        // The walk plays faster in proportion to speed over the base zombie speed, so the feet
        // match the movement.
        zb.anim = inst.play("", if (boss) "idle" else "walk", -1, zb.speed / Cfg.ZOMBIE_SPEED)
        inst.animationController.current?.time = MathUtils.random(0f, 1f)
        // Boss hariç zombiler ham modelleriyle kalır; boss hafif kızıla boyanır.
        if (boss) {
            inst.modelInstance.materials.forEach {
                it.set(PBRColorAttribute.createBaseColorFactor(Color(1f, 0.72f, 0.72f, 1f)))
            }
        }
        zombies.add(zb)
        return zb
    }

    /**
     * Processing order per frame: pause check, timers, squad-center movement, event spawning,
     * squad, firing, bullets, zombies, barrels, gates, missiles, boss projectiles, effects,
     * cleanup, then state changes.
     */
    fun update(dt: Float, dragX: Float) {
        // While perk cards are shown nothing advances, not even timers; pickPerk resumes the
        // world.
        if (perkPending) return
        // Debug: grants exactly the XP still missing for level 2 after 2 s of play.
        if (Debug.on("perk") && state == State.PLAY && stateT > 2f && xpLevel == 1) gainXp(xpNeed() - xp)
        if (slowT > 0f) {
            // timeScale falls back to 1 on the frame slowT runs out.
            slowT -= dt; timeScale = if (slowT > 0f) 0.3f else 1f
        }
        time += dt; stateT += dt
        if (shake > 0f) shake = Math.max(0f, shake - dt * 2.5f)
        if (shieldSndT > 0f) shieldSndT -= dt
        if (coinSndT > 0f) coinSndT -= dt

        val running = state == State.PLAY || state == State.BONUS
        if (running) {
            val finishZ = level.length - 9f
            // The bonus phase keeps a steady pace of 4.875 units per second and ignores the finish
            // line.
            if (state == State.BONUS) cz += 4.875f * dt           // sabit, sakin tempo
            else if (cz < finishZ) cz = Math.min(finishZ, cz + Cfg.SPEED * dt)    // bitiş çizgisinden önce dur
            // Sürü büyüdükçe yatay hareket sınırı daralır.
            val r = sqrt(squadCount.toFloat()) * Cfg.SLOT * 0.55f
            // r grows with the square root of squad size: 16 units give r = 4 × SLOT × 0.55 = 2.2
            // × SLOT. The limit never drops below 0.6.
            val lim = Math.max(0.6f, Cfg.MOVE_HALF - r)
            cx = MathUtils.clamp(cx + dragX, -lim, lim)
        }

        // Runs every frame, even in READY, so events within the lookahead appear before the run
        // starts.
        spawnEvents()
        updateSquad(dt, running)
        if (running) fire(dt)
        updateBullets(dt)
        updateZombies(dt, running)
        updateBarrels(dt, running)
        updateGates(dt, running)
        updateMissiles(dt)
        updateBossProjectiles(dt, running)
        // Flushes the summed boss damage into one white floater every 0.25 s.
        bossDmgT -= dt
        boss?.let {
            if (bossDmgT <= 0f && bossDmgAcc > 0f && it.alive) {
                bossDmgT = 0.25f
                floaters.add(Floater("-${bossDmgAcc.toInt()}", it.x + MathUtils.random(-1.2f, 1.2f), 3f, it.z - 1f, Color.WHITE, 48))
                bossDmgAcc = 0f
            }
        }
        updateBonus(dt)
        updateFx(dt)
        cleanup()

        if (running) {
            // Joining soldiers are alive, so the run isn't lost while any of them is still running
            // in.
            if (squadCount == 0 && units.none { it.alive }) {
                state = State.LOSE; stateT = 0f; finish(false)
            }
            // Waits 1.2 s of death animation before switching to BONUS. Remaining zombies die
            // without drops, and the bonus timer starts at BONUS_TIME.
            boss?.let { b ->
                if (state == State.PLAY && !b.alive && b.dieT > 1.2f) {
                    // Boss ölünce sahnede kalan zombileri temizleyip bonus aşamasına geç.
                    zombies.forEach { if (it.alive) killZombie(it, false) }
                    state = State.BONUS; stateT = 0f; bonusT = BONUS_TIME; bonusSpawn = 0f
                    sfx.play("bonus_start")
                    floaters.add(Floater("BONUS!", cx, 3.4f, cz, GOLD_T, 140))
                }
            }
        }
        if (levelUpT > 0f) levelUpT -= dt
    }

    // ---- Hareket / sürü ----

    private fun updateSquad(dt: Float, running: Boolean) {
        // Slot 0 belongs to the leader. Dead units return before a slot is taken, and joining
        // units never reach the slot code, so the formation closes gaps.
        var slot = 0
        val lead = leader
        units.forEach { u ->
            if (!u.alive) {
                // Dead units stay in place playing die once until cleanup removes them after 1.6
                // s.
                u.dieT += dt
                u.anim = u.scene.play(u.anim, "die", 1, 1.3f, 0.08f)
                place(u); return@forEach
            }
            if (u.onBarrel != null) { place(u, Cfg.BARREL_H); return@forEach }   // varilin üstünde
            // A joining soldier counts as arrived within 1.2 sideways and 1.6 lengthwise of the
            // point 1 behind the center; it gets its gun only then.
            if (u.joining) {
                val jz = cz - 1f
                if (Math.abs(u.x - cx) < 1.2f && Math.abs(u.z - jz) < 1.6f) {
                    u.joining = false
                    u.glowT = 0.8f
                    equip(u)
                    sfx.play("join", 0.6f)
                }
            }
            val tx: Float
            val tz: Float
            if (u.joining) {
                tx = cx; tz = cz - 1f
            } else {
                // lider önde; diğerleri altın açı (≈137.5°) sarmalında dizilir
                val s = if (u.leader) 0 else ++slot
                // The leader stands 0.45 in front of the center.
                if (s == 0) {
                    tx = cx; tz = cz + 0.45f
                } else {
                    // Golden-angle spiral: the s-th soldier sits at radius √s × SLOT and angle s ×
                    // 2.39996 rad. Example: s = 4 gives radius 2 × SLOT and angle 9.6 rad.
                    val r = sqrt(s.toFloat()) * Cfg.SLOT
                    val a = s * 2.39996f
                    tx = cx + MathUtils.sin(a) * r
                    // Depth is squashed to 0.8 and pulled back by √s × 0.25, so larger slots trail
                    // behind the leader.
                    tz = cz - 0.2f + MathUtils.cos(a) * r * 0.8f - sqrt(s.toFloat()) * 0.25f
                }
            }
            // yumuşak takip
            val prevX = u.x; val prevZ = u.z
            val k = if (u.joining) 5f else 9f
            if (u.joining) {
                // katılan asker sabit hızla düz çizgide koşar
                val dx = tx - u.x; val dz = tz - u.z
                val d = sqrt(dx * dx + dz * dz).coerceAtLeast(0.001f)
                // Joining units run straight at 11.5 units per second, with the step capped to the
                // remaining distance so they don't overshoot.
                val step = 11.5f * dt
                u.x += dx / d * Math.min(d, step); u.z += dz / d * Math.min(d, step)
            } else {
                // Covers the fraction min(1, 9·dt) of the gap each frame; at 60 fps that is 15%,
                // an exponential ease into the slot.
                u.x += (tx - u.x) * Math.min(1f, dt * k)
                u.z += (tz - u.z) * Math.min(1f, dt * k)
            }
            // Hız/hareket durumu GERÇEK yerdeğişiminden ölçülür; animasyon süresi de
            // bunu takip ettiği için ayaklar sabit animasyon hızından dolayı kaymaz.
            val inv = 1f / dt.coerceAtLeast(0.0001f)
            // Velocity is measured from the actual displacement this frame, so it includes
            // formation easing and drag.
            val vx = (u.x - prevX) * inv; val vz = (u.z - prevZ) * inv
            val spd = sqrt(vx * vx + vz * vz)
            // Smoothed speed that drives the run/idle switch and the animation rate.
            u.spd += (spd - u.spd) * Math.min(1f, dt * 10f)
            // Leans against lateral motion, up to ±35°. Example: vx = 4 gives a target yaw of
            // −20°.
            u.yaw += (MathUtils.clamp(-vx * 5f, -35f, 35f) - u.yaw) * Math.min(1f, dt * 8f)
            // Histerezis: koşarken kaydırıp anlık yavaşlayınca run_aim ile idle_aim arasında
            // salınımı (görsel titreme) önlemek için durma eşiği daha düşük tutulur.
            val moving = if (u.anim == "run_aim") u.spd > 0.6f else u.spd > 1.2f
            // At a measured speed equal to Cfg.SPEED the run plays at 1.25×, clamped between 0.7×
            // and 1.4×.
            u.anim = when {
                state == State.WIN -> u.scene.play(u.anim, "cheer", -1, 1f, 0.3f)
                !moving && !u.joining -> u.scene.play(u.anim, "idle_aim", -1, 1f, 0.25f)
                // Animasyonu ölçülen hıza eşitle (6.5 m/s'de 1.25x).
                else -> u.scene.play(u.anim, "run_aim", -1, (u.spd / Cfg.SPEED * 1.25f).coerceIn(0.7f, 1.4f))
            }
            if (u.glowT > 0f) u.glowT -= dt
            place(u)
        }
        if (lead != null && !lead.alive && units.none { it.alive && !it.joining }) return
    }

    private fun place(u: Trooper, y: Float = 0f) {
        val s = Cfg.CHAR_SCALE
        u.scene.modelInstance.transform.setToTranslation(u.x, y, u.z)
            .rotate(Vector3.Y, u.yaw).scale(s, s, s)
    }

    /**
     * Silahı karakterin `gun` node'una hizalar: node'un dünya konumu ve kalibre edilmiş
     * eksenlerden dikgen bir taban kurulur.
     */
    fun placeGun(ch: Scene, node: Node, g: Scene) {
        val m = node.globalTransform
        val t = ch.modelInstance.transform
        // The node's translation is taken into world space through the character's transform.
        vP.set(m.getTranslation(tmp)).mul(t)                                  // node'un dünya konumu
        // The calibrated axes are rotated by the node's global transform and then by the
        // character's, giving the world forward and up.
        vF.set(axF).rot(m).rot(t).nor(); vU.set(axU).rot(m).rot(t).nor()
        // X = U × F, then U is recomputed as F × X, so the basis is orthonormal even when the two
        // calibrated axes aren't exactly perpendicular.
        vX.set(vU).crs(vF).nor(); vU.set(vF).crs(vX).nor()                    // dikgen taban
        // Puts the gun model's +Z along the barrel and its +Y up, at the node position.
        g.modelInstance.transform.set(vX, vU, vF, vP)
    }

    /**
     * Reads each gun node's globalTransform as it stands, so the guns follow whatever pose the
     * last animation update produced.
     */
    fun attachGuns() {
        units.forEach { u ->
            val g = u.gun ?: return@forEach
            val n = u.gunNode
            if (u.alive && !u.joining && u.onBarrel == null && n != null) {
                placeGun(u.scene, n, g)
            } else {
                // Guns of dead, joining or barrel-bound units are parked below the ground instead
                // of having their scene removed.
                g.modelInstance.transform.setToTranslation(0f, -50f, 0f)
            }
        }
        barrels.forEach { b ->
            val ic = b.icon ?: return@forEach
            // Icons bob ±0.08 and turn 90° per second.
            val bob = MathUtils.sin(time * 3f) * 0.08f
            ic.modelInstance.transform.setToTranslation(b.x, 1.85f + bob, b.z)
                .rotate(Vector3.Y, time * 90f).scale(1.7f, 1.7f, 1.7f)
            // A broken barrel's icon is parked until cleanup removes its scene.
            if (!b.alive) ic.modelInstance.transform.setToTranslation(0f, -50f, 0f)
        }
    }

    // ---- Silah / mermi ----

    private fun fire(dt: Float) {
        val w = weapon
        // Damage per pellet = weapon dmg × perk/meta multiplier × the weapon upgrade level factor
        // from Meta.
        val dmg = w.dmg * dmgMul * Meta.wDamage(Save.wLevel[w.ordinal])
        var fired = 0
        for (u in units) {
            if (!u.alive || u.joining || u.onBarrel != null) continue
            // The cooldown counts down only for units able to shoot.
            u.cool -= dt
            if (u.cool > 0f) continue
            // Adds an interval jittered ±15% instead of resetting, so leftover time carries over
            // and the average rate is held. Example: SMG at rate 7 and rateMul 1 gives about 0.143
            // s.
            u.cool += 1f / (w.rate * rateMul) * MathUtils.random(0.85f, 1.15f)
            fired++
            if (u.elite) u.cool -= 0.35f / (w.rate * rateMul)   // elitler daha hızlı
            // A unit without a gun has still used its cooldown and counts in fired, but spawns no
            // bullets.
            val g = u.gun ?: continue
            // Mermiyi namlu ucundan çıkar
            val muzzle = res.muzzle[w.file]
            // The muzzle offset is in the gun model's space and is carried into world space by the
            // gun's transform; without it a fixed offset from the unit is used.
            if (muzzle != null) tmp.set(muzzle).mul(g.modelInstance.transform)
            else tmp.set(u.x - 0.1f, 1.15f, u.z + 0.6f)
            for (p in 0 until w.pellets) {
                // When the pool is full, the remaining pellets of this shot are dropped.
                if (nb >= MAXB) break
                bx[nb] = tmp.x; by[nb] = tmp.y; bz[nb] = tmp.z
                bz0[nb] = tmp.z
                // Random spread plus, for multi-pellet guns, a fixed fan. SHOTGUN's five pellets
                // get offsets −3.6, −1.8, 0, 1.8 and 3.6, plus up to ±0.12 × BULLET_SPEED.
                bvx[nb] = MathUtils.random(-w.spread, w.spread) * Cfg.BULLET_SPEED +
                    (if (w.pellets > 1) (p - (w.pellets - 1) / 2f) * 1.8f else 0f)
                // Elites deal 4× damage per pellet; together with their shorter cooldown this is
                // the "ELITE x4" reward.
                bd[nb] = if (u.elite) dmg * 4f else dmg
                bp[nb] = pierce
                // shotN counts pellets across all units, so with BLAST every eighth pellet fired
                // by the squad is explosive.
                bex[nb] = blastAmmo && (++shotN % 8 == 0)
                nb++
            }
            // A 0.05 s additive flash at the muzzle.
            particles.add(Particle(tmp.x, tmp.y, tmp.z + 0.05f, 0f, 0f, 0f, 0.05f, 0.05f, 0.45f, FLASH, Fx.Cell.GLOW, true))
        }
        // Minigun sürekli döngü sesi çalar; diğer silahlar tek tek atış sesi
        val heavy = squadCount
        // The minigun loop runs only while that weapon is equipped and at least one soldier is
        // counted; otherwise it is switched off.
        sfx.loop("minigun", w == Weapon.MINIGUN && heavy > 0, 0.55f)
        shotT -= dt
        if (w != Weapon.MINIGUN && fired > 0 && shotT <= 0f) {
            // Atış sesleri en az 0.11 sn arayla çalar
            shotT = Math.max(0.11f, (1f / (w.rate * rateMul)) / (if (heavy >= 6) 1.6f else 1f))
            sfx.play(w.file.removePrefix("gun_"), Math.min(heavy, 10) * 0.03f + 0.55f, MathUtils.random(0.97f, 1.03f))
        }
    }

    private fun updateBullets(dt: Float) {
        // Bullets fly only along +z; x drifts by bvx.
        var i = 0
        while (i < nb) {
            val zOld = bz[i]
            bz[i] += Cfg.BULLET_SPEED * dt
            bx[i] += bvx[i] * dt
            // menzil dışı, şerit dışı ya da isabet: son mermiyle yer değiştirerek sil
            if (bz[i] - bz0[i] > Cfg.BULLET_RANGE || Math.abs(bx[i]) > 12f || bulletHit(i, zOld)) {
                // Swap-removal: the last live bullet moves into slot i and i isn't advanced. That
                // bullet hasn't been stepped yet this frame, so each bullet still moves exactly
                // once.
                nb--
                bx[i] = bx[nb]; by[i] = by[nb]; bz[i] = bz[nb]; bvx[i] = bvx[nb]; bd[i] = bd[nb]; bz0[i] = bz0[nb]; bp[i] = bp[nb]
                bex[i] = bex[nb]
            } else i++
        }
    }

    /**
     * Checks barrels, bombs, gates and zombies in that order; the first hit stops the bullet,
     * except piercing hits on non-boss zombies.
     */
    private fun bulletHit(i: Int, zOld: Float): Boolean {
        val x = bx[i]; val z = bz[i]; val d = bd[i]
        for (b in barrels) {
            // The swept test below counts a hit when the bullet crossed the barrel's front face
            // this frame, with 0.1 tolerance, so fast bullets can't skip past in one step.
            if (!b.alive || Math.abs(x - b.x) > Cfg.BARREL_R) continue
            // sürekli çarpışma + küçük derinlik toleransı; hızlı mermi varilin içinden atlamasın
            if (zOld <= b.z - Cfg.BARREL_R + 0.1f && z >= b.z - Cfg.BARREL_R) {
                // first-impact SFX + damage
                if (b.hitT <= 0f) sfx.play("barrel_hit", 0.35f, MathUtils.random(0.9f, 1.1f))
                // The hit sound plays only when hitT has run out, so at most once per 0.08 s per
                // barrel.
                b.hp -= d; b.hitT = 0.08f
                spark(x, by[i], b.z - Cfg.BARREL_R, WOOD)
                if (b.hp <= 0f) breakBarrel(b)
                return true
            }
        }
        // bomba varili: hp bitince patlar
        for (bb in bombs) {
            // Bombs use fixed 0.55 wide and 0.5 to 0.55 deep bounds instead of BARREL_R.
            if (!bb.alive || Math.abs(x - bb.x) > 0.55f) continue
            if (zOld <= bb.z - 0.5f && z >= bb.z - 0.55f) {
                bb.hp -= d; bb.hitT = 0.08f
                spark(x, by[i], bb.z - 0.5f, FIRE)
                if (bb.hp <= 0f) {
                    bb.alive = false; sm.removeScene(bb.scene)
                    explode(bb.x, bb.z, 3.6f, 0.06f)
                }
                return true
            }
        }
        // Gates already used are skipped, and any bullet within 2.1 in x of a gate's center that
        // crosses its plane counts.
        for (g in gates) if (!g.used) {
            if (Math.abs(x - g.x) > 2.1f) continue
            if (zOld <= g.z && z >= g.z) {
                g.acc += d; g.hitT = 0.06f
                // Each value step costs 2.5 per counted soldier plus GATE_HP, so bigger squads
                // raise gates more slowly. Negative gates climb toward positive the same way.
                val need = squadCount * 2.5f + Cfg.GATE_HP
                // The loop allows several steps from one large hit, and stops at GATE_MAX, where
                // surplus damage keeps piling up in acc.
                while (g.acc >= need && g.value < Cfg.GATE_MAX) {
                    g.acc -= need; g.value++; g.bump = 0.15f
                    sfx.play("gate_up", 0.5f, 1f + Math.min(g.value, Cfg.GATE_MAX) * 0.02f)
                }
                return true
            }
        }
        for (zb in zombies) {
            if (!zb.alive) continue
            val r = zb.r
            // Box test: within r sideways, and the path [zOld, z] overlaps [zb.z − r, zb.z + r].
            if (Math.abs(x - zb.x) > r || z < zb.z - r || zOld > zb.z + r) continue
            // The shield takes the whole bullet even if that exceeds what is left; nothing
            // overflows into hp.
            if (zb.shield > 0f) {
                zb.shield -= d; zb.shieldHitT = 0.08f
                spark(x, 1.1f, zb.z - r - 0.1f, METAL)
                if (shieldSndT <= 0f) { shieldSndT = 0.12f; sfx.play("shield_hit", 0.4f, MathUtils.random(0.9f, 1.15f)) }
                // Ten metal shards burst out when the shield breaks.
                if (zb.shield <= 0f) repeat(10) { particles.add(Particle(zb.x, 1.1f, zb.z - r, MathUtils.random(-3f, 3f), MathUtils.random(1f, 5f), MathUtils.random(-3f, 0f), 0.6f, 0.6f, 0.3f, METAL, Fx.Cell.SOLID, false, 12f)) }
                return true
            }
            // From here the hit is on flesh; bosses also add to the damage floater total.
            zb.hp -= d; zb.hitT = 0.1f
            blood(x, if (zb.boss) 2.5f else 1.2f, zb.z - r * 0.5f)
            if (zb.boss) bossDmgAcc += d
            // The explosive flag is used up on the first flesh hit, even for a piercing bullet.
            if (bex[i]) { bex[i] = false; miniBlast(x, zb.z) }
            if (zb.hp <= 0f) killZombie(zb, true)
            // A piercing bullet loses one pierce per non-boss hit and keeps scanning later zombies
            // in list order in the same frame; a boss always stops it.
            if (bp[i] > 0 && !zb.boss) { bp[i]--; continue }
            return true
        }
        return false
    }

    // Mini patlama: yakındaki zombileri öldürür (boss'tan canının %1'ini götürür)
    private fun miniBlast(x: Float, z: Float) {
        for (zb in zombies) {
            if (!zb.alive || zb.boss) continue
            // Kills every living non-boss zombie within radius 1.6, with drops.
            if ((zb.x - x) * (zb.x - x) + (zb.z - z) * (zb.z - z) < 1.6f * 1.6f) killZombie(zb, true)
        }
        // The boss check uses only z distance, within 2.
        boss?.let { if (it.alive && Math.abs(it.z - z) < 2f) it.hp -= it.maxHp * 0.01f }
        particles.add(Particle(x, 1f, z, 0f, 0f, 0f, 0.3f, 0.3f, 2.2f, BOOM, Fx.Cell.GLOW, true, grow = 1.5f))
        if (shieldSndT <= 0f) { shieldSndT = 0.1f; sfx.play("explosion", 0.35f, 1.3f) }
    }

    /** Boss saldırı makinesi: koş → uyarı (göstergeler) → vuruş. */
    private fun bossAi(zb: Zombie, dt: Float) {
        if (zb.z - cz > 20f || state != State.PLAY) return
        when (zb.atkPhase) {
            0 -> {
                // Phase 0: cooldown. Phase 1: warning, with the target x locked to the squad
                // center at that moment. Phase 2: the attack itself.
                zb.atkCd -= dt
                if (zb.atkCd <= 0f) {
                    // atkX is frozen here, so the squad can dodge by moving sideways during the
                    // warning.
                    zb.atkPhase = 1; zb.atkT = 0f; zb.atkX = cx
                    sfx.play("boss_roar", 0.7f, 1.2f)
                }
            }
            1 -> {
                zb.atkT += dt
                // The warning lasts 0.7 s for TOXIC and 0.9 s for every other type.
                if (zb.atkT >= if (zb.bossType == BossType.TOXIC) 0.7f else 0.9f) {
                    zb.atkPhase = 2; zb.atkT = 0f; zb.atkKills = 0
                    when (zb.bossType) {
                        BossType.TOXIC -> {
                            // Three puddles land within ±2.2 of the locked x and 0.5 to 5 ahead of
                            // the squad center.
                            repeat(3) { puddles.add(Puddle(zb.atkX + MathUtils.random(-2.2f, 2.2f), cz + MathUtils.random(0.5f, 5f))) }
                            sfx.play("attack", 0.8f, 0.6f)
                        }
                        BossType.BUTCHER -> {
                            val dx = zb.atkX - zb.x; val dz = cz - zb.z
                            val d = sqrt(dx * dx + dz * dz).coerceAtLeast(0.1f)
                            // The cleaver starts 1 in front of the boss and flies toward (atkX,
                            // cz) at 22 units per second.
                            cleavers.add(Cleaver(zb.x, zb.z - 1f, dx / d * 22f, dz / d * 22f))
                            sfx.play("attack", 0.9f, 0.7f)
                        }
                        else -> sfx.play("boss_stomp", 1f, 0.8f)
                    }
                }
            }
            2 -> {
                zb.atkT += dt
                if (zb.bossType == BossType.BRUTE || zb.bossType == BossType.BIG) {
                    // hücum: yoldaki askerleri ezer (en fazla 3)
                    zb.z -= 11f * dt
                    // The charge runs toward the squad at 11 units per second and eases sideways
                    // toward the locked x.
                    zb.x += (zb.atkX - zb.x) * Math.min(1f, 2f * dt)
                    // Kills units inside a 1.5 × 1.6 box along the way, up to three per charge.
                    for (u in units) {
                        if (zb.atkKills >= 3) break
                        if (!u.alive || u.joining || u.onBarrel != null) continue
                        if (Math.abs(u.x - zb.x) < 1.5f && Math.abs(u.z - zb.z) < 1.6f) {
                            killUnit(u); zb.atkKills++
                        }
                    }
                    shake = Math.max(shake, 0.35f)
                    // The charge ends after 0.7 s or within 1.5 of the squad center, followed by a
                    // 5 s cooldown.
                    if (zb.atkT > 0.7f || zb.z - cz < 1.5f) { zb.atkPhase = 0; zb.atkCd = 5f }
                } else {
                    // Every other type holds the attack pose for 0.4 s; BUTCHER waits 3.2 s and
                    // the rest 4.2 s before the next attack.
                    if (zb.atkT > 0.4f) {
                        zb.atkPhase = 0; zb.atkCd = if (zb.bossType == BossType.BUTCHER) 3.2f else 4.2f
                    }
                }
            }
        }
    }

    private fun updateBossProjectiles(dt: Float, running: Boolean) {
        val cit = cleavers.iterator()
        while (cit.hasNext()) {
            val c = cit.next()
            c.t += dt
            c.x += c.vx * dt; c.z += c.vz * dt
            // Cleavers keep flying after the run ends but only kill while it is running; each
            // kills at most two units.
            if (running) {
                units.forEach { u ->
                    if (c.kills >= 2) return@forEach
                    if (u.alive && !u.joining && u.onBarrel == null &&
                        Math.abs(u.x - c.x) < 0.8f && Math.abs(u.z - c.z) < 0.9f
                    ) { killUnit(u); c.kills++ }
                }
            }
            // Removed after 2 s of flight or once 6 units behind the squad.
            if (c.t > 2f || c.z < cz - 6f) cit.remove()
        }
        val pit = puddles.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            p.t += dt
            // killT starts at 0, so an armed puddle kills a unit in range at once, then at most
            // one every 0.6 s.
            if (p.t > 0.8f && running) {
                p.killT -= dt
                if (p.killT <= 0f) {
                    val v = units.firstOrNull { u -> u.alive && !u.joining && u.onBarrel == null &&
                        ((u.x - p.x) * (u.x - p.x) + (u.z - p.z) * (u.z - p.z)) < 1.4f * 1.4f }
                    if (v != null) { killUnit(v); p.killT = 0.6f }   // en fazla 0.6 sn'de bir asker ölür
                }
            }
            if (p.t > 4.8f) pit.remove()
        }
    }

    // ---- Skill: hava saldırısı (3 hedefe füze yağar) ----

    private fun addSkill(v: Float) {
        val was = skill < 1f
        // Charge is scaled by skillGain and capped at 1. Example: each regular kill adds 0.012, so
        // at gain 1 about 84 kills fill it from empty.
        skill = Math.min(1f, skill + v * skillGain)
        if (was && skill >= 1f) sfx.play("skill_ready", 0.8f)
    }

    fun useSkill() {
        if (!skillReady) return
        skill = 0f; sfx.play("airstrike")
        // yakındaki zombilere yağdır; öncelik boss'ta, sonra en kalabalık kümeye
        val cands = zombies.filter { it.alive && it.z - cz in 3f..26f }
        // The boss is the first target if it is alive and less than 26 ahead; the rest is filled
        // up to three targets.
        val b = boss
        val targets = ArrayList<Pair<Float, Float>>()
        if (b != null && b.alive && b.z - cz < 26f) targets.add(b.x to b.z)
        val need = 3 - targets.size
        // Each pick skips zombies within 3 lengthwise and 2.5 sideways of a chosen target, then
        // takes the one with the most neighbours in that box, counting itself.
        repeat(need) { k ->
            val pool = cands.filter { c ->
                targets.none { t -> Math.abs(t.second - c.z) < 3f && Math.abs(t.first - c.x) < 2.5f }
            }
            val best = pool.maxByOrNull { c -> pool.count { o -> Math.abs(o.x - c.x) < 2.5f && Math.abs(o.z - c.z) < 3f } }
            // With no candidate left, the strike lands at a random x ±3 at 10, 15 or 20 ahead,
            // depending on the pick index.
            targets.add(best?.let { it.x to it.z } ?: (MathUtils.random(-3f, 3f) to (cz + 10f + k * 5f)))
        }
        // Flights of 0.45, 0.63 and 0.81 s make the strikes land one after another.
        targets.forEachIndexed { k, t -> missiles.add(Missile(t.first, t.second, 0f, 0.45f + k * 0.18f)) }
    }

    private fun updateMissiles(dt: Float) {
        val it = missiles.iterator()
        while (it.hasNext()) {
            val m = it.next()
            m.t += dt
            // Missile explosions take 10% of the boss's max hp; barrel bombs take 6%.
            if (m.t >= m.flight) {
                explode(m.x, m.z, 3.4f, 0.1f)
                it.remove()
            }
        }
    }

    private fun explode(x: Float, z: Float, rad: Float, bossPart: Float) {
        sfx.play("explosion", 0.9f, MathUtils.random(0.92f, 1.05f))
        // Each explosion adds 0.6 shake, capped at 1.
        shake = Math.min(1f, shake + 0.6f)
        for (zb in zombies) if (zb.alive) {
            val dx = zb.x - x; val dz = zb.z - z
            // A zombie counts as inside when the circles overlap: the distance from the center is
            // at most rad + zombie radius.
            if (dx * dx + dz * dz > (rad + zb.r) * (rad + zb.r)) continue
            // The boss loses a share of max hp. Any other zombie in range dies outright and its
            // shield is ignored; drops still apply.
            if (zb.boss) { zb.hp -= zb.maxHp * bossPart; zb.hitT = 0.2f; if (zb.hp <= 0f) killZombie(zb, true) }
            else { zb.shield = 0f; killZombie(zb, true) }
        }
        particles.add(Particle(x, 0.8f, z, 0f, 0f, 0f, 0.45f, 0.45f, rad * 1.6f, BOOM, Fx.Cell.GLOW, true, grow = rad * 1.5f))
        particles.add(Particle(x, 0.05f, z, 0f, 0f, 0f, 0.6f, 0.6f, rad * 1.2f, FIRE, Fx.Cell.RING, true, ground = true, grow = rad * 1.8f))
        repeat(22) {
            val a = MathUtils.random(MathUtils.PI2); val s = MathUtils.random(3f, 9f)
            particles.add(Particle(x, 0.6f, z, MathUtils.cos(a) * s, MathUtils.random(4f, 11f), MathUtils.sin(a) * s, 0.9f, 0.9f, 0.4f,
                if (it % 3 == 0) SMOKE else FIRE, Fx.Cell.GLOW, it % 3 != 0, gravity = 14f))
        }
    }

    // ---- Zombiler ----

    private fun separate(dt: Float) {
        // Gövde-itme: birbirine değen zombiler akarken birbirinin içinden geçmesin.
        // Basit komşu-döngü; boss zaten itilmez. Sadece askerin önündeki bölgede çalışır.
        val n = zombies.size
        // Pairwise check over all zombies; only the first zombie of a pair must be within 30 ahead
        // of the squad, and bosses are never pushed.
        for (i in 0 until n) {
            val a = zombies[i]
            if (!a.alive || a.boss || a.z - cz > 30f) continue
            for (j in i + 1 until n) {
                val b = zombies[j]
                if (!b.alive || b.boss) continue
                val dx = b.x - a.x; val dz = b.z - a.z
                // A cheap box rejection runs before the square root.
                if (Math.abs(dx) > 0.7f || Math.abs(dz) > 0.7f) continue
                val d = sqrt(dx * dx + dz * dz).coerceAtLeast(0.01f)
                if (d >= 0.7f) continue
                // Each zombie moves half the overlap, scaled by min(1, 10·dt). Example: two
                // zombies 0.5 apart at 60 fps each move about 0.017 along the line between them.
                val push = (0.7f - d) * 0.5f * Math.min(1f, 10f * dt) / d
                // The z push is reduced to 30%, so crowds mainly spread sideways and keep walking
                // forward.
                a.x -= dx * push; a.z -= dz * push * 0.3f
                b.x += dx * push; b.z += dz * push * 0.3f
            }
        }
    }

    private fun updateZombies(dt: Float, running: Boolean) {
        separate(dt)
        if (running) {
            groanT -= dt
            if (groanT <= 0f) {
                groanT = MathUtils.random(1.2f, 2.8f)
                // A groan plays every 1.2 to 2.8 s, only when a regular zombie is within 22 ahead.
                if (zombies.any { it.alive && !it.boss && it.z - cz < 22f })
                    sfx.play("groan_${MathUtils.random(1, 3)}", 0.45f, MathUtils.random(0.85f, 1.15f))
            }
            // The boss roars once when it first comes within 32.
            boss?.let { if (it.alive && !bossRoared && it.z - cz < 32f) { bossRoared = true; sfx.play("boss_roar", 1f) } }
            // Stomps then repeat every 0.9 s while the boss lives.
            if (boss?.alive == true && bossRoared) {
                stompT -= dt
                if (stompT <= 0f) { stompT = 0.9f; sfx.play("boss_stomp", 0.35f, MathUtils.random(0.9f, 1.05f)) }
            }
        }

        val lead = leader
        zombies.forEach { zb ->
            if (!zb.alive) {
                // Dead zombies play die once, then sink 0.6 per second after 1.4 s, until cleanup
                // removes them at 3 s.
                zb.dieT += dt
                zb.anim = zb.scene.play(zb.anim, "die", 1, 1.4f, 0.06f)
                placeZombie(zb, Math.max(0f, zb.dieT - 1.4f) * 0.6f)
                return@forEach
            }
            if (zb.hitT > 0f) zb.hitT -= dt
            if (zb.shieldHitT > 0f) zb.shieldHitT -= dt

            val dz = zb.z - cz
            // In LOSE, zombies keep walking over the squad's position.
            val chase = (running && dz < 40f) || state == State.LOSE
            if (chase) {
                // Zombi yakındayken en yakın askere doğru kayar; uzaktayken neredeyse düz akar.
                var tx = cx
                // Within 10, a zombie steers toward the x of the nearest eligible unit; farther
                // away it heads for the squad center.
                if (dz < 10f) {
                    var best = 1e9f
                    for (u in units) {
                        if (!u.alive || u.joining || u.onBarrel != null) continue
                        val d2 = (u.x - zb.x) * (u.x - zb.x) + (u.z - zb.z) * (u.z - zb.z)
                        if (d2 < best) { best = d2; tx = u.x }
                    }
                }
                val rate = if (dz < 12f) 1.4f else 0.35f
                // Lateral speed is capped at rate (1.4 near, 0.35 far) and slows within 1 unit of
                // the target x.
                val dx = MathUtils.clamp(tx - zb.x, -1f, 1f) * rate * dt
                zb.x = MathUtils.clamp(zb.x + dx, -Cfg.ROAD_HALF, Cfg.ROAD_HALF)
                if (zb.boss) bossAi(zb, dt)
                // boss saldırırken yerinde durur
                if (!zb.boss || (zb.attackT <= 0f && zb.atkPhase == 0)) {
                    // A boss stands still during an attack or after contact; its phase 2 charge
                    // moves it inside bossAi instead.
                    zb.z -= zb.speed * dt
                }
            }

            // Only bosses switch animations here; regular zombies keep the walk started when they
            // spawned.
            if (zb.boss && zb.atkPhase != 0) {
                zb.anim = zb.scene.play(zb.anim, "attack", -1, if (zb.atkPhase == 1) 0.6f else 1.4f)
            } else if (zb.boss) {
                zb.anim = if (zb.attackT > 0f) zb.scene.play(zb.anim, "attack", -1, 0.9f)
                else zb.scene.play(zb.anim, if (chase) "walk" else "idle", -1, 0.7f)
            }

            // teması kontrol et
            if (running) {
                // Contact is a square test with half-size zombie radius + UNIT_R.
                val r = zb.r + Cfg.UNIT_R
                val hit = units.firstOrNull { it.alive && !it.joining && it.onBarrel == null &&
                    Math.abs(it.x - zb.x) < r && Math.abs(it.z - zb.z) < r }
                // A loot zombie that touches a unit just vanishes: no coins, no kill count. dieT 5
                // lets cleanup remove it on the next frame.
                if (hit != null && zb.loot) {
                    zb.alive = false; zb.dieT = 5f           // ganimet zombisi dokununca kaybolur
                } else if (hit != null) {
                    // Bosses kill one unit per 0.35 s of contact; the contact timer only runs
                    // while touching.
                    if (zb.boss) {
                        zb.attackT = 0.5f
                        bossContactT -= dt
                        // killUnit may hand a hit on the leader to another soldier.
                        if (bossContactT <= 0f) { bossContactT = 0.35f; killUnit(hit); sfx.play("boss_stomp", 0.8f) }
                    } else {
                        // armor is the chance a hit is blocked: at 0.2, 80% of contacts kill a
                        // unit. The zombie dies either way, without drops.
                        if (MathUtils.random() >= armor) killUnit(hit) else blood(zb.x, 1.2f, zb.z)
                        killZombie(zb, false)
                        sfx.play("attack", 0.5f, MathUtils.random(0.9f, 1.1f))
                    }
                } else if (zb.boss) {
                    zb.attackT = Math.max(0f, zb.attackT - dt)
                }
            }

            // sürünün çok gerisinde kalanlar kaldırılır
            if (zb.alive && lead != null && zb.z < cz - 12f) {
                // Zombies more than 12 behind the squad vanish without counting as kills.
                zb.alive = false; zb.dieT = 5f
            }

            placeZombie(zb)
        }
    }

    private fun placeZombie(zb: Zombie, sink: Float = 0f) {
        val s = (if (zb.boss) zb.bossType.scale else zb.type.scale) * Cfg.CHAR_SCALE
        // canlıyken sürü merkezine doğru hafifçe dön
        val wob = if (zb.alive) MathUtils.clamp((cx - zb.x) * 6f, -25f, 25f) else 0f
        // Faces −Z toward the squad and turns 6° per unit of offset toward cx, up to ±25°; dead
        // bodies keep the plain 180°.
        val yaw = 180f + wob
        zb.scene.modelInstance.transform.setToTranslation(zb.x, -sink, zb.z)
            .rotate(Vector3.Y, yaw).scale(s, s, s)
    }

    // ---- Varil + ödül ----

    private fun updateBarrels(dt: Float, running: Boolean) {
        // bomba varilleri askerleri yana iter
        bombs.forEach { bb ->
            if (bb.hitT > 0f) bb.hitT -= dt
            // hitT keeps counting down for dead bombs; only live ones block.
            if (!bb.alive) return@forEach
            units.forEach { u ->
                if (!u.alive || u.joining || u.onBarrel != null) return@forEach
                val xd = u.x - bb.x
                // Units overlapping a bomb's 0.87 box are moved to its nearer side.
                if (Math.abs(xd) < 0.87f && Math.abs(u.z - bb.z) < 0.87f) u.x = bb.x + if (xd >= 0) 0.87f else -0.87f
            }
            // A bomb more than 14 behind is marked dead and its scene removed; cleanup never
            // removes it from bombs.
            if (bb.z < cz - 14f) { bb.alive = false; sm.removeScene(bb.scene) }
        }
        // Survivors are re-placed on top of their barrel every frame, facing the squad.
        barrels.forEach { b ->
            b.survivors.forEach { s -> s.yaw = 180f; place(s, Cfg.BARREL_H) }
            if (b.hitT > 0f) b.hitT -= dt
            // varile dayanan askerler yana itilir ve varili yavaşça kırar
            if (b.alive && running) {
                units.forEach { u ->
                    if (!u.alive || u.joining || u.onBarrel != null) return@forEach
                    val xd = u.x - b.x; val zd = u.z - b.z
                    // Soldiers bumping the barrel's 0.77 box are moved to its side, and each one
                    // takes 4 hp per second off it.
                    if (Math.abs(xd) < 0.77f && Math.abs(zd) < 0.77f) {
                        u.x = b.x + if (xd >= 0) 0.77f else -0.77f
                        b.hp -= 4f * dt; b.hitT = 0.05f
                    }
                }
                // A barrel can break from pressure alone, and it gives its reward just as after a
                // bullet break.
                if (b.hp <= 0f) breakBarrel(b)
            }
        }
    }

    private fun updateGates(dt: Float, running: Boolean) {
        val lead = leader ?: return
        for (g in gates) {
            if (g.hitT > 0f) g.hitT -= dt
            if (g.bump > 0f) g.bump -= dt
            if (g.used) { g.fade = Math.max(0f, g.fade - dt * 2.5f); continue }
            // Fires once the leader, dead or alive, reaches the gate line.
            if (running && lead.z >= g.z) {
                // Gates within 0.1 in z form the pair. The list always contains g itself, so the
                // minimum exists.
                val pair = gates.filter { Math.abs(it.z - g.z) < 0.1f }
                // The gate nearest the squad center wins. Example: with gates at ±2.25 and cx 0.5,
                // the distances are 1.75 and 2.75, so the +2.25 gate applies.
                val chosen = pair.minByOrNull { Math.abs(it.x - cx) }!!
                // Both gates are marked used so the pair fires only once.
                pair.forEach { it.used = true }
                chosen.chosen = true
                applyGate(chosen.value)
            }
        }
    }

    private fun applyGate(v: Int) {
        if (v > 0) {
            // Soldiers appear slightly behind the center in a short column; addSoldier stops
            // adding at MAX_SQUAD living units.
            repeat(v) { i ->
                addSoldier(cx + MathUtils.random(-0.5f, 0.5f), cz - 1.2f - i * 0.05f, 0.9f)
            }
            floaters.add(Floater("+$v", cx, 2.8f, cz, BLUE_T, 96))
            sfx.play("gate_good")
            Meta.count(Stat.GOOD_GATES)
        } else if (v < 0) {
            // Losses take random living non-leader soldiers first.
            val lost = units.filter { it.alive && !it.joining && !it.leader }.shuffled().take(-v).toMutableList()
            // The leader is added only when too few others exist, and force keeps killUnit from
            // redirecting his death. Example: value −5 with 3 others kills those 3 and the leader.
            if (lost.size < -v) leader?.takeIf { it.alive }?.let { lost.add(it) }  // önce diğerleri, sonra lider
            lost.forEach { killUnit(it, force = true) }
            floaters.add(Floater("$v", cx, 2.8f, cz, RED_T, 96))
            sfx.play("gate_bad")
        }
    }

    fun canRevive() = state == State.LOSE && !revived
    /**
     * Only possible once per run and only from LOSE.
     */
    fun revive() {
        if (!canRevive()) return
        revived = true
        // Takes back what finish() granted: coins, gems and the run count. Clearing resultDone
        // lets the next result be recorded again.
        Save.coins -= runCoins; Save.gems -= runGems; runCoins = 0; runGems = 0; resultDone = false; Save.runs--
        zombies.forEach { if (it.alive && !it.boss && it.z - cz < 16f) killZombie(it, false) }
        // Clears regular zombies within 16 ahead and pushes a nearby boss back to 14 ahead, giving
        // the new squad room.
        boss?.let { if (it.alive && it.z - cz < 14f) it.z = cz + 14f }
        val hero = spawnUnit(true).apply { x = cx; z = cz + 0.45f; glowT = 1f }
        equip(hero)
        // The new hero comes with startSoldiers + 4 soldiers, within the addSoldier cap; the old
        // dead units stay until cleanup.
        repeat(Meta.startSoldiers + 4) {
            addSoldier(cx + MathUtils.random(-1f, 1f), cz - MathUtils.random(0.3f, 1.5f), 1f)
        }
        state = State.PLAY; stateT = 0f
        sfx.play("level_up"); floaters.add(Floater("REVIVED!", cx, 3.2f, cz, GOLD_T, 96))
        Analytics.revive(level.n); Save.flush()
    }

    fun doubleCoins() {
        if (doubled || state != State.WIN) return
        doubled = true
        // runCoins was already paid by finish(), so paying it again doubles the total. runCoins is
        // then doubled to show the new amount.
        Save.coins += runCoins; Meta.count(Stat.COINS, runCoins); Analytics.earn("coins", runCoins, "double_coins"); runCoins *= 2
        Save.flush()
    }

    // ---- Yükseltme kartı (XP) ----

    fun pickPerk(i: Int) {
        // An out-of-range index is ignored and the cards stay open.
        val p = perkChoices.getOrNull(i) ?: return
        perkChoices = emptyList(); taken.add(p); levelUpT = 0f
        // Clearing perkChoices unpauses update(); how often each perk can appear is limited in
        // gainXp.
        when (p) {
            Perk.RAPID -> rateMul *= 1.25f
            Perk.HEAVY -> dmgMul *= 1.3f
            Perk.REINFORCE -> repeat(3) { addSoldier(cx + MathUtils.random(-0.8f, 0.8f), cz - 1.5f, 1f) }
            Perk.PIERCE -> pierce++
            Perk.BLAST -> blastAmmo = true
            // The gain rises first, so the 0.6 bonus is scaled by it: the first TACTICAL adds 0.9
            // charge.
            Perk.TACTICAL -> { skillGain *= 1.5f; addSkill(0.6f) }
            Perk.ARMOR -> armor = Math.min(0.6f, armor + 0.2f)
        }
        sfx.play("upgrade"); floaters.add(Floater(p.title, cx, 3.2f, cz, GOLD_T, 64))
    }

    // ---- Bonus / sonuç ----

    private fun updateBonus(dt: Float) {
        // During BONUS, gold loot runners spawn every 0.28 s while more than 1.5 s remain, about
        // 49 over the 15 s.
        if (state != State.BONUS) return
        bonusT -= dt
        bonusSpawn -= dt
        // bonus süresince altın renkli ganimet zombileri akar
        if (bonusT > 1.5f && bonusSpawn <= 0f) {
            // Spawned 30 to 34 ahead and up to ±3.6 sideways.
            bonusSpawn = 0.28f
            // The RUNNER type scales the first horde's hp by its own share (0.6) of the level
            // average.
            val zb = spawnZombie(MathUtils.random(-3.6f, 3.6f), cz + 30f + MathUtils.random(4f), lastLevelZhp, false, ZType.RUNNER)
            zb.loot = true
            zb.speed = 1.4f * Cfg.ZOMBIE_SPEED
            zb.scene.modelInstance.materials.forEach {
                it.set(PBRColorAttribute.createBaseColorFactor(Color(1f, 0.86f, 0.35f, 1f)))
            }
        }
        // When time runs out all zombies vanish and the run ends as a win.
        if (bonusT <= 0f) {
            zombies.forEach { if (it.alive) { it.alive = false; it.dieT = 5f } }
            state = State.WIN; stateT = 0f
            finish(true)
        }
    }

    private fun finish(win: Boolean) {
        if (resultDone) return
        resultDone = true
        // Every result counts a run; revive() takes one back.
        Save.runs++
        sfx.loop("minigun", false)
        sfx.play(if (win) "victory" else "defeat")
        // Loot coins from the bonus phase are paid only on a win.
        runCoins = Meta.levelCoins(level.n, kills, win) + (if (win) bonusCoins else 0)
        runGems = Meta.levelGems(level.n, win)
        Save.coins += runCoins
        Save.gems += runGems
        Meta.count(Stat.COINS, runCoins)
        if (win) {
            Meta.count(Stat.WINS)
            // The next level unlocks only when the highest unlocked level is won; replaying an
            // older level doesn't advance progress.
            if (level.n == Save.level) Save.level++
        }
        Analytics.levelEnd(level.n, win, kills, squadCount, runCoins, time.toInt(), revived)
        Analytics.earn("coins", runCoins, if (win) "level_win" else "level_lose")
        Save.flush()
    }

    /** Yeni asker ekler; sürüde en fazla 30 canlı asker olabilir. */
    fun addSoldier(x: Float, z: Float, glow: Float): Trooper? {
        // Joining soldiers count toward the cap. A null result means the squad is full, so callers
        // handle the null return.
        if (units.count { it.alive } >= Cfg.MAX_SQUAD) return null
        val u = spawnUnit(false)
        u.x = x; u.z = z; u.glowT = glow
        equip(u)
        return u
    }

    private fun killUnit(u: Trooper, force: Boolean = false) {
        // A hit on the leader goes to a random eligible soldier; the leader dies only when none is
        // left, or when force is set.
        val target = if (u.leader && !force) units.filter { it.alive && !it.leader && !it.joining && it.onBarrel == null }.randomOrNull() ?: u else u
        if (!target.alive || Debug.on("god")) return
        target.alive = false; target.dieT = 0f
        blood(target.x, 1.2f, target.z)
        sfx.play("soldier_die", 0.55f, MathUtils.random(0.9f, 1.1f))
    }

    private fun killZombie(zb: Zombie, drop: Boolean) {
        // Returns early for dead zombies, so several hits in one frame count one kill.
        if (!zb.alive) return
        zb.alive = false; zb.dieT = 0f
        // kills includes loot zombies, and zombiesKilled leaves them out so it matches
        // zombiesTotal.
        kills++; Meta.count(Stat.KILLS); if (!zb.loot) zombiesKilled++
        if (!zb.boss && !zb.loot) addSkill(0.012f)

        // Loot coins are 2 + level/4 in integer division: level 9 gives 4.
        if (zb.loot && drop) {
            // ganimet zombisi: altın bonus toplamına eklenir
            val c = 2 + level.n / 4
            bonusCoins += c
            floaters.add(Floater("+$c", zb.x, 2.2f, zb.z, GOLD_T, 64))
            if (coinSndT <= 0f) { coinSndT = 0.08f; sfx.play("coin", 0.5f, MathUtils.random(0.95f, 1.15f)) }
        }
        if (zb.boss) {
            Meta.count(Stat.BOSSES)
            sfx.play("boss_roar", 0.8f, 0.8f)
            // The boss death also clears its cleavers and puddles, so nothing kills after it.
            slowT = 1.3f                      // bossun ölümü zamanı yavaşlatır
            zb.atkPhase = 0; cleavers.clear(); puddles.clear()
        } else if (MathUtils.random() < 0.35f) sfx.play("die", 0.4f, MathUtils.random(0.85f, 1.15f))
        if (drop) {
            // A boss drops 25 crystals; other zombies drop their type's count with their type's
            // chance.
            val n = if (zb.boss) 25 else if (MathUtils.random() < zb.type.drop) zb.type.crystals else 0
            repeat(n) {
                crystals.add(Crystal(zb.x, 1f, zb.z, MathUtils.random(-2f, 2f), MathUtils.random(3f, 5f), MathUtils.random(-1f, 2f)))
            }
        }
    }

    private fun breakBarrel(b: Barrel) {
        if (!b.alive) return
        b.alive = false
        sm.removeScene(b.scene)
        sfx.play("barrel_break", 0.8f)
        Meta.count(Stat.BARRELS)

        // parçalanmış enkaz
        if (res.has("barrel_debris")) {
            val d = res.get("barrel_debris").instance()
            sm.addScene(d)
            d.modelInstance.transform.setToTranslation(b.x, 0f, b.z)
            val nodes = ArrayList<Node>()
            // Debris pieces are the children of top-level nodes that have children, and the other
            // top-level nodes themselves.
            for (n in d.modelInstance.nodes) if (n.hasChildren()) n.children.forEach(nodes::add) else nodes.add(n)
            // Each piece gets an upward launch and a random spin of 300 to 700 per second.
            val vel = nodes.map { Vector3(MathUtils.random(-3f, 3f), MathUtils.random(4f, 8f), MathUtils.random(-1f, 5f)) }
            val spin = nodes.map { Vector3(MathUtils.random(-1f, 1f), MathUtils.random(-1f, 1f), MathUtils.random(-1f, 1f)).nor().scl(MathUtils.random(300f, 700f)) }
            debris.add(Debris(d, nodes, vel, spin))
        }
        repeat(14) {
            particles.add(Particle(b.x, 0.6f, b.z, MathUtils.random(-3f, 3f), MathUtils.random(2f, 6f), MathUtils.random(-2f, 3f),
                0.7f, 0.7f, 0.35f, DUST, Fx.Cell.GLOW, false, gravity = 9f))
        }
        particles.add(Particle(b.x, 0.7f, b.z, 0f, 0f, 0f, 0.35f, 0.35f, 3.2f, BOOM, Fx.Cell.GLOW, true, grow = 4f))

        when (val r = b.reward) {
            is Reward.Gun -> {
                // Only a higher tier replaces the weapon. Example: holding RIFLE (tier 2) and
                // breaking an SMG barrel (tier 1) keeps the RIFLE, but the sound and floater still
                // play.
                if (r.weapon.tier > weapon.tier) {
                    weapon = r.weapon
                    // Joining units are skipped; updateSquad equips them when they arrive.
                    units.forEach { if (it.alive && !it.joining) equip(it) }
                }
                sfx.play("weapon_up")
                floaters.add(Floater(r.weapon.title, b.x, 2.6f, b.z, GOLD_T, 64))
            }
            is Reward.Skill -> { addSkill(0.5f); floaters.add(Floater("SKILL +50%", b.x, 2.6f, b.z, SKILL_T, 64)) }
            is Reward.Elite -> {
                // Null when the squad is full; then no elite appears but the floater and sounds
                // still play.
                val u = addSoldier(b.x, b.z, 1.2f)
                u?.let {
                    it.elite = true
                    it.scene.modelInstance.materials.forEach { m ->
                        m.set(PBRColorAttribute.createBaseColorFactor(Color(0.6f, 0.8f, 1f, 1f)))
                    }
                }
                floaters.add(Floater("ELITE x4", b.x, 2.8f, b.z, SKILL_T, 96))
                sfx.play("join", 1f); sfx.play("weapon_up", 0.8f)
            }
            is Reward.Survivors -> {
                // Released survivors join units as joining soldiers and run to the squad; this
                // bypasses the addSoldier cap.
                b.survivors.forEach { s ->
                    s.onBarrel = null
                    s.anim = ""
                    s.joining = true       // kutudan fırlar, koşup sürüye katılır
                    units.add(s)
                }
                Meta.count(Stat.RESCUED, b.survivors.size)
            }
        }
        b.survivors.clear()
    }

    // ---- Efektler ----

    private fun updateFx(dt: Float) {
        // patlayan varil enkazı
        val it = debris.iterator()
        while (it.hasNext()) {
            val d = it.next(); d.t += dt
            for (k in d.nodes.indices) {
                val n = d.nodes[k]; val v = d.vel[k]
                // Gravity is 18 units/s² on each piece.
                v.y -= 18f * dt
                n.translation.mulAdd(v, dt)
                // On the floor the bounce sends vertical speed back at 30%, and horizontal speed
                // and spin halve and drop to 60%.
                if (n.translation.y < 0.05f) { n.translation.y = 0.05f; v.scl(0.5f, -0.3f, 0.5f); d.spin[k].scl(0.6f) }
                // Spin length is degrees per second about its own axis; a zero vector is replaced
                // by the identity so no NaN rotation is applied.
                n.rotation.mul(q.set(d.spin[k], d.spin[k].len() * dt).also { if (d.spin[k].isZero) it.idt() })
                // Marks the node as not animated, so its translation and rotation are the ones set
                // here.
                n.isAnimated = false
            }
            // Recomputes the node transforms after the manual edits; pieces are removed after 1.8
            // s.
            d.scene.modelInstance.calculateTransforms()
            if (d.t > 1.8f) { sm.removeScene(d.scene); it.remove() }
        }

        // kristaller: önce fırlar, sonra sürüye uçup XP verir
        val cit = crystals.iterator()
        val lead = leader
        while (cit.hasNext()) {
            val c = cit.next(); c.t += dt
            // For the first 0.45 s the crystal flies ballistically with a floor at 0.4.
            if (c.t < 0.45f) {
                c.vy -= 14f * dt
                c.x += c.vx * dt; c.y = Math.max(0.4f, c.y + c.vy * dt); c.z += c.vz * dt
                continue
            }
            // Without any leader, crystals freeze in the air.
            if (lead == null) continue
            tmp.set(cx - c.x, 1.2f - c.y, cz - c.z)
            val d = tmp.len()
            // Homing speed grows with age: 10 + 25·t, so 21.25 at 0.45 s and 60 at 2 s.
            val spd = 10f + c.t * 25f
            // Collected within 0.6 of the squad point, or in any case after 3 s.
            if (d < 0.6f || c.t > 3f) {
                cit.remove()
                gainXp(1); crystalSnd()
            } else {
                // The step is capped at the remaining distance so the crystal never overshoots.
                tmp.scl(Math.min(d, spd * dt) / d)
                c.x += tmp.x; c.y += tmp.y; c.z += tmp.z
            }
        }

        // parçacıklar
        val pit = particles.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            p.life -= dt
            if (p.life <= 0f) { pit.remove(); continue }
            p.vy -= p.gravity * dt
            p.x += p.vx * dt; p.y += p.vy * dt; p.z += p.vz * dt
            // Only particles with gravity settle on the ground; weightless ones can pass below it.
            if (p.y < 0.05f && p.gravity > 0f) { p.y = 0.05f; p.vx *= 0.5f; p.vz *= 0.5f; p.vy = 0f }
        }
        val fit = floaters.iterator()
        while (fit.hasNext()) {
            val f = fit.next(); f.t += dt; f.y += dt * 1.2f
            if (f.t > 1.2f) fit.remove()
        }
    }

    /**
     * At most one crystal sound per 0.06 s of world time, even when many arrive together.
     */
    private fun crystalSnd() { if (time - crystalT > 0.06f) { crystalT = time; sfx.play("crystal", 0.35f, MathUtils.random(0.95f, 1.2f)) } }

    // ---- XP / yükseltme ----

    private fun gainXp(n: Int) {
        xp += n
        val need = xpNeed()
        // Gains at most one level per call, and the excess carries over. xpNeed is 11 at level 1
        // and 16 at level 2.
        if (xp >= need) {
            xp -= need; xpLevel++
            levelUpT = 1.4f
            sfx.play("level_up")
            Meta.count(Stat.LEVEL_UPS)
            // Cards appear only in PLAY; a level gained during BONUS gives no choice.
            if (state == State.PLAY) {
                // Removes perks that hit their cap: PIERCE at 2, BLAST once taken, ARMOR at 0.6.
                // Up to three random cards remain.
                val pool = Perk.entries.filter { !(it == Perk.PIERCE && pierce >= 2) && !(it == Perk.BLAST && blastAmmo) && !(it == Perk.ARMOR && armor >= 0.6f) }
                perkChoices = pool.shuffled().take(3)  // sınırına ulaşmış perkler elenir
            }
        }
    }

    /**
     * Grows by 5 per level: 11, 16, 21 and so on.
     */
    fun xpNeed() = xpLevel * 5 + 6

    private fun cleanup() {
        // ölü askerler sahnelerinden temizlenir
        units.removeAll { u ->
            if (!u.alive && u.dieT > 1.6f) { sm.removeScene(u.scene); u.gun?.let(sm::removeScene); true } else false
        }
        // The current boss is kept even when dead, so the boss reference and its scene stay until
        // the level is cleared.
        zombies.removeAll { zb ->
            if (!zb.alive && zb.dieT > 3f && zb !== boss) { sm.removeScene(zb.scene); true } else false
        }
        // Barrels more than 14 behind are dropped together with their icon and survivors. A broken
        // barrel nearer than that loses only its icon.
        barrels.removeAll { b ->
            if (b.z < cz - 14f) {
                if (b.alive) sm.removeScene(b.scene)
                b.icon?.let(sm::removeScene); b.survivors.forEach { sm.removeScene(it.scene) }
                true
            } else { if (!b.alive && b.icon != null) { sm.removeScene(b.icon!!); b.icon = null }; false }
        }
        // Gates more than 14 behind are dropped with their frame.
        gates.removeAll { g ->
            if (g.z < cz - 14f) { g.frame?.let(sm::removeScene); true } else false
        }
    }

    // ---- yardımcılar ----

    private fun spark(x: Float, y: Float, z: Float, c: Color) {
        // One short spark with gravity 8, thrown slightly back toward the shooter.
        particles.add(Particle(x, y, z, MathUtils.random(-2f, 2f), MathUtils.random(1f, 3f), -1f, 0.25f, 0.25f, 0.25f, c, Fx.Cell.GLOW, false, gravity = 8f))
    }

    private fun blood(x: Float, y: Float, z: Float) {
        // Three red drops with gravity 9.
        repeat(3) {
            particles.add(Particle(x, y, z, MathUtils.random(-1.5f, 1.5f), MathUtils.random(0.5f, 3f), MathUtils.random(-1f, 1f),
                0.45f, 0.45f, 0.35f, BLOOD, Fx.Cell.GLOW, false, gravity = 9f))
        }
    }

    /**
     * Only issues draw calls from current state. The shared col is reset before each call that
     * uses it.
     */
    fun drawFx() {
        // gölgeler
        units.forEach { if (it.onBarrel == null) fx.ground(it.x, it.z, 0.9f, 0.9f, SHADOW) }
        // Dead zombies keep their shadow for the first 2 s of dying.
        zombies.forEach { if (it.alive || it.dieT < 2f) fx.ground(it.x, it.z, if (it.boss) 3.4f else 0.95f,
            if (it.boss) 3.4f else 0.95f, SHADOW) }
        barrels.forEach { b -> if (b.alive) {
            fx.ground(b.x, b.z, 1.4f, 1.4f, SHADOW)
            if (b.reward is Reward.Survivors) {
                // kurtarılacak askerli varil: nabız gibi atan halka
                val pulse = 0.55f + 0.25f * MathUtils.sin(time * 5f)
                fx.ground(b.x, b.z, 2.1f, 2.1f, col.set(1f, 0.85f, 0.2f, pulse), Fx.Cell.RING, true, 0.05f)
            }
            // silah ödüllü varil: ikonun arkasında altın parıltı
            if (b.reward is Reward.Gun) {
                fx.billboard(b.x, 1.85f, b.z, 2.2f, 2.2f, col.set(1f, 0.8f, 0.2f, 0.35f))
            }
        } }
        // bomba varilleri: gölge + tehlike halkası
        bombs.forEach { bb ->
            if (bb.alive) {
                fx.ground(bb.x, bb.z, 1.4f, 1.4f, SHADOW)
                val p = 0.45f + 0.25f * MathUtils.sin(time * 7f)  // tehlike halkası nabız ritmi
                fx.ground(bb.x, bb.z, 2.6f, 2.6f, col.set(1f, 0.2f, 0.1f, p), Fx.Cell.RING, true, 0.05f)
            }
        }
        // polis kalkanları
        zombies.forEach { zb ->
            if (!zb.alive || zb.shield <= 0f) return@forEach
            // The shield is a wall as wide as the zombie's scale, just in front of its radius.
            val w = zb.type.scale * 0.5f
            val z0 = zb.z - zb.r - 0.12f
            // yarı saydam kalkan duvarı
            val p = zb.shield / zb.shieldMax
            // Brightens by 0.3 for the short time after a hit.
            val k = if (zb.shieldHitT > 0f) 0.3f else 0f
            // Alpha goes from 0.8 at full shield down to 0.6 when nearly broken.
            col.set(0.5f + k, 0.6f + k, 0.72f + k, 0.6f + p * 0.2f)  // azaldıkça daha şeffaf olsun
            fx.quad(tmp.set(zb.x + w, 0.15f, z0), tmp2.set(zb.x - w, 0.15f, z0),
                vP.set(zb.x - w, 1.75f, z0), vX.set(zb.x + w, 1.75f, z0), col, Fx.Cell.SOLID, false)
            // üstünde kalkan çubuğu
            col.set(0.8f, 0.9f, 1f, 0.9f)
            // The bar on top shrinks from width 1.0 to 0.1 as the shield drains.
            fx.billboard(zb.x, 1.9f, z0, 0.1f + p * 0.9f, 0.08f, col, Fx.Cell.SOLID, false)
        }
        // boss göstergeleri
        boss?.let { b ->
            if (b.alive && b.atkPhase == 1) {
                // The warning flashes fast, oscillating between 0.05 and 0.65 alpha.
                val pr = 0.35f + 0.3f * MathUtils.sin(time * 20f)
                when (b.bossType) {
                    // TOXIC marks a ring at the locked x, 2.5 ahead of the squad.
                    BossType.TOXIC -> fx.ground(b.atkX, cz + 2.5f, 6f, 6f, col.set(0.4f, 1f, 0.2f, pr), Fx.Cell.RING, true, 0.05f)
                    // BUTCHER marks a strip from the boss to the locked x on the squad line; every
                    // other type marks a lane 9 long in front of the boss.
                    BossType.BUTCHER -> fx.quad(tmp.set(b.atkX + 0.7f, 0.04f, cz), tmp2.set(b.atkX - 0.7f, 0.04f, cz),
                        vP.set(b.x - 0.7f, 0.04f, b.z), vX.set(b.x + 0.7f, 0.04f, b.z), col.set(1f, 0.1f, 0.05f, pr), Fx.Cell.SOLID, true)
                    else -> fx.quad(tmp.set(b.x + 1.4f, 0.04f, b.z - 9f), tmp2.set(b.x - 1.4f, 0.04f, b.z - 9f),
                        vP.set(b.x - 1.4f, 0.04f, b.z), vX.set(b.x + 1.4f, 0.04f, b.z), col.set(1f, 0.1f, 0.05f, pr), Fx.Cell.SOLID, true)
                }
            }
        }
        // uçan butcher satırları + zehir birikintileri
        cleavers.forEach { c ->
            fx.billboard(c.x, 1.3f, c.z, 1.1f, 1.1f, METAL, Fx.Cell.GEM, false)
            fx.billboard(c.x, 1.3f, c.z, 1.8f, 1.8f, col.set(1f, 0.3f, 0.2f, 0.5f))
        }
        puddles.forEach { p ->
            if (p.t < 0.8f) {
                // k goes from 0 to 1 while arming: the blob falls from 4.5 high and 3 units back,
                // and its ring grows to 2.8.
                val k = p.t / 0.8f
                val z2 = p.z + (1f - k) * 3f
                fx.billboard(p.x, 0.5f + (1f - k) * 4f, z2, 0.7f, 0.7f, col.set(0.5f, 1f, 0.2f, 1f))
                fx.ground(p.x, p.z, 2.8f * k, 2.8f * k, col.set(0.5f, 1f, 0.2f, 0.4f), Fx.Cell.RING, true, 0.05f)
            } else {
                // Armed puddles stay solid until 0.5 s before expiring, then fade linearly.
                val k = Math.min(1f, (4.8f - p.t) * 2f)
                fx.ground(p.x, p.z, 2.9f, 2.9f, col.set(0.35f, 0.9f, 0.15f, 0.55f * k), Fx.Cell.GLOW, false, 0.04f)
                fx.ground(p.x, p.z, 3f, 3f, col.set(0.6f, 1f, 0.3f, 0.6f * k), Fx.Cell.RING, true, 0.05f)
            }
        }
        // uçan füzeler + hedef işaretleri
        missiles.forEach { m ->
            val k = (m.t / m.flight).coerceIn(0f, 1f)
            // Missiles descend from height 22 and from 8 behind the target, reaching it at t =
            // flight.
            val y = 22f * (1f - k)
            val zz = m.z - 8f * (1f - k)
            fx.billboard(m.x, y, zz, 0.9f, 0.9f, FIRE)
            fx.billboard(m.x, y + 1.2f, zz - 0.4f, 0.5f, 2.2f, col.set(1f, 0.8f, 0.5f, 0.6f))
            // The target ring brightens as impact nears, from 0.3 to 0.8 alpha.
            fx.ground(m.x, m.z, 3f, 3f, col.set(1f, 0.25f, 0.1f, 0.3f + 0.5f * k), Fx.Cell.RING, true, 0.06f)
        }
        // elit kapsülleri
        barrels.forEach { b -> if (b.alive && b.reward is Reward.Elite) {
            fx.billboard(b.x, 1.25f, b.z - 0.3f, 1.3f, 2.7f, col.set(0.55f, 0.85f, 1f, 0.22f + if (b.hitT > 0f) 0.2f else 0f), Fx.Cell.SOLID, false)
            fx.ground(b.x, b.z, 1.8f, 1.8f, col.set(0.5f, 0.85f, 1f, 0.8f), Fx.Cell.RING, true, 0.06f)
            fx.billboard(b.x, 2.65f, b.z - 0.3f, 1.4f, 0.25f, col.set(0.7f, 0.75f, 0.8f, 0.9f), Fx.Cell.SOLID, false)
        } }
        units.forEach { u -> if (u.alive && u.elite) fx.ground(u.x, u.z, 1.3f, 1.3f, col.set(0.4f, 0.8f, 1f, 0.7f), Fx.Cell.RING, true, 0.05f) }
        // yeni katılanlar için parıltı
        units.forEach { u -> if (u.glowT > 0f) fx.billboard(u.x, 1f, u.z, 1.8f, 2.6f, col.set(1f, 0.85f, 0.3f, u.glowT)) }
        // kapılar
        gates.forEach { g ->
            if (g.fade <= 0f) return@forEach
            val base = if (g.value > 0) GATE_BLUE else GATE_RED
            // Base alpha is 0.45, or 0.62 just after a hit; it is multiplied by fade, and the
            // unchosen gate of a used pair is halved.
            val a = (if (g.hitT > 0f) 0.62f else 0.45f) * g.fade * (if (g.used && !g.chosen) 0.5f else 1f)
            col.set(base.r, base.g, base.b, a)
            val w = 2.05f
            fx.quad(tmp.set(g.x + w, 0.1f, g.z), tmp2.set(g.x - w, 0.1f, g.z),
                vP.set(g.x - w, 2.55f, g.z), vX.set(g.x + w, 2.55f, g.z), col, Fx.Cell.SOLID, false)
        }
        // mermiler (tracer çizgileri)
        for (i in 0 until nb) fx.tracer(bx[i], by[i], bz[i], 1.1f, 0.09f, TRACER)

        // kristaller
        crystals.forEach { c ->
            val s = 0.34f + 0.05f * MathUtils.sin(time * 10f + c.x)
            fx.billboard(c.x, c.y, c.z, s * 2.2f, s * 2.2f, CRYSTAL_GLOW)
            fx.billboard(c.x, c.y, c.z, s * 0.8f, s, CRYSTAL, Fx.Cell.GEM, false)
        }

        // parçacıklar
        val pit = particles.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            // k is the remaining share of life, from 1 down to 0.
            val k = p.life / p.max
            // Additive particles fade linearly; others stay opaque for the first half of their
            // life, then fade.
            col.set(p.color); col.a *= if (p.additive) k else Math.min(1f, k * 2f)
            // Particles grow from size to size + grow as their life runs out.
            val s = p.size + p.grow * (1f - k)
            if (p.ground) fx.ground(p.x, p.z, s, s, col, p.cell, p.additive)
            else fx.billboard(p.x, p.y, p.z, s, s, col, p.cell, p.additive)
        }
    }

    companion object {
        /**
         * Length of the bonus phase in seconds, counted down by updateBonus.
         */
        const val BONUS_TIME = 15f
        val SHADOW = Color(0f, 0f, 0f, 0.42f)
        val FLASH = Color(1f, 0.85f, 0.4f, 1f)
        val TRACER = Color(1f, 0.75f, 0.3f, 0.95f)
        val BLOOD = Color(0.55f, 0.02f, 0.02f, 0.95f)
        val WOOD = Color(0.55f, 0.36f, 0.18f, 1f)
        val DUST = Color(0.6f, 0.45f, 0.3f, 0.8f)
        val BOOM = Color(1f, 0.75f, 0.35f, 0.9f)
        val GATE_BLUE = Color(0.15f, 0.55f, 1f, 1f)
        val GATE_RED = Color(1f, 0.16f, 0.16f, 1f)
        val BLUE_T = Color(0.45f, 0.8f, 1f, 1f)
        val RED_T = Color(1f, 0.35f, 0.3f, 1f)
        val GOLD_T = Color(1f, 0.85f, 0.25f, 1f)
        val SKILL_T = Color(0.55f, 0.85f, 1f, 1f)
        val FIRE = Color(1f, 0.55f, 0.15f, 1f)
        val SMOKE = Color(0.25f, 0.22f, 0.2f, 0.8f)
        val METAL = Color(0.85f, 0.9f, 1f, 1f)
        val CRYSTAL = Color(0.45f, 0.95f, 1f, 1f)
        val CRYSTAL_GLOW = Color(0.2f, 0.8f, 1f, 0.6f)
    }
}
