/*
 * Runs the whole game from the libGDX lifecycle. create restores the save and queues most setup as
 * closures in steps; render then runs those closures in time-boxed slices while drawing a loading
 * screen, and ends loading once every step has run and the bar has caught up. After loading, each
 * frame updates the world, eases the camera between a high menu pose and a low chase pose, draws
 * either the lobby backdrop or the 3D scene, and then draws the HUD. The lobby flag and its eased
 * copy lobbyK decide the camera pose, the music, whether the video plays and which HUD branch
 * runs. Touch drags build up in dragPx, which render reads and clears once per frame, while taps
 * go to the hud.
 */
package com.lorlerel.zombieroad

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.MathUtils.lerp
import com.badlogic.gdx.math.MathUtils.random
import com.badlogic.gdx.math.MathUtils.sin
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.video.VideoPlayer
import com.badlogic.gdx.video.VideoPlayerCreator
import kotlin.math.abs
import kotlin.math.min
import net.mgsx.gltf.scene3d.attributes.FogAttribute
import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx
import net.mgsx.gltf.scene3d.scene.SceneManager
import net.mgsx.gltf.scene3d.utils.IBLBuilder

/**
 * Owns every subsystem and drives it from the lifecycle callbacks. The default platform argument
 * is an anonymous Platform with no overrides, which compiles only because each Platform member has
 * a default body, so without a platform all of those calls use the defaults.
 */
class ZombieRoad(private val platform: Platform = object : Platform {}) : ApplicationAdapter() {

    // These lateinit fields are assigned inside loading steps rather than in create itself, so a
    // callback that can arrive before loading finishes (pause, resize, dispose) must check
    // isInitialized before touching them.
    private lateinit var sm: SceneManager
    private lateinit var cam: PerspectiveCamera
    private lateinit var fx: Fx
    private lateinit var sfx: Sfx
    private lateinit var hud: Hud
    private lateinit var res: Res
    private lateinit var world: World
    private lateinit var scenery: Scenery
    private lateinit var screens: Screens

    // Makes platform.loadingShown fire once, on the first frame that draws the loading screen.
    private var loadingNotified = false
    private var loading = true
    // Index of the next closure in steps to run; loading ends when it reaches steps.size and the
    // smoothed bar has caught up.
    private var stepI = 0
    private val steps = ArrayList<() -> Unit>()
    // Picked once per launch, so the same tip stays up for the whole loading screen.
    private val tip = TIPS.random()
    /** Yükleme ekranı afişi. */
    private var loadTex: Texture? = null
    // Accumulated seconds; drawLoading uses it for the pulse of the skull icon.
    private var loadT = 0f
    private var loadShown = 0f   // yumuşatılmış ilerleme
    // Touch bookkeeping for pointer 0: lastX turns each drag event into a horizontal delta, while
    // downX and downY anchor the 20 px threshold that separates a swipe from a tap.
    private var lastX = 0
    private var downX = 0
    private var downY = 0
    private var moved = false
    // touchDragged adds to it between frames, and render resets it to zero after turning it into
    // world drag.
    private var dragPx = 0f   // bu karedeki yatay kaydırma (piksel)
    private var lobby = true   // ana sayfa (menü) açık mı
    // Because the backdrop switch happens at 0.97, leaving the menu shows the 3D scene at once,
    // while returning only shows the lobby backdrop after the camera has nearly finished rising.
    private var lobbyK = 1f   // menü/oyun geçişi (1 = menü, 0 = oyun)
    // Smoothed camera x that follows 45% of the squad's x; startLevel resets it to 0.
    private var camX = 0f
    // Ensures platform.reviewPreload runs once per result screen; startLevel clears it.
    private var resultSeen = false
    // Identity of the perk list last shown; a different list instance restarts the card animation
    // through perkT.
    private var perkSeen: List<Perk>? = null
    private var perkT = 0f

    // buildIbl builds its outdoor environment from a light with this same direction.
    private val sun = DirectionalLightEx().apply { direction.set(0.45f, -0.8f, 0.35f).nor() }
    private val fill = DirectionalLightEx().apply { direction.set(-0.5f, -0.4f, -0.4f).nor() }

