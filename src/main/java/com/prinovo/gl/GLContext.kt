/*
 * Manages one EGL display, context and surface for a render target, plus the GL objects drawn
 * through them. Assigning currentTarget tears down any previous EGL state. It then builds the new
 * state in a fixed order: surface and config, then context, then extension and size queries, then
 * one shared framebuffer object. Off-screen drawing pushes GpuResources onto a render stack; each
 * one is attached in turn to that framebuffer, and the projection matrix follows the size of the
 * top entry. Textures come from weak-keyed bitmap and SurfaceTexture caches, a byte-limited
 * recyclable pool swept after each swap, and a keyed render cache with locking. terminate destroys
 * the EGL objects, resets the per-draw fields and clears every cache, and cache clears notify the
 * registered listeners.
 */
package com.prinovo.gl

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Build
import android.util.Log
import com.prinovo.app.motion.scene.Rectangle
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.Vector2D
import com.prinovo.app.motion.scene.visualeffect.VisualEffect
import com.prinovo.nanovg.NanoVgContext
import app.gl.render.AlphaProgram
import app.gl.render.BitmapTexture
import app.gl.render.BlendProgram
import app.gl.render.BlurProgram
import app.gl.render.ChromaKeyProgram
import app.gl.render.ColorProgram
import app.gl.render.ComposeProgram
import app.gl.render.GlErrorChecks
import app.gl.render.GlFrame
import app.gl.render.GlResourceTracker
import app.gl.render.GlTextures
import app.gl.render.GpuResource
import app.gl.render.LutProgram
import app.gl.render.MaskProgram
import app.gl.render.NoiseProgram
import app.gl.render.NullRenderTarget
import app.gl.render.OutlineProgram
import app.gl.render.PbufferTarget
import app.gl.render.PlainTexture
import app.gl.render.RadialGradientProgram
import app.gl.render.RecyclableTexture
import app.gl.render.RenderTarget
import app.gl.render.ScaleProgram
import app.gl.render.ShaderProgram
import app.gl.render.ShadowProgram
import app.gl.render.SolidColorProgram
import app.gl.render.SurfaceTarget
import app.gl.render.SweepGradientProgram
import app.gl.render.TextureProgram
import app.gl.render.TextureSpec
import app.gl.render.TexturedRadialGradientProgram
import app.gl.render.TexturedSweepGradientProgram
import app.gl.render.TintProgram
import app.gl.render.TransformProgram
import app.gl.render.VisualEffectPass
import app.net.QueueUtils
import app.net.logDebug
import app.net.logToCrashlytics
import app.net.logWarningLazy
import java.util.WeakHashMap
import kotlin.reflect.KClass

/**
 * contextTag labels the context in GlResourceTracker, and shaderSourceLoader is passed to every
 * shader program and effect pass built here.
 */
