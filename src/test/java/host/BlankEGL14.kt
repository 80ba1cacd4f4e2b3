// Robolectric's EGL14 shadow leaves EGL_NO_DISPLAY, EGL_NO_CONTEXT and EGL_NO_SURFACE null (a device's
// native class init sets them): this shadow sets them to the handle-0 objects a device has, so the
// GL code runs here and draws blank frames. Each window surface is one of its own, tied to its window, and
// a swap presents the frame on that window (an encoder's input surface: host.SurfaceEncoder).
package host

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Collections
import java.util.IdentityHashMap

@Implements(EGL14::class)
class BlankEGL14 : ShadowEGL14() {
    companion object {
        private fun <T> noHandle(cls: Class<T>): T =
            ReflectionHelpers.callConstructor(cls, ClassParameter.from(Long::class.javaPrimitiveType, 0L))

        @JvmStatic
        @Implementation
        @Suppress("FunctionName")
        protected fun _nativeClassInit() {
            EGL14.EGL_NO_CONTEXT = noHandle(EGLContext::class.java)
            EGL14.EGL_NO_DISPLAY = noHandle(EGLDisplay::class.java)
            EGL14.EGL_NO_SURFACE = noHandle(EGLSurface::class.java)
        }

        /** The window each surface draws on; surfaces are told apart as objects, as their handles are alike. */
        private val windows = Collections.synchronizedMap(IdentityHashMap<EGLSurface, Any?>())

        // Static, they hide ShadowEGL14's: Java's rule, which Kotlin reads as an override
        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        @Implementation
        protected fun eglCreateWindowSurface(display: EGLDisplay?, config: EGLConfig?, win: Any?, attribs: IntArray?, offset: Int): EGLSurface =
            ReflectionHelpers.callConstructor(EGLSurface::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
                .also { windows[it] = win }

        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        @Implementation
        protected fun eglSwapBuffers(display: EGLDisplay?, surface: EGLSurface?): Boolean {
            SurfaceEncoder.present(windows[surface])
            return true
        }
    }
}