    // Loaded from the classpath on first access, which happens in applyIbl.
    private val brdf by lazy { Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png")) }
    // Owned here: buildIbl frees the previous pair before building new ones, and dispose frees the
    // last pair.
    private var diffuseEnv: Cubemap? = null
    private var specularEnv: Cubemap? = null
    /** Lobi videosu hazır olana dek gösterilen görsel. */
    private var lobbyBg: Texture? = null
    private var video: VideoPlayer? = null
    // Becomes true after the first frame on which the player's update() reports true; until then
    // the lobby draws lobbyBg.
    private var videoOk = false
    private var biome = Biome.DESERT
    // A mutable copy, so applyBiome can overwrite it without changing SKY; render clears the
    // screen to it every frame.
    private val sky = Color(SKY)

    // Counters for the PERF log, fed with the unclamped delta so the logged rate is the real one.
    private var fpsT = 0f
    private var fpsN = 0
    // Output of proj. Each call overwrites it, so callers read p.x and p.y right after a true
    // result and before the next proj call.
    private val p = Vector3()

    companion object {
        // Sky colour used until the first biome is applied.
        val SKY = Color(0.86f, 0.74f, 0.6f, 1f)
        val TIPS = listOf("Shoot red gates to turn them blue!", "Break barrels to rescue survivors!",
            "Barrels hide better guns!", "Upgrade your squad in the SQUAD tab.",
            "A boss waits at the end of every stage!", "Fat zombies are tough - focus fire!",
            "Free supplies refill every 4 hours!")
    }

    // Runs before the first render. It only restores save data, builds what the loading screen
    // needs and queues the heavier setup into steps, which render runs later in order.
    override fun create() {
        // The save must load first because the debug overrides, the daily check and the language
        // below all read or write its fields.
        Save.load()
        if (Debug.on("wipe")) Save.reset()
        Save.launches = Save.launches + 1
        Debug.num("level")?.let { Save.level = it }
        if (Debug.on("rich")) { Save.coins = maxOf(Save.coins, 50000); Save.gems = maxOf(Save.gems, 500) }
        Meta.dailyCheck()
        // A lang debug flag overrides the saved language, and the result is stored back into Save.
        Save.lang = Lang.initial(Debug.str("lang") ?: Save.lang)
        Lang.set(Save.lang)   // dil ilk çizimden önce

        hud = Hud()
        // Loaded synchronously, outside the step queue, so the poster exists for the very first
        // loading frame.
        loadTex = Texture(Gdx.files.internal("ui/loading.jpg"))
            .also { it.setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear) }
        res = Res()

        // Tüm hazırlıklar kareleri bölmemek için parçalı ilerler (loading ekranı anında canlı).
        steps.add { hud.loadAtlas() }   // atlası hazırla, sıradaki kareyi bekle
        steps.addAll(hud.fontTasks().reversed())   // font yükleme görevleri, ters sırayla
        steps.addAll(res.tasks())
        // Sfx is built in its own step before the preload steps below that call it; muting honours
        // both the save setting and the mute debug flag.
        steps.add { sfx = Sfx(); sfx.muted = !Save.sfxOn || Debug.on("mute") }
        // The directory is listed at queue time, and each ogg file not named in Sfx.MUSIC adds one
        // step, so the step count, and with it the bar's granularity, grows with the number of
        // sound files.
        Gdx.files.internal("sfx").list().forEach { f ->
            if (f.extension() == "ogg" && f.nameWithoutExtension() !in Sfx.MUSIC)
                steps.add { sfx.preload(f.nameWithoutExtension()) }   // her SFX kendi adımında
        }
        // This step must precede applyBiome and World, which both use sm.
        steps.add {
            // The camera starts at the current backbuffer size; resize keeps it in step after
            // that.
            sm = SceneManager(); cam = PerspectiveCamera(Cfg.FOV, Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
            cam.near = 0.5f; cam.far = 140f
            sm.setCamera(cam); sm.environment.add(sun); sm.environment.add(fill)
            lobbyBg = Texture(Gdx.files.internal("ui/lobby_still.jpg"))
                .also { it.setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear) }
            startLobbyVideo()   // lobi videosu başlar; loading sürerken arka planda kurulur
        }
        // applyBiome needs sm from the step before it; fx is created here, before the World step
        // that takes it.
        steps.add {
            applyBiome(biome)   // başlangıç biyomuna göre ışıklar, sis ve IBL
            fx = Fx()
        }
        steps.add {
            // World and Scenery share res and sm. Screens receives all its callbacks in this same
            // step, before any frame can call into it.
            world = World(res, sm, fx, sfx); scenery = Scenery(res, sm)
            screens = Screens(hud, sfx).also { sc ->
                sc.onPlay = { lobby = false; world.go(); sfx.music(if (Save.musicOn) "game_loop" else null); Analytics.levelStart(world.level.n, Weapon.entries[Save.equipped].name.lowercase(), world.squadCount) } }
                screens.adReady = { platform.rewardedReady() }
                screens.showAd = { ad, cb -> platform.showRewarded(ad, cb) }
                screens.privacyRequired = { platform.privacyRequired() }
                screens.privacyOptions = { platform.privacyOptions() }
                screens.requestNotifications = { platform.requestNotifications() }
                screens.notificationsGranted = { platform.notificationsGranted() }
                screens.onLangChanged = { hud.reloadFonts() }
                // A squad change rebuilds the current level through startLevel.
                screens.onSquadChanged = { startLevel() }
                // Re-reads both toggles. Music is first set to null and then to the track for
                // where the player is: menu_loop in the lobby, game_loop during a run.
                screens.onSoundChanged = {
                    sfx.muted = !Save.sfxOn
                    sfx.music(null)
                    sfx.music(
                        if (Save.musicOn) {
                            if (lobby) "menu_loop" else "game_loop"
                        } else null
                    )
                }
            // A flag such as tab_shop opens that tab at start; Tab.valueOf throws
            // IllegalArgumentException if the suffix names no tab.
            Debug.flags.firstOrNull { it.startsWith("tab_") }?.let {
                screens.tab = Tab.valueOf(it.removePrefix("tab_").uppercase()) }
        }
        // The first level is set up during loading, and it also applies its biome if that differs
        // from the starting one.
        steps.add { startLevel() }
        // Last step: bookkeeping that needs screens, then the touch handler, so no input reaches
        // the game until every other step has run.
        steps.add {
            // Login streak and offline coins are read before lastSeen is stamped with the current
            // time and flushed.
            if (Meta.loginCheck()) screens.dailyDay = Save.loginStreak
            screens.offlineCoins = Meta.offlineCoins()
            Save.lastSeen = System.currentTimeMillis()
            Save.flush()
            platform.initServices()   // yükleme bittikten sonra
            Analytics.screen("home")
            Gdx.input.inputProcessor = TouchInput()
            // Catching BACK keeps the system from handling the key itself.
            Gdx.input.setCatchKey(Input.Keys.BACK, true)
        }
    }