class GLContext(
    private val contextTag: String,
    val shaderSourceLoader: ShaderSourceLoader,
    private val preferWideConfig: Boolean = false
) {


    /**
     * Each listener runs at the end of clearCaches, which happens after every context creation and
     * every terminate. The set keeps a given lambda instance only once.
     */
    private val listeners = mutableSetOf<()->Unit>()
    /**
     * Becomes true only as the last step of setupTarget and false again in terminate. setupTarget
     * refuses to run while it is true.
     */
    var isInitialized : Boolean = false
        private set

    /**
     * These per-draw fields are only stored here for other code to read. terminate puts them back
     * to -1, Rectangle.EMPTY or null.
     */
    var presentationTime : Long =-1L
    var layerNum = -1
    var targetIndex = -1
    var clipRect = Rectangle.EMPTY

    var sceneElement : SceneElement? = null

    var zOrder = -1

    /**
     * Keyed by "effectId/passNum" (see getVisualEffectPass). It is emptied by clearCaches, so
     * passes are rebuilt for each new context.
     */
    private val effectCache = mutableMapOf<String, VisualEffectPass>()

    /// keep a cache of shaders for  general shader objects
    private val mProgramCache : MutableMap<KClass<out ShaderProgram>, ShaderProgram>
    init {
        mProgramCache = mutableMapOf<KClass<out ShaderProgram>, ShaderProgram>()
    }

    /**
     * Builds each program class at most once per context and afterwards returns the cached
     * instance. For example, the first call with BlurProgram::class constructs it and later calls
     * get the same object. terminate clears the cache, so programs are rebuilt after a new context
     * exists. A class missing from the when list throws UnsupportedOperationException and nothing
     * is cached.
     */
    fun <T: ShaderProgram> getShader(kls: KClass<T>) : T {
        if (kls in mProgramCache) {
            @Suppress("UNCHECKED_CAST")
            return mProgramCache[kls]!! as T
        }
        val prog = when(kls) {
            TextureProgram::class -> TextureProgram(shaderSourceLoader)
            AlphaProgram::class -> AlphaProgram(shaderSourceLoader)
            BlurProgram::class -> BlurProgram(shaderSourceLoader)
            TexturedRadialGradientProgram::class -> TexturedRadialGradientProgram(shaderSourceLoader)
            TexturedSweepGradientProgram::class -> TexturedSweepGradientProgram(shaderSourceLoader)
            ShadowProgram::class -> ShadowProgram(shaderSourceLoader)
            ScaleProgram::class -> ScaleProgram(shaderSourceLoader)
            SolidColorProgram::class -> SolidColorProgram(shaderSourceLoader)
            TintProgram::class -> TintProgram(shaderSourceLoader)
            MaskProgram::class -> MaskProgram(shaderSourceLoader)
            ChromaKeyProgram::class -> ChromaKeyProgram(shaderSourceLoader)
            LutProgram::class -> LutProgram(shaderSourceLoader)
            ColorProgram::class -> ColorProgram(shaderSourceLoader)
            RadialGradientProgram::class -> RadialGradientProgram(shaderSourceLoader)
            SweepGradientProgram::class -> SweepGradientProgram(shaderSourceLoader)
            TransformProgram::class -> TransformProgram(shaderSourceLoader)
            OutlineProgram::class -> OutlineProgram(shaderSourceLoader)
            BlendProgram::class -> BlendProgram(shaderSourceLoader)
            NoiseProgram::class -> NoiseProgram(shaderSourceLoader)
            ComposeProgram::class -> ComposeProgram(shaderSourceLoader)
            else -> throw UnsupportedOperationException()
        }
        @Suppress("kotlin:S6531")
        mProgramCache[kls] = prog
        @Suppress("UNCHECKED_CAST")
        return prog as T
    }

    /**
     * These shortcuts all go through getShader, so the first access per context constructs the
     * program.
     */
    val primaryShader : TextureProgram get() { return getShader(TextureProgram::class) }
    val secondaryShader : AlphaProgram get() { return getShader(AlphaProgram::class) }
    val transformShader : TransformProgram get() { return getShader(TransformProgram::class) }
    val outlineShader : OutlineProgram get() { return getShader(OutlineProgram::class) }

    /**
     * The maximum size allowed for a texture dimension
     */
    var maxTextureSize: Int = 0
        /**
         * Written in setupTarget from GL_MAX_TEXTURE_SIZE, raised to at least 1024.
         */
        private set

    /** Recycled textures available for reuse, keyed by their spec. */
    private val recyclableByKey : MutableMap<TextureSpec, MutableList<RecyclableTexture>> = mutableMapOf()
    /**
     * Pooled textures in the order they were recycled, oldest first. Evictions in
     * maintainRecyclableTextures take from the front.
     */
    private val recyclableMru = ArrayList<RecyclableTexture>()
    /**
     * Copy of recyclableMru taken by resetUsedRecyclables. Any texture still in both lists at the
     * next sweep has not been reused since the copy was taken, so it is destroyed.
     */
    private val recyclableUsed = ArrayList<RecyclableTexture>()
    /** The maximum total memory (bytes) that may be kept from releasing */
    private val recyclableLimit = 1024 * 1024 * 64
    /** The maximum total memory (bytes) that may be kept in render cache temporal */
    private val renderCacheLimit = 1024 * 1024 * 256

    /**
     * Sum of byteSize over pooled textures. It grows in the recycle callback and shrinks on reuse,
     * eviction and sweep.
     */
    private var recyclableBytes = 0
    /**
     * Counts sweepRecyclables calls since the last actual sweep.
     */
    private var frameCounter = 0

    /**
     * Scissor rectangle the viewport is fitted to; empty when unused.
     */
    private val scissorRect = RectF()
    /** Toggled to true if the device supports GL_OES_packed_depth_stencil */
    private var hasPackedDepthStencil = false

    /**
     * Chosen in initEGLSurface and then used by initEGLContext, which is why the surface must be
     * set up before the context.
     */
    private var eglConfig: EGLConfig? = null

    /** The visible width of the surface we're rendering to. */
    private var surfaceWidth = 0
    /** The visible height of the surface we're rendering to. */
    private var surfaceHeight = 0

    /**
     * Created in setupTarget and released in terminate. While it is null, nanoVgContext throws.
     */
    private var nanoVg : NanoVgContext? = null


    var scaleFactor = 0f
    var dpiScale = 0f
    var opacity = 0f
    /**
     * When non-empty, updateViewport uses it in place of the full target size.
     */
    private var viewportRect = Rectangle.EMPTY

    /**
     * Both are cleared by terminate so no reference outlives its context.
     */
    var boundTexture: GpuResource? = null
    var activeTexture: GpuResource? = null
    /**
     * The single framebuffer object made in initFramebuffers. checkFramebuffer re-attaches
     * whichever texture is on top of renderStack, so only one texture is attached at a time.
     */
    private var framebufferId = 0

    /// egl surface and context
    private var eglDisplay : EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * Nullable only so terminate can null-check it; it is otherwise EGL_NO_CONTEXT or a created
     * context.
     */
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT

    /**
     * Size of the top render texture, or of the surface when the stack is empty. For example,
     * pushing a 512x256 texture onto a 1080x1920 surface makes these 512 and 256 until it is
     * popped.
     */
    val viewportWidth get() = renderStack.lastOrNull()?.width ?: surfaceWidth
    val viewportHeight get() = renderStack.lastOrNull()?.height ?: surfaceHeight
    var viewportOffset = Vector2D(0f, 0f)

    /**
     * Stack of targets to draw to (which are framebuffers).
     * When the stack is empty, it is drawing directly to the surface.
     */
    private val renderStack = mutableListOf<GpuResource>()

    /**
     * Maps pixel coordinates to clip space with Y flipped. With width 1080, x=0 maps to -1 and
     * x=1080 to +1; y=0 maps to +1 and y=height to -1.
     */
    val projectionMatrix = Matrix()

    /// this cache holds actual BitmapTexture instances for a given Bitmap instance
    /// with weak keys so the entries go away once the bitmap is GC'd
    private val clampCache = WeakHashMap<Bitmap, BitmapTexture>()
    private val repeatCache = WeakHashMap<Bitmap, BitmapTexture>()
    /**
     * A bitmap can hold one texture in each of the three wrap caches at once.
     */
    private val mirrorRepeatCache = WeakHashMap<Bitmap, BitmapTexture>()
    /** All bitmap textures handed out; the ones no longer held by a cache
     * are released on a later call to [createBitmapTexture]
     */
    private val bitmapTextures = mutableListOf<BitmapTexture>()

    /**
     * Render-cache textures in least-recently-used order, oldest first. These are strong
     * references, so a texture whose weak key has been collected stays listed until
     * maintainRenderCache releases it.
     */
    private val renderCacheOrder = ArrayList<GpuResource>()
    /**
     * Weak keys let an entry vanish once its key object is collected.
     */
    private val renderCache = WeakHashMap<Any, GpuResource>()
    /**
     * Textures handed out and not yet unlocked. While any entry is locked, size-based eviction in
     * maintainRenderCache does not run at all.
     */
    private val renderCacheLocked = mutableSetOf<GpuResource>()

    private var extensions : Set<String> = setOf()

    /// this cache holds ready-to-use surface textures for the context so
    /// client code can just say texForSurfaceTexture and not worry where it came from
    private val surfaceTextureCache = WeakHashMap<SurfaceTexture, GlFrame>()
    /**
     * Strong list of every frame handed out. Frames whose key SurfaceTexture left the weak cache
     * are released on the next acquire or release call.
     */
    private val surfaceTextureList = mutableListOf<GlFrame>()

    /** this is the window the caller wants us to render to when we get a real one */
    private var surfaceTarget : RenderTarget = NullRenderTarget
    /**
     * Assigning a different target terminates the current EGL state, then builds it for the new
     * target. Assigning NullRenderTarget only tears down, and assigning the same target does
     * nothing. terminate and the context-loss path in swapBuffers do not change this field.
     */
    var currentTarget: RenderTarget = NullRenderTarget
        set(value) {
            if (field != value) {
                releaseTarget(field)
                field = value
                setupTarget(value)
            }
        }

    /**
     * Thrown by initEGLSurface when neither attribute set matches any config.
     */
    class EGLException(message: String? = null) : Exception(message)

    /**
     * Returns one texture per bitmap and wrap mode, replacing it only when it is no longer live.
     * texUnit is applied only when a new texture is made; an existing one is returned as is.
     */
    fun createBitmapTexture(bitmap: Bitmap, wrap : WrapMode = WrapMode.clamp, texUnit: Int = GLES20.GL_TEXTURE0): BitmapTexture {
        val cache = when(wrap) {
            WrapMode.clamp -> clampCache
            WrapMode.repeat -> repeatCache
            WrapMode.mirrorRepeat -> mirrorRepeatCache
        }
        /**
         * When the list holds more than all wrap mode caches together, textures not among any
         * cache's values are released and dropped from the list.
         */
        if (bitmapTextures.size > clampCache.size + repeatCache.size + mirrorRepeatCache.size) {
            // The list outgrows the caches once a weak key is collected or an entry is replaced.
            // For example, 5 listed textures against 4 cache entries means at least one orphan,
            // which is released here.
            val toRemove = bitmapTextures.filter {
                it !in clampCache.values && it !in repeatCache.values && it !in mirrorRepeatCache.values
            }
            for (x in toRemove) {
                x.release()
            }
            bitmapTextures.removeAll(toRemove)
        }
        val existingTexture = cache[bitmap]

        /**
         * A replaced dead texture stays in bitmapTextures until a later call purges it.
         */
        if (existingTexture == null || !existingTexture.isLive) {
            val tex = BitmapTexture(bitmap, wrap, texUnit)
            cache[bitmap] = tex
            bitmapTextures += tex
            return tex
        }
        else { return existingTexture }
    }

    /**
     * Flattens the map into the key, value, ..., EGL_NONE form EGL expects. For example,
     * {EGL_CONTEXT_CLIENT_VERSION to 2} becomes [EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE]; mapOf
     * keeps insertion order.
     */
    private fun toEglAttribList(attribs: Map<Int, Int>) : IntArray {
        val mapList = mutableListOf<Int>()
        attribs.forEach { (k, v) -> mapList.addAll(arrayOf(k, v).toList()) }
        // terminate the list for the call
        return (mapList + EGL14.EGL_NONE).toIntArray()
    }

    /**
     * Called after every push and pop so the matrix matches the new top-of-stack size.
     */
    private fun resetProjMatrix() {
        projectionMatrix.reset()

        projectionMatrix.postScale(2.0f / viewportWidth, -2.0f / viewportHeight)
        projectionMatrix.postTranslate(-1.0f, 1.0f)
    }

    /**
     * Initializes the EGL context.
     */
    private fun initEGLContext() {
        // ES 3 attributes, currently unused
        @Suppress("UNUSED_VARIABLE")
        val contextAttribsV3 = mapOf(EGL14.EGL_CONTEXT_CLIENT_VERSION to 3)
        // Requests an OpenGL ES 2 context.
        val contextAttribs = mapOf(EGL14.EGL_CONTEXT_CLIENT_VERSION to 2)

        Log.d("GLContext", "initEGLContext: display=$eglDisplay config=$eglConfig")
        eglContext = EGL14.EGL_NO_CONTEXT
        // Created with no share context, so GL objects from any other context are not visible in
        // this one.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, toEglAttribList(contextAttribs), 0)

        // check throws IllegalStateException if creation failed, before the context is tracked or
        // caches are cleared.
        check (eglContext != EGL14.EGL_NO_CONTEXT)

        GlResourceTracker.trackContext(contextTag, eglContext!!)

        // clear out old texture/render buffers that may have been destroyed
        clearCaches()
    }

    /**
     * Sets up the EGL display, picks a config and creates the surface for [surfaceTarget].
     */
    private fun initEGLSurface() {
        // The display is fetched and initialized only once; terminate resets it to EGL_NO_DISPLAY
        // so the next setup repeats this. The version array receives major and minor at indexes 0
        // and 1.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        }

        // Pbuffer targets need a pbuffer-capable config and all other targets a window-capable
        // one.
        val surfaceType = if (surfaceTarget is PbufferTarget) EGL14.EGL_PBUFFER_BIT else EGL14.EGL_WINDOW_BIT
        // preferred config first, then a fallback with a smaller depth buffer
        val combos = listOf(
            mapOf(
                EGL14.EGL_RENDERABLE_TYPE to EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE to surfaceType,
                EGL14.EGL_BLUE_SIZE to 8,
                EGL14.EGL_GREEN_SIZE to 8,
                EGL14.EGL_RED_SIZE to 8,
                EGL14.EGL_DEPTH_SIZE to 24,
                EGL14.EGL_STENCIL_SIZE to 8,
            ),
            mapOf(
                EGL14.EGL_RENDERABLE_TYPE to EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE to surfaceType,
                EGL14.EGL_BLUE_SIZE to 8,
                EGL14.EGL_GREEN_SIZE to 8,
                EGL14.EGL_RED_SIZE to 8,
                EGL14.EGL_DEPTH_SIZE to 16,
                EGL14.EGL_STENCIL_SIZE to 8,
            )
        )

        // Only one matching config is requested per attempt.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        val basePickedConfig = if (preferWideConfig && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mapOf(EGLExt.EGL_RECORDABLE_ANDROID to 1)
        } else {
            mapOf(EGLExt.EGL_RECORDABLE_ANDROID to 1)
        }
        // The loop tries each attribute set in order and stops at the first that matches. A device
        // with no 24-bit depth config falls through to the 16-bit set; if neither matches,
        // numConfigs stays 0.
        for (config in combos) {
            EGL14.eglChooseConfig(eglDisplay, toEglAttribList(config.plus(basePickedConfig)), 0, configs, 0, 1, numConfigs, 0)
            if (numConfigs[0] < 1) {
                continue
            }
            @Suppress("UNUSED_VARIABLE")
            val blueSize = config[EGL14.EGL_BLUE_SIZE]!!
            @Suppress("UNUSED_VARIABLE")
            val depthSize = config[EGL14.EGL_DEPTH_SIZE]!!
            break
        }

        if (numConfigs[0] < 1) {
            throw EGLException()
        }
        eglConfig = configs[0]

        Log.d("GLContext","chose config:$eglConfig")
        // The surface is built from the target's native surface or from the pbuffer size.
        when (val target = surfaceTarget) {
            is SurfaceTarget -> {
                logToCrashlytics("windowTarget.surface=${target.surface} isValid=${target.surface?.isValid}")
                eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, target.surface, intArrayOf(EGL14.EGL_NONE), 0)
            }
            is PbufferTarget -> {
                val res = mapOf(
                    EGL14.EGL_WIDTH to target.width,
                    EGL14.EGL_HEIGHT to target.height
                )
                eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, toEglAttribList(res), 0)
            }
            // Reached only if surfaceTarget is NullRenderTarget, since setupTarget returns early
            // for it.
            NullRenderTarget -> {
                throw IllegalStateException()
            }
        }
        Log.d("GLContext","made surface:$eglSurface")

        val w = IntArray(1)
        val h = IntArray(1)

        // Reads the size back from the created surface; for a window surface it comes from the
        // native window, not from any value passed in.
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_WIDTH, w, 0)
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_HEIGHT, h, 0)
        surfaceWidth = w[0]
        surfaceHeight = h[0]

        // Same mapping as resetProjMatrix. With the stack empty, the viewport size here is the
        // freshly queried surface size.
        projectionMatrix.reset()

        // Invert Y axis
        projectionMatrix.postScale(2.0f / viewportWidth, -2.0f / viewportHeight)
        projectionMatrix.postTranslate(-1.0f, 1.0f)
    }

    /**
     * Set up render buffers required for off-screen rendering to GL textures.
     */
    @Suppress("MagicNumber")
    private fun initFramebuffers() {
        // Creates the one framebuffer object that checkFramebuffer attaches render textures to.
        val framebuffer = IntArray(1)
        GLES20.glGenFramebuffers(1, framebuffer, 0)
        GlErrorChecks.checkGlError()
        framebufferId = framebuffer[0]

        val renderbuffer = IntArray(1)
        GLES20.glGenRenderbuffers(1, renderbuffer, 0)
        GlErrorChecks.checkGlError()
        val rbuf = renderbuffer[0]
    }

    /**
     * Called once the EGL surface and context have been set up.
     */
    private fun onInitComplete() {

    }

    /**
     * Drops all cached textures and effect passes and notifies the listeners.
     */
    private fun clearCaches() {
        // Drops references only and makes no GL delete calls. It runs after a new context is
        // created and at the end of terminate. Listeners are invoked last, so they see empty
        // caches.
        bitmapTextures.clear()
        clampCache.clear()
        repeatCache.clear()
        mirrorRepeatCache.clear()
        surfaceTextureCache.clear()
        surfaceTextureList.clear()
        recyclableByKey.clear()
        effectCache.clear()
        for(l in listeners) l.invoke()
    }

    /**
     * Caches one pass per effect id and pass number. For example, effect id 7 and pass 2 share the
     * key "7/2", and repeated calls return the same pass until clearCaches.
     */
    fun getVisualEffectPass(effect: VisualEffect, passNum: Int) : VisualEffectPass {
        val key = "${effect.id}/${passNum}"
        val v = effectCache[key] ?: VisualEffectPass(shaderSourceLoader, effect, passNum).also { effectCache[key] = it }
        return v
    }

    /**
     * Swap frame buffers to complete drawing.
     */
    fun swapBuffers(): Int {
        // Returns EGL_SUCCESS or an EGL error code. On EGL_CONTEXT_LOST the context is rebuilt and
        // the error is still returned. For other errors except EGL_BAD_SURFACE, the error is
        // returned as is. On EGL_BAD_SURFACE the surface is recreated and EGL_SUCCESS is returned,
        // unless the window surface is reported invalid.
        val didSwap = EGL14.eglSwapBuffers(eglDisplay, eglSurface)

        Log.d("GLContext","swap: display=$eglDisplay config=$eglConfig success=$didSwap")

        if (!didSwap) {
            val err = EGL14.eglGetError()
            if (err != EGL14.EGL_BAD_SURFACE) {
                if (err == EGL14.EGL_CONTEXT_LOST) {
                    // re-create the context
                    val target = surfaceTarget
                    terminate()
                    setupTarget(target)
                }
                return err
            }

            val windowTarget = surfaceTarget as? SurfaceTarget
            if (windowTarget?.surface?.isValid == false) {
                // the surface is invalid, we can't do anything further
                return err
            }

            // Recreation reuses the chosen display and config and re-reads the surface size.
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface)
            }
            initEGLSurface()
            return EGL14.EGL_SUCCESS
        }

        // take stock of anything that may have been destroyed now
        sweepRecyclables()
        // now let go of all the texture use now that they are done
        resetUsedRecyclables()

        return EGL14.EGL_SUCCESS
    }

    /**
     * Kill off the EGL context.
     */
    fun terminate() {
        // Makes the context current first so the frame releases act on it. If that fails, the
        // frames are not released but are still dropped from the lists by clearCaches. Pooled and
        // render-cache textures are dropped from bookkeeping without per-texture release calls;
        // the context is unbound and destroyed before the surface and display.
        logDebug { "GLContext:Terminate" }
        val makeCurrentStatus = makeCurrent()
        if (makeCurrentStatus == EGL14.EGL_SUCCESS ) {
            logDebug { "GLContext:Terminate -> make current, releasing ${surfaceTextureList.size} surface textures" }
            // release the gl surface textures
            for (texture in surfaceTextureList) {
                texture.release()
            }
        }
        else {
            logWarningLazy { "Unable to release surface textures!" }
        }
        nanoVg?.release()
        nanoVg = null
        // Programs belong to this context, so getShader builds new ones afterwards.
        mProgramCache.clear()
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(
                eglDisplay, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
            )
            eglContext?.also {
                GlResourceTracker.untrackContext(it)
                EGL14.eglDestroyContext(eglDisplay, it)
            }
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface)
            }
            EGL14.eglTerminate(eglDisplay)
        }
        recyclableByKey.clear()
        recyclableMru.clear()
        recyclableUsed.clear()
        renderCache.clear()
        renderCacheOrder.clear()
        renderCacheLocked.clear()


        recyclableBytes = 0
        frameCounter = 0

        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
        surfaceTarget = NullRenderTarget
        isInitialized = false
        boundTexture = null
        activeTexture = null
        presentationTime =-1L
        layerNum = -1
        targetIndex = -1
        clipRect = Rectangle.EMPTY
        sceneElement = null
        clearCaches()
    }

    /**
     * Make eglContext and eglSurface active. It's a safe operation
     * to call this more than once.
     */
    fun makeCurrent(): Int {
        // Before any display exists it returns EGL_NOT_INITIALIZED without calling EGL. Otherwise
        // it binds the one surface for both drawing and reading and returns EGL_SUCCESS or the EGL
        // error.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            // no display set up yet
            return EGL14.EGL_NOT_INITIALIZED
        }
        if (EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            return EGL14.EGL_SUCCESS
        }
        return EGL14.eglGetError()
    }

    /**
     * Compares against the context current on the calling thread, so it is false on other threads
     * even after setup.
     */
    val isCurrent: Boolean
        get() = isInitialized && EGL14.eglGetCurrentContext() == eglContext && eglContext != EGL14.EGL_NO_CONTEXT

    /**
     * Throws IllegalStateException before setupTarget completes and after terminate.
     */
    val nanoVgContext: NanoVgContext
        get() = nanoVg ?: throw IllegalStateException()

    @Suppress("kotlin:S1144")
    private fun checkFramebuffer(textureId: Int, stencilBuffer: Int = 0, depthBuffer: Int = 0, msg: String = "") {
        GLES20.glIsTexture(textureId)
        if (stencilBuffer != 0)
        GLES20.glIsRenderbuffer(stencilBuffer)
        GlErrorChecks.checkGlError()

        // Set render buffers to FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GlErrorChecks.checkGlError()

        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0
        )
        GlErrorChecks.checkGlError()

        GLES20.glFramebufferRenderbuffer(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, stencilBuffer
        )
        GlErrorChecks.checkGlError()

        GLES20.glFramebufferRenderbuffer(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer
        )
        GlErrorChecks.checkGlError()

        val fbStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (fbStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            var statusStr = "UNKNOWN"
            when (fbStatus) {
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> {
                    statusStr = "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT"
                }
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> {
                    statusStr = "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT"
                }
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> {
                    statusStr = "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS"
                }
                GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> {
                    statusStr = "GL_FRAMEBUFFER_UNSUPPORTED"
                }
            }
            GlResourceTracker.logFramebufferState(false)
            throw OpenGLException(
                "Framebuffer Incomplete: $fbStatus ($statusStr) tex=$textureId[isTex=${GLES20.glIsTexture(
                    textureId
                )}] depth=$depthBuffer[isTex="+GLES20.glIsTexture(
                    depthBuffer
                )+"] stencil=$stencilBuffer[isTex=${GLES20.glIsTexture(
                    stencilBuffer
                )}] $msg"
            )
        }
    }

    /**
     * Does not call glScissor. It stores the rectangle and enlarges the viewport so that this
     * region of the scene fills the whole target.
     */
    fun setScissor(rect: Rectangle) {
        scissorRect.set(rect.left, rect.top, rect.right, rect.bottom)
        updateViewport()
    }

    fun clearScissor() {
        scissorRect.setEmpty()
        updateViewport()
    }

    /**
     * Without a scissor, the viewport is viewportRect if set, else the full target. With a
     * scissor, the viewport is scaled by target size over rectangle size and shifted. Example:
     * width 1000, left 250, rect width 500 gives a viewport width of 2000 and offsetX -500, so
     * scene x=250 lands at 0 and x=750 at 1000.
     */
    fun updateViewport() {
        if (scissorRect.isEmpty) {
            if (viewportRect.isNotEmpty) {
                GLES20.glViewport(
                    viewportRect.left.toInt(),
                    viewportRect.top.toInt(),
                    viewportRect.width.toInt(),
                    viewportRect.height.toInt()
                )
                GlErrorChecks.checkGlError()
            } else {
                GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
                GlErrorChecks.checkGlError()
            }
        }
        else
        {
            val vpWidth = viewportWidth * viewportWidth / scissorRect.width()
            val vpHeight = viewportHeight * viewportHeight / scissorRect.height()
            /**
             * Set the Drawable Viewport ( the area on the drawable that will be rendered onto)
             * to match the scissor target
             */
            val offsetX = (-scissorRect.left * viewportWidth / scissorRect.width()).toInt()
            // The rectangle is top-down but GL viewports count up from the bottom, hence the use
            // of bottom. Example: height 1000, top 0, bottom 500 gives offsetY -1000 and a height
            // of 2000, so scene y=0 lands at the top edge and y=500 at the bottom edge.
            val offsetY = (-(viewportHeight - scissorRect.bottom) * viewportHeight / scissorRect.height()).toInt()

            GLES20.glViewport(offsetX, offsetY, vpWidth.toInt(), vpHeight.toInt())
            GlErrorChecks.checkGlError()
        }
    }

    /**
     * Snapshots the currently recycled textures; the ones still unused at the next
     * sweep get destroyed.
     */
    fun resetUsedRecyclables() {
        recyclableUsed.clear()
        recyclableUsed.addAll(recyclableMru)
    }

    /**
     * Evicts the oldest pooled textures until the pool fits in 64 MiB or is empty. Example: 70 MiB
     * pooled with an oldest entry of 8 MiB leaves 62 MiB after one eviction.
     */
    private fun maintainRecyclableTextures() {
        logDebug { "doRecyclableTextureCacheMaintenance IN recyclableTexturesSize=$recyclableBytes (too-big=${recyclableBytes > recyclableLimit}) recyclableTexturesMRU.size=${recyclableMru.size}" }
        while(recyclableBytes > recyclableLimit && recyclableMru.isNotEmpty()) {
            val removed = QueueUtils.removeFirstItem(recyclableMru)
            recyclableByKey[removed.textureSpec]?.remove(removed)
            recyclableBytes -= removed.byteSize
            removed.logDebug { "doRecyclableTextureCacheMaintenance REMOVE TEXTURE (size=${removed.byteSize})" }
            removed.unRecycle()
            removed.destroy()
        }
        logDebug { "doRecyclableTextureCacheMaintenance OUT recyclableTexturesSize=$recyclableBytes (too-big=${recyclableBytes > recyclableLimit}) recyclableTexturesMRU.size=${recyclableMru.size}" }


    }

    /**
     * First releases unlocked textures whose key is gone from the weak map. Then, only while
     * nothing is locked, evicts least-recently-used entries above 256 MiB. Example: 300 MiB total
     * with a 64 MiB oldest entry drops to 236 MiB and stops.
     */
    private fun maintainRenderCache() {
        val removeKeys = renderCacheOrder.filterNot {  it in renderCache.values || it in renderCacheLocked }
        for(re in removeKeys) {
            logDebug { "doRenderCacheMaintenance : remove ${re.textureId} because key was lost" }
            renderCacheOrder.remove(re)
            re.release()
        }
        var totalSize = renderCacheOrder.sumOf { it.byteSize }
        val needCleanup = totalSize > renderCacheLimit
        logDebug { """doRenderCacheMaintenance : totalSize=$totalSize needCleanup=$needCleanup renderCacheLocked.size=${renderCacheLocked.size}""" }
        while (totalSize > renderCacheLimit && renderCacheOrder.isNotEmpty() && renderCacheLocked.isEmpty()) {
            val toRemove = QueueUtils.removeFirstItem(renderCacheOrder)
            val keysToRemove = renderCache.entries.filter { it.value == toRemove }.map { k -> k.key }
            for (k in keysToRemove) {
                renderCache.remove(k)
            }
            totalSize -= toRemove.byteSize
            logDebug { "doRenderCacheMaintenance : remove LRU ${toRemove.textureId} (size=${toRemove.byteSize}); new totalSize=$totalSize toRemove.size=${keysToRemove.size}" }
            toRemove.release()
        }
        logDebug { "doRenderCacheMaintenance OUT" }
    }

    /**
     * Returns the cached texture for [key], or creates one with [factory] if there is none.
     * The texture stays locked until [unlockRenderCacheTexture] is called for it.
     */
    fun getRenderCacheTexture(key: Any, factory: ()->GpuResource) : GpuResource {
        // A hit locks the entry and moves it to the most-recent end. A miss runs maintenance
        // before calling factory, so the new texture can push the total over the limit until the
        // next miss. Locks are a set, so one unlock undoes any number of gets.
        val item = renderCache[key]
        return if (item != null) {
            renderCacheLocked.add(item)
            // to the mru item
            renderCacheOrder.apply { remove(item);  add(item) }
            item
        }
        else {
            maintainRenderCache()
            val newItem = factory()
            renderCacheLocked.add(newItem)
            renderCacheOrder.add(newItem)
            renderCache[key] = newItem
            newItem
        }
    }

    fun unlockRenderCacheTexture(tex: GpuResource) {
        renderCacheLocked.remove(tex)
    }

    /**
     * Returns a texture with stencil and depth buffers for [textureSpec], reusing a
     * recycled one when available.
     */
    fun getRecyclableTexture(textureSpec: TextureSpec, tag: String): GpuResource {
        // Reuses the most recently recycled texture with an equal spec. Removing it from
        // recyclableUsed keeps the next sweep from destroying a texture that is in use.
        val recycledList = recyclableByKey[textureSpec]
        if (recycledList != null) {
            val recycled = QueueUtils.removeLastItemOrNull(recycledList)
            if (recycled != null) {
                logDebug { "getRecyclableTexture($textureSpec) [FROM CACHE] recyclableTexturesSize=$recyclableBytes recyclableTexturesMRU.size=${recyclableMru.size}" }
                recyclableMru.remove(recycled)
                recyclableUsed.remove(recycled)
                recyclableBytes -= recycled.byteSize
                recycled.unRecycle()
                GlResourceTracker.tagTexture(recycled.textureId, tag)
                return recycled
            }
        }

        // With no pooled match, a new texture of the spec's size is made with the spec's filters,
        // edge clamping and no initial pixels.
        val format = textureSpec.format
        val texId = GlTextures.generateTexture("getRecyclableTexture")
        GlResourceTracker.tagTexture(texId, tag)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureSpec.magFilter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureSpec.minFilter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GlErrorChecks.checkGlError()
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            format.glFormat,
            textureSpec.width,
            textureSpec.height,
            0,
            format.glFormat,
            format.glType,
            null
        )
        GlErrorChecks.checkGlError()
        GlResourceTracker.trackTextureMemory(texId, textureSpec.width, textureSpec.height, GlTextures.byteSizeOf(textureSpec))

        val stencilBuffer: Int
        val depthBuffer: Int
        // With GL_OES_packed_depth_stencil, one depth24/stencil8 renderbuffer serves both
        // attachments. Without it, an 8-bit stencil and a 16-bit depth renderbuffer are made
        // separately.
        if (hasPackedDepthStencil) {
            // one combined depth/stencil buffer
            stencilBuffer = GlTextures.generateRenderbuffer()
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, stencilBuffer)
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH24_STENCIL8, textureSpec.width, textureSpec.height)
            depthBuffer = stencilBuffer
        } else {
            stencilBuffer = GlTextures.generateRenderbuffer()
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, stencilBuffer)
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, textureSpec.width, textureSpec.height)
            depthBuffer = GlTextures.generateRenderbuffer()
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer)
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, textureSpec.width, textureSpec.height)
        }
        logDebug { "getRecyclableTexture:MAKE($textureSpec) texName=$texId" }

        // once recycled, the texture goes back into the pool for reuse
        return RecyclableTexture(texId, stencilBuffer, depthBuffer, textureSpec) { recycled ->
            GlResourceTracker.markTextureRecycled(texId)
            recyclableByKey.getOrPut(recycled.textureSpec) { ArrayList() }.add(recycled)
            recyclableMru.add(recycled)
            recyclableBytes += recycled.byteSize
            logDebug { "getRecyclableTexture($textureSpec) [NEW TEXTURE] recyclableTexturesSize=$recyclableBytes recyclableTexturesMRU.size=${recyclableMru.size}" }
            maintainRecyclableTextures()
        }
    }

    /**
     * Pushes the texture, binds the shared framebuffer with it attached, and sizes the projection
     * to it. The GL viewport is not changed here; updateViewport applies the new size.
     */
    fun pushRenderTexture(texture: GpuResource, preserveOpacity: Boolean = false) {
        QueueUtils.appendItem(renderStack, texture)

        checkFramebuffer(
            texture.textureId,
            texture.stencilBuffer,
            texture.depthBuffer,
            "WxH=${texture.width}x${texture.height} size=${texture.byteSize}"
        )

        // update the scene as necessary
        resetProjMatrix()
    }

    /**
     * Detaches any context and surface from the calling thread.
     */
    fun clearCurrent() {
        EGL14.eglMakeCurrent(
            eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT
        )
    }

    fun sweepRecyclables() {
        // ++frameCounter is always evaluated first, so the counter advances on every call. A sweep
        // runs on the sixth call, when the pool exceeds 48 MiB (3/4 of 64 MiB), or when it holds
        // more than 25 textures.
        val doIt = ++frameCounter > 5 || recyclableBytes > recyclableLimit * 3 / 4 || recyclableMru.size > 25
        if (doIt) {
            frameCounter = 0
            var isp = 0
            var that = 0
            // Textures in the snapshot that are still pooled have sat unused since then and are
            // destroyed. Those reused in the meantime are only counted as skipped.
            recyclableUsed.forEach {
                if (recyclableMru.contains(it)) {
                    recyclableMru.remove(it)
                    recyclableByKey[it.textureSpec]?.remove(it)
                    recyclableBytes -= it.byteSize
                    that++
                    it.unRecycle()
                    it.destroy()
                }
                else {
                    isp++
                }
            }
            logDebug {
                "endCacheFrameAndSweep:size=$recyclableBytes; ${recyclableUsed.size} " +
                        "recyclable textures were unused" +
                        " ($that destroyed; $isp skipped)"
            }
        }
    }

    /**
     * After the pop, the framebuffer target falls back to the surface (framebuffer 0) when the
     * stack is empty. Otherwise the new top is re-attached, since the shared framebuffer still
     * held the popped texture.
     */
    fun endRenderToTexture() {
        QueueUtils.removeLastItem(renderStack)

        // configure based on top of stack (next to be rendered to)
        val topDeactivatedRecord = renderStack.lastOrNull()
        if (topDeactivatedRecord == null) {
            logDebug { "endRenderToTexture stack=${renderStack.size}; rendering to framebuffer" }
            // Switch back to rendering to the framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GlErrorChecks.checkGlError()
        } else {
            logDebug { "endRenderToTexture stack=${renderStack.size}; rendering to texture ${topDeactivatedRecord.textureId}" }
            checkFramebuffer(
                topDeactivatedRecord.textureId, topDeactivatedRecord.stencilBuffer, topDeactivatedRecord.depthBuffer
            )
        }

        resetProjMatrix()
    }

    /**
     * The order is fixed: surface before context (the config comes from surface setup), then
     * makeCurrent before the GL queries, which need a current context. check throws
     * IllegalStateException if a target is already set up.
     */
    private fun setupTarget(target: RenderTarget) {
        if (target == NullRenderTarget) return

        logDebug { "prepareNativeWindow:$target $isInitialized renderToTextureStack.size=${renderStack.size} renderTarget=$currentTarget" }

        check(!isInitialized)

        surfaceTarget = target

        initEGLSurface()
        initEGLContext()
        onInitComplete()

        // specify current so we can populate the vendor strings
        makeCurrent()

        // The extension string is space-separated; a null result leaves an empty set and no packed
        // depth-stencil.
        extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)?.split(" ")?.toSet() ?: setOf()
        hasPackedDepthStencil = "GL_OES_packed_depth_stencil" in extensions
        logDebug { "extensions: $extensions" }

        val maxTextureSize = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
        // A reported size below 1024, such as 0, becomes 1024.
        this.maxTextureSize = maxTextureSize[0].coerceAtLeast(1024)

        nanoVg = NanoVgContext()
        initFramebuffers()
        isInitialized = true
    }

    /**
     * Tears down only if setup has completed; before that it does nothing.
     */
    private fun releaseTarget(target : RenderTarget) {
        if (!isInitialized) return
        terminate()
        isInitialized = false
    }

    /**
     * Returns the frame texture for [surfaceTexture], creating it if needed.
     */
    fun acquireSurfaceTexture(surfaceTexture: SurfaceTexture,
                              width: Int, height: Int,
                              rotation: Int = 0 ): GlFrame {
        // Throws OpenGLException before setup. Orphaned frames are purged the same way as bitmap
        // textures. A reused frame takes the new width and height but keeps the rotation it was
        // created with. A dead cached frame is replaced by a new one.
        if (!isInitialized) throw OpenGLException("No valid context")

        logDebug {
            "texForSurfaceTexture($surfaceTexture) mapsize=${surfaceTextureCache.size} listsize=${surfaceTextureList.size}"
        }

        if (surfaceTextureList.size > surfaceTextureCache.size) {
            val t = surfaceTextureList.filter { it !in surfaceTextureCache.values }
            logDebug { "texForSurfaceTexture remove ${t.size} entries"}
            for (x in t) {
                x.release()
            }
            surfaceTextureList.removeAll(t)
        }

        val existingTexture = surfaceTextureCache[surfaceTexture]

        if (existingTexture == null || !existingTexture.isLive) {
            val tex = GlFrame(surfaceTexture, width, height, rotation)
            surfaceTextureCache[surfaceTexture] = tex
            surfaceTextureList += tex
            logDebug { "texForSurfaceTexture - allocate new $tex" }
            return tex
        }
        else {
            logDebug { "texForSurfaceTexture - return existing $existingTexture" }
            existingTexture.width = width
            existingTexture.height = height
            return existingTexture
        }
    }

    fun releaseSurfaceTexture(surfaceTexture: SurfaceTexture): GlFrame? {
        // The return value is the frame if it was live before removal, else null. Once the entry
        // is removed from the cache, the frame counts as an orphan, so the purge below releases it
        // along with any other orphans.
        val gls = surfaceTextureCache[surfaceTexture]
        val gft = if (gls?.isLive == true) gls else null
        surfaceTextureCache.remove(surfaceTexture)

        if (surfaceTextureList.size > surfaceTextureCache.size) {
            val t = surfaceTextureList.filter { it !in surfaceTextureCache.values }
            logDebug { "texForSurfaceTexture remove ${t.size} entries"}
            for (x in t) {
                x.release()
            }
            surfaceTextureList.removeAll(t)
        }
        return gft
    }

    /**
     * Registers a listener that is invoked whenever the caches are cleared.
     */
    fun addListener(listener: () -> Unit) { listeners += listener}

    /**
     * Creates a blank texture of the given size and format.
     */
    fun createBlankTexture(width: Int, height: Int, textureFormat: PixelFormat, tag: String): GpuResource {
        // Unlike getRecyclableTexture, this makes no depth or stencil renderbuffers and does not
        // pool the texture. Filters are linear, wrapping clamps to the edge, and no pixels are
        // uploaded. Tracked memory is width*height*bytesPerPixel; for example, 1920x1080 at 4
        // bytes is 8,294,400 bytes.
        val texId = GlTextures.generateTexture(tag)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId)

        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )

        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )

        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )

        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )

        GlErrorChecks.checkGlError()

        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            textureFormat.glFormat,
            width,
            height,
            0,
            textureFormat.glFormat,
            textureFormat.glType,
            null
        )

        GlErrorChecks.checkGlError()

        GlResourceTracker.trackTextureMemory(
            texId,
            width,
            height,
            width * height * textureFormat.bytesPerPixel
        )

        logDebug { "makeBlankTexture($width,$height,$textureFormat) texName=$texId" }

        return PlainTexture(texId, width, height, textureFormat)
    }

    fun setEglPresentationTime(time: Long) {
        // The timestamp, in nanoseconds, applies to the next swap of the current surface.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, time)
        GlErrorChecks.checkGlError()
    }

    fun onScaleChanged(scaleFactor: Float) {}
}