    // Draws one loading frame in HUD coordinates inside a single batch pass. Parts that need the
    // atlas or the fonts fall back or are skipped until the steps that load them have run.
    private fun drawLoading(dt: Float) {
        loadT += dt
        // Progress is counted in steps, not time, so a slow step holds the bar still. Example: 12
        // of 40 steps done gives a target of 0.3.
        val target = stepI.toFloat() / steps.size
        // Exponential catch-up: at 60 fps, dt·8 ≈ 0.133, so each frame closes about 13% of the
        // gap. The factor is capped at 1, so a long frame jumps straight to the target.
        loadShown += (target - loadShown) * minOf(1f, dt * 8f)   // bar asla geri kaymasın
        ScreenUtils.clear(0.08f, 0.05f, 0.03f, 1f, true)
        val b = hud.batch; val W = hud.w; val H = hud.h
        b.begin()
        loadTex?.let { t ->   // afiş kapak oranlı, ortalı
            val s = maxOf(W / t.width, H / t.height)
            val tw = t.width * s; val th = t.height * s
            b.draw(t, (W - tw) / 2f, (H - th) / 2f, tw, th)
        }
        // alt bant + ilerleme barı
        hud.rect(0f, 0f, W, 420f, Color(0f, 0f, 0f, 0.45f))
        // The bar spans the width minus 90 px margins; fw is the fill inside an 8 px inset. At 50%
        // on a 1080-wide HUD, bw = 900 and fw = (900 − 16) × 0.5 = 442.
        val bx = 90f; val bw = W - 180f; val by = 190f; val fw = (bw - 16f) * loadShown
        // Until the atlas step has run there are no nine-slice images, so plain panels are drawn
        // instead.
        if (hud.hasAtlas) {
            // atlas varsa 9-slice bar
            hud.nine("pill", bx, by, bw, 64f, Color.WHITE, 0.9f)
            // The fill appears only once it is wider than 20 px.
            if (fw > 20f) hud.nine("btn_orange", bx + 8f, by + 8f, fw, 48f, Color.WHITE, 0.4f)
        } else {
            hud.panel(bx, by, bw, 64f, Color(0.08f, 0.06f, 0.05f, 0.9f))
            if (fw > 20f) hud.panel(bx + 8f, by + 8f, fw, 48f, Color(1f, 0.55f, 0.12f, 1f))
        }
        // The skull rides the leading edge of the fill, and its size swings between 74 and 86.
        hud.icon("skull", bx + 8f + fw, by + 32f, 80f + sin(loadT * 8f) * 6f)
        if (hud.ready) {   // yazılar yalnız fontlar hazırsa
            // The percentage comes from the smoothed value, so the text matches the bar.
            hud.text("LOADING... %d%%".L.format((loadShown * 100).toInt()), W / 2f, by + 110f, 48)
            hud.text(tip, W / 2f, by - 60f, 34, tint = Color(1f, 0.92f, 0.8f, 0.9f))
            hud.text("v0.8.1-debug", 40f, 40f, 34, tint = Color(1f, 1f, 1f, 0.5f), align = Align.left)
        }
        b.end()
    }

    /** Lobi arka plan videosunu sessiz ve döngülü başlatır; açılamazsa video null kalır
     *  ve lobide lobbyBg gösterilir. */
    private fun startLobbyVideo() {
        // Throwable is caught, so both Errors and Exceptions from creating, loading or playing the
        // player leave video null.
        try { video = VideoPlayerCreator.createVideoPlayer()
            video!!.setLooping(true)
            video!!.setVolume(0f)
            video!!.load(Gdx.files.internal("ui/lobby_loop.mp4"))
            video!!.play()
        } catch (e: Throwable) { Gdx.app.error("VIDEO", "lobbi videosu açılmadı", e); video = null }
    }

    /** Lobi videosunu oyunda duraklatır, lobiye dönünce sürdürür. */
    private fun videoActive(on: Boolean) {
        // Without a player there is nothing to toggle; exceptions from pause or resume are
        // ignored.
        val v = video ?: return
        try {
            // Checking isPlaying first avoids repeated calls, since render calls this every frame.
            if (on) { if (!v.isPlaying) v.resume() } else { if (v.isPlaying) v.pause() }
        } catch (e: Throwable) {}
    }

    // Draws only the lobby backdrop, cover-scaled like the loading poster; drawHud draws the menus
    // on top later. dt is unused.
    private fun renderLobby(dt: Float) {
        val b = hud.batch
        val W = hud.w; val H = hud.h
        val v = video
        // update() is called on every lobby frame; its first true result marks the video texture
        // as usable from then on.
        if (v != null) try { if (v.update()) videoOk = true } catch (e: Throwable) {}
        // Falls back to lobbyBg while the video is missing, not yet ready, or returns no texture.
        val tex = (if (videoOk && v != null) v.getTexture() else null) ?: lobbyBg
        b.begin()
        tex?.let { t ->
            val s = maxOf(W / t.width, H / t.height)
            val tw = t.width * s; val th = t.height * s
            b.draw(t, (W - tw) / 2f, (H - th) / 2f, tw, th)
        }
        b.end()
    }

    // Sets biome first because buildIbl reads it, and needs sm to exist. The fog colour is the
    // biome sky, the same colour render clears to, so distant geometry blends into the background.
    private fun applyBiome(b: Biome) {
        biome = b
        sun.color.set(b.sun); sun.intensity = b.sunI
        fill.color.set(b.fill); fill.intensity = b.fillI
        sky.set(b.sky)
        sm.environment.set(ColorAttribute(ColorAttribute.Fog, b.sky))
        sm.environment.set(FogAttribute.createFog(b.fogNear, b.fogFar, 1.2f))
        buildIbl()
    }

    /** Biyoma göre IBL ortam haritalarını yeniden kurar. */
    private fun buildIbl() {
        // Frees the previous maps first; both are null on the first call.
        diffuseEnv?.dispose(); specularEnv?.dispose()
        val b = biome
        // A separate light with sun's direction and the biome's sun colour; sun's intensity is not
        // copied.
        val sunDir = DirectionalLightEx().apply { direction.set(0.45f, -0.8f, 0.35f).nor() }
        sunDir.color.set(b.sun)
        val ibl = IBLBuilder.createOutdoor(sunDir)
        // gökyüzü ve zemin renkleri biyomdan
        ibl.nearSkyColor.set(b.iblSkyNear); ibl.farSkyColor.set(b.iblSkyFar)
        ibl.nearGroundColor.set(b.iblGroundNear); ibl.farGroundColor.set(b.iblGroundFar)
        // The builder is disposed once both maps exist; the maps are kept until the next rebuild
        // or dispose.
        diffuseEnv = ibl.buildIrradianceMap(32)
        specularEnv = ibl.buildRadianceMap(6)
        ibl.dispose()
        // Needed right after the rebuild: the environment still refers to the old cubemaps, which
        // were just disposed, until applyIbl replaces them.
        applyIbl(sm)
    }

    // Points the environment at the current cubemaps and the BRDF table; reading brdf here is what
    // first loads it. Ambient light also comes from the biome.
    private fun applyIbl(s: SceneManager) {
        s.environment.set(PBRCubemapAttribute.createDiffuseEnv(diffuseEnv))
        s.environment.set(PBRCubemapAttribute.createSpecularEnv(specularEnv))
        s.environment.set(PBRTextureAttribute.createBRDFLookupTexture(brdf))
        s.setAmbientLight(biome.ambient)
    }

    // Sets up Save.level and returns to the menu state. It runs during loading, after each
    // finished result screen and when the squad changes.
    private fun startLevel() {
        val b = Biome.forLevel(Save.level)
        // Scenery is reset before applyBiome, and the world is started after it.
        scenery.reset(b)
        // The IBL rebuild is costly, so it runs only when the biome changes or while diffuseEnv is
        // still null; the starting biome is applied while loading.
        if (b != biome || diffuseEnv == null) applyBiome(b)   // biyom değiştiyse ya da IBL henüz yoksa
        world.start(Save.level)
        // camX is reset but lobbyK is not, so the camera eases back up from wherever the run left
        // it.
        camX = 0f; lobby = true
        // Cleared so the next result screen preloads a review again.
        resultSeen = false
        sfx.music(if (Save.musicOn) "menu_loop" else null)
        platform.installUpdateIfReady()
        // Auto mode starts the run at once; music stays on menu_loop here because only onPlay
        // switches tracks.
        if (Debug.on("auto")) { lobby = false; world.go() }   // otopilot ana sayfayı atlar
    }

    /** Android geri tuşu: lobide başka sekmedeyken ana sayfaya döner; oyundayken tuşu yutar.
     *  true = tüketti. */
    fun backPressed(): Boolean {
        // In the lobby on another tab: switch to HOME and return true. In the lobby on HOME:
        // return false, leaving the key to the caller. During a run: return true and do nothing.
        if (lobby) { if (screens.tab != Tab.HOME) { screens.tab = Tab.HOME; return true } }
        return !lobby
    }

    // sfx may not exist yet if the app pauses during loading. The video pauses, and lastSeen is
    // stamped and flushed on every pause.
    override fun pause() {
        if (::sfx.isInitialized) sfx.pause()
        videoActive(false)   // arka planda video dursun
        Save.lastSeen = System.currentTimeMillis()
        Save.flush()
    }

    override fun resize(width: Int, height: Int) {
        // Before the camera step has run, only the HUD is resized; the camera is later created at
        // the then-current size.
        if (::cam.isInitialized) {
            cam.viewportWidth = width.toFloat(); cam.viewportHeight = height.toFloat(); cam.update()
            sm.updateViewport(width, height)
        }
        // hud is created in create itself, so it needs no guard.
        hud.resize(width, height)
    }

    override fun resume() {
        // While loading, the remaining steps still set up audio, lighting and screens, so nothing
        // is rebuilt here.
        if (loading) return   // yükleme sürerken yeniden kurulum yok
        // geri dönüşte IBL'i yeniden kur
        buildIbl()
        sfx.resume(); if (lobby) videoActive(true)   // ses devam, lobideyse video da
        if (Meta.loginCheck()) screens.dailyDay = Save.loginStreak
        // Offline coins are offered only while the lobby is showing.
        if (lobby) screens.offlineCoins = Meta.offlineCoins()
        Save.lastSeen = System.currentTimeMillis()
        Save.flush()
    }

    // One frame. While loading, it only runs steps and draws the loading screen. After that it
    // updates simulation, camera, then the 3D scene or lobby backdrop, then the HUD, in that
    // order.
    override fun render() {
        // Delta is capped at 0.05 s, so after a stall the world advances at most one 20 fps
        // frame's worth.
        val dt = minOf(Gdx.graphics.deltaTime, 0.05f)

        if (loading) {   // hazırlıklar, yükleme ekranı anında canlı görünsün diye kare başı parça
            val t0 = System.nanoTime()
            // The time check comes before each step, so at least one step runs per frame, and a
            // single long step can overrun the 14 ms budget.
            while (stepI < steps.size && System.nanoTime() - t0 < 14_000_000) steps[stepI++]()   // ~0.85 kare
            drawLoading(dt)
            if (!loadingNotified) {
                loadingNotified = true
                platform.loadingShown()
            }   // afiş artık ekranda
            // Loading ends only when all steps have run and the smoothed bar has passed 98.5%, so
            // the bar visibly completes. The poster is freed then because only drawLoading uses
            // it.
            if (stepI >= steps.size && loadShown > 0.985f) {
                loading = false; loadTex?.dispose(); loadTex = null
            }
            return
        }

        loadT += dt
        // In auto or bot mode, botDrag steers instead of touch. Otherwise a swipe across the full
        // screen width maps to 10.5 world units; for example, 100 px right on a 1080 px screen
        // gives about −0.97.
        val drag = if (Debug.on("auto") || Debug.on("bot")) botDrag(dt)
                   else -dragPx / Gdx.graphics.width * 10.5f   // parmak sağa = dünya sola
        // Cleared after reading, so the next frame sees only drags that arrive after this point.
        dragPx = 0f
        // The world is frozen in the lobby, while scenery and screens keep updating, scenery from
        // world.cz.
        if (!lobby) world.update(dt * world.timeScale, drag)
        scenery.update(world.cz)
        screens.update(dt)

        // Each frame closes 2.5·dt of the gap; from 0, lobbyK passes 0.97 after about 1.4 s.
        lobbyK += ((if (lobby) 1f else 0f) - lobbyK) * minOf(1f, 2.5f * dt)

        // kamera: menüde yüksekten hafifçe salınır, oyunda alçalıp ekibi yakından takip eder
        camX += (world.cx * 0.45f - camX) * minOf(1f, 4f * dt)
        // Smoothstep of lobbyK, which eases both ends of the camera move: 0.5 stays 0.5, while
        // 0.25 becomes 0.156.
        val k = lobbyK * lobbyK * (3 - 2 * lobbyK)
        // The slow side sway exists only toward the menu pose, since it is scaled by k.
        val yaw = sin(world.time * 0.15f) * 2.2f * k
        // Jitter grows with the square of shake: shake 1 gives ±0.35 and shake 0.5 gives ±0.0875,
        // drawn independently for x and y.
        val sh = world.shake * world.shake * 0.35f
        // k = 0 gives the Cfg chase pose; k = 1 gives the menu pose, 3.2 up and 6.2 behind
        // world.cz.
        cam.position.set(
            camX + yaw + random(-sh, sh),
            lerp(Cfg.CAM_UP, 3.2f, k) + random(-sh, sh),
            world.cz - lerp(Cfg.CAM_BACK, 6.2f, k))
        cam.up.set(0f, 1f, 0f)
        // The look target moves from Cfg.CAM_LOOK ahead at ground level during play to 0.2 ahead
        // and 1.3 up in the menu, always at 85% of camX.
        cam.lookAt(camX * 0.85f, lerp(0f, 1.3f, k), world.cz + lerp(Cfg.CAM_LOOK, 0.2f, k))
        if (Debug.on("camside")) {   // hata ayıklama: yandan kamera
            cam.position.set(world.cx - 5f, 1.4f, world.cz + 1f)
            cam.up.set(0f, 1f, 0f)
            cam.lookAt(world.cx, 1f, world.cz + 1f)
        }
        cam.update()
        // Clearing to the fog colour hides where geometry ends at the far plane.
        ScreenUtils.clear(sky, true)
        // Called every frame; videoActive acts only when the player's state differs from the
        // request.
        videoActive(lobby)
        // The lobby backdrop replaces the 3D scene only above 0.97, so the scene renders
        // throughout the transition.
        if (lobby && lobbyK > 0.97f) renderLobby(dt) else {
            sm.update(dt)
            world.attachGuns()
            sm.render()
            fx.begin(cam); world.drawFx(); fx.end()
        }

        // The HUD is drawn after the 3D pass so it sits on top.
        drawHud()
        hud.endFrame()

        // Logs the average fps and the unit and zombie counts every 3 s, then resets the counters.
        fpsT += Gdx.graphics.deltaTime; fpsN++
        if (fpsT > 3f) { Gdx.app.log("PERF", "fps=" + (fpsN / fpsT) + " units=" + world.units.size + " zombies=" + world.zombies.size); fpsT = 0f; fpsN = 0 }
    }

    // Projects a world point into p in backbuffer pixels with y measured from the bottom, then
    // rescales it to HUD units. It returns false when the projected depth exceeds 1, and callers
    // then skip the label.
    private fun proj(x: Float, y: Float, z: Float): Boolean {
        p.set(x, y, z); cam.project(p)
        if (p.z > 1f) return false   // arkadaysa çizme
        // Example: x = 540 on a 1080 px screen stays 540 with a 1080-wide HUD but becomes 360 with
        // a 720-wide HUD.
        p.x = p.x * hud.w / Gdx.graphics.width
        p.y = p.y * hud.h / Gdx.graphics.height
        return true
    }

    private fun perkOverlay() {
        val W = hud.w; val H = hud.h
        // Compared by identity, so only a new list instance restarts the timer.
        if (perkSeen !== world.perkChoices) { perkSeen = world.perkChoices; perkT = 0f }
        perkT += Gdx.graphics.deltaTime
        val gold = Color(1f, 0.85f, 0.25f, 1f)
        hud.rect(0f, 0f, W, H, Color(0.02f, 0.02f, 0.05f, 0.82f))
        // önce başlık büyüyerek gelir, sonra kartlar sırayla kayar
        val pop = Interpolation.swingOut.apply(min(1f, perkT / 0.35f))
        val ty = H * 0.66f
        hud.spin("rays", W / 2f, ty, 820f, perkT * 18f, Color(1f, 0.78f, 0.3f, 0.35f))
        hud.text("LEVEL UP!", W / 2f, ty + 40f, 140, gold, scale = 0.6f + 0.4f * pop, wrap = W - 120f)
        hud.nine("pill", W / 2f - 110f, ty - 95f, 220f, 64f, tint = Color.WHITE, alpha = 0.9f)
        hud.text("EXP %d".format(world.xpLevel), W / 2f, ty - 62f, 34, Color(0.5f, 0.95f, 1f, 1f))
        hud.nine("ribbon", W / 2f - 330f, ty - 250f, 660f, 110f, tint = Color.WHITE, alpha = 0.9f)
        hud.text("CHOOSE A PERK", W / 2f, ty - 195f, 64, wrap = 560f)
        val cw = 322f; val ch = 600f; val gap = 17f
        // Three cards and two gaps measure 3·322 + 2·17 = 1000, so x0 = W/2 − 500 centres a row of
        // three.
        val x0 = W / 2f - (3 * cw + 2 * gap) / 2f; val y0 = ty - 330f - ch
        // Input opens at 0.45 s; until then, taps are consumed on every frame.
        val staggerDone = perkT > 0.45f
        if (!staggerDone) hud.consumeTap()   // kartlar yerine otursun, erken dokunuşlar seçim yapmasın
        for ((i, pk) in world.perkChoices.withIndex()) {
            // Each card starts 0.08 s after the previous one and slides up over 0.35 s. Example:
            // card 1 at perkT 0.25 gives a = 0.486 and pow3Out = 1 − 0.514³ ≈ 0.864, so it sits
            // about 35 px below its resting place.
            val e = Interpolation.pow3Out.apply(((perkT - i * 0.08f) / 0.35f).coerceIn(0f, 1f))
            val x = x0 + i * (cw + gap); val y = y0 - (1f - e) * 260f
            hud.card(x, y, cw, ch, Color(1f, 0.92f, 0.78f, 1f))
            val owned = world.taken.count { it === pk }   // bu perkten kaç kez alındı
            hud.nine("btn_orange", x + cw / 2f - 100f, y + ch - 250f, 200f, 200f, Color.WHITE, 0.85f)
            hud.icon(pk.icon, x + cw / 2f, y + ch - 142f, 130f)
            if (owned > 0) {
                hud.nine("pill", x + cw - 118f, y + ch - 78f, 100f, 56f, tint = Color.WHITE, alpha = 0.8f)
                hud.text("+" + owned, x + cw - 68f, y + ch - 50f, 34, gold)
            }
            hud.text(pk.title, x + cw / 2f, y + 268f, 48, gold, wrap = cw - 36f)
            hud.rect(x + 40f, y + 222f, cw - 80f, 4f, Color(1f, 1f, 1f, 0.18f))
            hud.text(pk.desc, x + cw / 2f, y + 176f, 34, Color.WHITE, wrap = cw - 36f)
            // The PICK button is drawn every frame. Either the button or a tap anywhere on the
            // card selects, but only once staggerDone; break ends the loop so one tap picks at
            // most one perk.
            if (hud.button("PICK", x + 30f, y + 28f, cw - 60f, 100f, Color(0.2f, 0.72f, 0.25f, 1f), 48)
                && staggerDone || staggerDone && hud.tapped(x, y, cw, ch)) {
                sfx.play("click", 0.8f); world.pickPerk(i); break
            }
        }
        hud.consumeTap()   // dokunuş alttaki HUD'a geçmesin
    }

    // Draws all 2D UI in one batch pass, and every early return ends the batch first. Order: lobby
    // screens, or the perk overlay, or else world labels, top HUD, skill button, hint and result
    // handling.
    private fun drawHud() {
        val b = hud.batch; val W = hud.w; val H = hud.h
        b.begin()
        if (lobby) {
            when (screens.tab) {
                Tab.HOME -> screens.home(); Tab.ARMORY -> screens.armory(); Tab.SQUAD -> screens.squad()
                Tab.MISSIONS -> screens.missions(); Tab.SHOP -> screens.shop()
            }
            // Drawn after the tab content so the bars, toasts, settings and retention overlays sit
            // on top.
            screens.topBar(); screens.bottomNav(); screens.toastDraw(); screens.settings(); screens.retention()
            b.end(); return
        }
        // perk seçimi: oyun donar, kart seçimi dokunuşla ilerler
        if (world.perkPending && !Debug.on("auto") && !Debug.on("bot")) { perkOverlay(); b.end(); return }
        // Cleared whenever no overlay shows, so the next perk screen always restarts its
        // animation, even if it reuses a list.
        perkSeen = null

        // varil can sayıları
        val BOSS_HUD_Z = 45f
        // HP labels for live barrels from 2 units behind to 40 ahead. Points projected into the
        // top 300 HUD pixels are skipped so the top HUD stays clear. Labels turn yellow while hitT
        // is positive.
        world.barrels.forEach { br ->
            if (br.alive && br.z > world.cz - 2f && br.z - world.cz < 40f && proj(br.x, 0.62f, br.z - Cfg.BARREL_R) && p.y < H - 300f) hud.text(MathUtils.ceil(br.hp).toString(), p.x, p.y, 64, if (br.hitT > 0f) Color.YELLOW else Color.WHITE)
        }
        // skill ödüllü varillerin üstünde şimşek rozeti
        world.barrels.forEach { br ->
            if (br.alive && br.reward is Reward.Skill && br.z - world.cz < 40f && proj(br.x, 2.1f, br.z) && p.y < H - 300f) {
                // The badge uses p from the proj call at height 2.1; unlike hp labels, it has no
                // lower distance bound.
                hud.nine("slot", p.x - 44f, p.y - 44f, 88f, 88f, Color.WHITE, 0.6f)
                hud.icon("bolt", p.x, p.y, 64f, World.SKILL_T)
            }
        }
        world.bombs.forEach { bm ->
            if (bm.alive && bm.z - world.cz < 40f && proj(bm.x, 0.7f, bm.z - 0.55f) && p.y < H - 300f) {
                // The hp text uses the first projection.
                hud.text(MathUtils.ceil(bm.hp).toString(), p.x, p.y, 64, if (bm.hitT > 0f) Color.YELLOW else Color(1f, 0.5f, 0.4f, 1f))
                // The second proj overwrites p, so the fire icon sits at the higher point.
                if (proj(bm.x, 1.9f, bm.z)) hud.icon("fire", p.x, p.y, 56f, Color(1f, 0.45f, 0.15f, 1f))
            }
        }
        world.gates.forEach { g ->
            if (g.fade > 0.05f && g.z - world.cz < 34f && proj(g.x, 1.45f, g.z) && p.y < H - 300f) {
                // Positive values get a "+", while zero and negatives print as they are: 5 → "+5",
                // −3 → "−3".
                val t = if (g.value > 0) "+" + g.value else "" + g.value
                // c is a shared scratch colour whose alpha follows the gate's fade.
                c.set(Color.WHITE); c.a = g.fade
                // A positive bump adds twice its value to the scale, so bump 0.1 draws at 1.2.
                hud.text(t, p.x, p.y, 96, c, scale = 1f + if (g.bump > 0f) g.bump * 2f else 0f)
            }
        }
        // The squad count floats 3.3 units above the squad, only during play and the bonus phase.
        if (world.squadCount > 0 && (world.state == World.State.PLAY || world.state == World.State.BONUS)) {
            if (proj(world.cx, 3.3f, world.cz)) {
                hud.panel(p.x - 70f, p.y - 34f, 140f, 68f, Color(0.1f, 0.35f, 0.9f, 0.9f))
                hud.text("" + world.squadCount, p.x, p.y, 48)
            }
        }

        // boss can barı — boss yakınsa; can 3..20 katmana bölünür, "x" sayısı kalan katmanlar
        world.boss?.let { if (it.alive && it.z - world.cz < BOSS_HUD_Z) {
            // HP is split into 3 to 20 layers of equal size. Example: maxHp 400 gives 10 layers of
            // 40; at hp 95, curPhase = ceil(2.375) = 3 and phaseHp = (95 − 80)/40 = 0.375.
            val phases = MathUtils.clamp((it.maxHp / 40f).toInt(), 3, 20)
            val seg = it.maxHp / phases
            // At hp 0, ceil gives 0, which is raised to 1 so the band index stays valid.
            val curPhase = MathUtils.ceil(it.hp / seg).coerceAtLeast(1)
            val phaseHp = (it.hp - (curPhase - 1) * seg) / seg
            val band = arrayOf(Color(0.9f, 0.15f, 0.12f, 1f), Color(1f, 0.55f, 0.1f, 1f),
                Color(0.95f, 0.8f, 0.15f, 1f), Color(0.6f, 0.25f, 0.9f, 1f))
            hud.nine("pill", W / 2f - 380f, H - 330f - 10f, 760f, 70f, tint = Color.WHITE, alpha = 0.9f)
            // altta bir sonraki katmanın rengi, üstte mevcut katman
            if (curPhase > 1) hud.panel(W / 2f - 340f, H - 330f + 4f, 680f, 42f, band[(curPhase - 2) % band.size])
            hud.panel(W / 2f - 340f, H - 330f + 4f, phaseHp * 680f, 42f, band[(curPhase - 1) % band.size])
            hud.icon("skull", W / 2f - 370f, H - 330f + 25f, 76f, Color(1f, 0.4f, 0.35f, 1f))
            hud.text(it.bossType.title, W / 2f, H - 330f + 27f, 34)
            hud.text("x" + curPhase, W / 2f + 395f, H - 330f + 27f, 48, Color(1f, 0.85f, 0.3f, 1f), align = Align.left)
        } }

        // uçan yazılar (hasar, ödül)
        world.floaters.forEach { f ->
            if (proj(f.x, f.y, f.z)) {
                // Fully opaque until t = 0.87, fading to 0 at t = 1.2. The scale starts at 1.3 and
                // shrinks to 1 by t = 0.2.
                c.set(f.color); c.a = min(1f, (1.2f - f.t) * 3f)
                hud.text(f.text, p.x, p.y, f.size, c, scale = 1f + (1f - Math.min(1f, f.t * 5f)) * 0.3f)
            }
        }

        // ---- ÜST HUD ----
        hud.text("LEVEL %d".L.format(world.level.n), W / 2f, H - 120f, 64)
        if (world.state == World.State.BONUS) {
            hud.nine("pill", W / 2f - 200f, H - 235f, 400f, 64f, Color.WHITE, 0.9f)
            hud.icon("item_pouch", W / 2f - 160f, H - 203f, 70f)
            // Remaining seconds are rounded up and clamped at 0.
            hud.text("BONUS 00:%02d".L.format(MathUtils.ceil(world.bonusT.coerceAtLeast(0f))), W / 2f + 30f, H - 201f, 48,
                Color(1f, 0.85f, 0.3f, 1f))
        } else {
            // Clamped at 0, so kills beyond the total never show a negative count.
            val leftZ = (world.zombiesTotal - world.zombiesKilled).coerceAtLeast(0)
            hud.bar(W / 2f - 250f, H - 222f, 500f, 40f, leftZ / world.zombiesTotal.toFloat(), Color(0.9f, 0.18f, 0.12f, 1f))
            hud.icon("skull", W / 2f - 270f, H - 202f, 64f, Color(1f, 0.9f, 0.85f, 1f))
            hud.text("" + leftZ, W / 2f, H - 200f, 34)
        }
        // EXP paneli (sol üst), öldürme sayacı (sağ üst), silah adı
        hud.panel(40f, H - 215f, 190f, 70f, Color(0f, 0f, 0f, 0.45f))
        hud.text("EXP " + world.xpLevel, 135f, H - 180f, 34, Color(0.5f, 0.95f, 1f, 1f))
        // Fill is the fraction of xp toward xpNeed() for the current level.
        hud.bar(40f, H - 250f, 190f, 26f, world.xp / world.xpNeed().toFloat(), Color(0.3f, 0.85f, 1f, 1f))
        hud.panel(W - 230f, H - 215f, 190f, 70f, Color(0f, 0f, 0f, 0.45f))
        hud.icon("skull", W - 180f, H - 180f, 48f, Color(1f, 0.45f, 0.4f, 1f))
        hud.text("" + world.kills, W - 110f, H - 180f, 48, Color(1f, 0.45f, 0.4f, 1f))
        hud.text(world.weapon.title, W / 2f, H - 262f, 34, Color(1f, 0.85f, 0.3f, 1f))
        // level atlayınca kısa, sönen yazı
        if (world.levelUpT > 0f) hud.text("LEVEL UP!", W / 2f, H * 0.62f, 96,
            Color(1f, 0.85f, 0.25f, min(1f, world.levelUpT * 2f)))

        // skill butonu (alt orta)
        if (world.state == World.State.PLAY || world.state == World.State.BONUS) {
            // The skill button sits at the bottom centre; its ray halo swings between 310 and 350
            // in size.
            val sx = W / 2f; val sy = 170f; val sz = 190f
            val ready = world.skillReady
            if (ready) {   // hazırken arkada dönen ışınlar
                val wr = 330f + 20f * (sin(world.time * 6f))
                hud.spin("rays", sx, sy, wr, world.time * 40f, Color(0.5f, 0.85f, 1f, 0.8f))
            }
            hud.nine(if (ready) "btn_blue" else "slot", sx - sz / 2, sy - sz / 2, sz, sz, Color.WHITE, 0.80f)
            // hazır değilken kahraman görseli sönük
            hud.icon("avatar_hero", sx, sy + 8f, sz * 0.72f,
                if (ready) Color.WHITE else Color(0.55f, 0.55f, 0.55f, 1f))
            // world.skill is used directly as the bar's fill fraction.
            hud.bar(sx - sz / 2, sy - sz / 2 - 30f, sz, 26f, world.skill, if (ready) Color(0.5f, 0.9f, 1f, 1f) else Color(0.35f, 0.6f, 0.9f, 1f))
            hud.icon("bolt", sx + sz / 2 - 18f, sy + sz / 2 - 18f, 56f, if (ready) Color(1f, 0.9f, 0.3f, 1f) else Color(1f, 1f, 1f, 0.4f))
            if (ready) {
                hud.text("TAP!", sx, sy + sz / 2 + 40f, 48, Color(1f, 0.9f, 0.3f, 0.6f + 0.4f * sin(world.time * 8f)))
            }
            // The hit area is 20 px wider on each side, 40 px lower and 20 px higher than the
            // button, so it also covers the charge bar; useSkill runs only when ready.
            if (hud.tapped(sx - sz / 2 - 20f, sy - sz / 2 - 40f, sz + 40f, sz + 60f) && ready) world.useSkill()
        }

        // kaydırma ipucu: ilk 3 galibiyete kadar, her seviyenin ilk 3.5 sn'si
        if (world.state == World.State.PLAY) {
            // Shown for the first 3.5 s of each run while the player has fewer than 3 recorded
            // wins.
            if (world.stateT < 3.5f && Save.stat[Stat.WINS.ordinal] < 3L) {
                // Opaque until 3.0 s, then fading to 0 at 3.5 s.
                val a = min(1f, (3.5f - world.stateT) * 2f)
                hud.panel(W / 2f - 430f, H * 0.2f - 20f, 860f, 130f, Color(0f, 0f, 0f, 0.45f * a))
                // The arrows drift ±18 px, which is dx scaled by 0.3.
                val dx = sin(world.time * 4f) * 60f
                hud.text("<<", W / 2f - 330f + dx * 0.3f, H * 0.2f + 45f, 64, Color(1f, 1f, 1f, a))   // sol ok
                hud.text(">>", W / 2f + 330f + dx * 0.3f, H * 0.2f + 45f, 64, Color(1f, 1f, 1f, a))   // sağ ok
                hud.text("SWIPE TO MOVE", W / 2f, H * 0.2f + 45f, 64, Color(1f, 1f, 1f, a))
            }
        }

        // otopilot: perk ekranı gelirse rastgele seç ve akışı sürdür
        if (world.perkPending) world.pickPerk(random(2))
        // The result screen opens 1.6 s after a win or 1.2 s after a loss.
        val over = world.state == World.State.WIN && world.stateT > 1.6f
            || world.state == World.State.LOSE && world.stateT > 1.2f
        // sonuç ekranı ilk kez açılırken değerlendirme isteğini önceden hazırla
        if (over && !resultSeen) { resultSeen = true; platform.reviewPreload() }
        if (over) {
            // While screens.result returns false, the result screen stays up and the frame ends
            // here; auto mode pushes through after 5 s.
            if (!screens.result(world)) { if (!(Debug.on("auto") && world.stateT > 5f)) { b.end(); return } }
            // değerlendirme istenmediyse tur sonu reklamı
            if (!platform.reviewMaybeAsk()) platform.afterRunAd()
            if (Debug.on("auto")) {
                // denge günlüğü
                Gdx.app.log("BAL", "level=" + world.level.n + " win=" + (world.state == World.State.WIN)
                    + " squad=" + world.squadCount + " kills=" + world.kills
                    + " t=" + "%.1f".format(world.time) + " coins=" + world.runCoins + " bank=" + Save.coins
                    + " gun=" + Weapon.entries[Save.equipped] + Save.wLevel[Save.equipped] + " up=" + Save.up.joinToString("/"))
                if (Debug.on("autobuy")) autoBuy()
            }
            // Restarts at Save.level and puts the player back in the lobby.
            startLevel()
        }
        b.end()
    }

    // Buys repeatedly until the cheapest available option is more than the coins held, then saves.
    private fun autoBuy() {   // otopilot: parası yettikçe en ucuz alımı yapar
        while (true) {
            val opts = ArrayList<Pair<Int, () -> Unit>>()
            // Only the first unowned gun is ever considered.
            val gi = Save.owned.indexOfFirst { !it }
            if (gi >= 0 && Save.level >= Meta.W_UNLOCK_LEVEL[gi] && Save.coins >= Meta.W_PRICE[gi])
                // A gun purchase is listed under key 0 so it sorts first; since it is listed only
                // when unlocked and affordable, it is bought before any upgrade.
                opts.add(0 to { Save.coins -= Meta.W_PRICE[gi]; Save.owned[gi] = true; Save.equipped = gi })
            val w = Weapon.entries[Save.equipped]
            if (Save.wLevel[w.ordinal] < Meta.W_MAX) opts.add(Meta.wUpgradeCost(w, Save.wLevel[w.ordinal]) to
                { Save.coins -= Meta.wUpgradeCost(w, Save.wLevel[w.ordinal]); Save.wLevel[w.ordinal]++ })
            for (i in Meta.UPGRADES.indices) if (Save.up[i] < Meta.UPGRADES[i].max)
                opts.add(Meta.upCost(i) to { Save.coins -= Meta.upCost(i); Save.up[i]++ })
            val (cost, act) = opts.minByOrNull { it.first } ?: break
            // Since the gun was listed with key 0, its real price is put back for the
            // affordability check.
            val effective = if (cost == 0 && gi >= 0) Meta.W_PRICE[gi] else cost
            if (Save.coins < effective) break
            act()
        }
        Save.flush()
    }

    private fun botDrag(dt: Float): Float {   // otopilot: en iyi kapıya, yoksa varile doğru sürükle
        // yakında kalabalık varsa skill kullan
        if (world.skillReady && world.zombies.count { it.alive && it.z - world.cz < 20f } > 6) world.useSkill()
        // z of the nearest row of unused gates up to 22 units ahead.
        val near = world.gates.filter { !it.used && it.z > world.cz && it.z - world.cz < 22f }.minOfOrNull { it.z }
        // Of the gates in that row (z within 0.1), the one with the highest value.
        val gate = near?.let { z -> world.gates.filter { !it.used && abs(it.z - z) < 0.1f }.maxByOrNull { it.value } }
        // Without a gate, the target is a barrel 4 to 26 units ahead. Gun barrels score 5 lower,
        // so a gun barrel 3 units off at z 50 (0 + 3 + 0.5 = 3.5) beats another barrel 1 unit off
        // (5 + 1 + 0.5 = 6.5). With no barrel either, the target is x = 0.
        val target = when {
            gate != null -> gate.x
            else -> world.barrels.filter { it.alive && it.z > world.cz + 4f && it.z - world.cz < 26f }
                .minByOrNull { (if (it.reward is Reward.Gun) 0f else 5f) + abs(it.x - world.cx) + it.z * 0.01f }?.x ?: 0f
        }
        // Proportional steering: a target at 2 with cx at 0 and dt of 1/60 gives a drag of 0.1.
        return (target - world.cx) * minOf(1f, 3f * dt)
    }

    // Handles only pointer 0 and returns false for the others. Drags build up in dragPx, and a
    // release counts as a tap only if the finger never strayed.
    private inner class TouchInput : InputAdapter() {
        override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            if (pointer != 0) return false
            lastX = screenX; downX = screenX; downY = screenY; moved = false
            return true
        }
        override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
            if (pointer != 0) return false
            dragPx += screenX - lastX; lastX = screenX
            // A Manhattan distance above 20 px from the touch-down point marks the gesture as a
            // drag until the next touch-down.
            if (abs(screenX - downX) + abs(screenY - downY) > 20) moved = true
            return true
        }
        override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            if (pointer != 0) return false
            if (!moved) hud.tap(screenX, screenY)
            return true
        }
    }

    // A scratch colour reused by gate and floater labels to set alpha without allocating.
    private val c = Color()
    override fun dispose() {
        // Guards cover disposal while still loading; res, hud and the textures exist from create
        // onward or are null-checked.
        if (::sm.isInitialized) sm.dispose(); res.dispose(); if (::fx.isInitialized) fx.dispose(); hud.dispose()
        video?.dispose(); lobbyBg?.dispose(); loadTex?.dispose()
        diffuseEnv?.dispose(); specularEnv?.dispose(); if (diffuseEnv != null) brdf.dispose()   // brdf is loaded with the first IBL
    }
}
