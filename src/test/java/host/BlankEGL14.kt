// Robolectric's EGL14 shadow leaves EGL_NO_DISPLAY, EGL_NO_CONTEXT and EGL_NO_SURFACE null (a device's
// native class init sets them): this shadow sets them to the handle-0 objects a device has, so the
// GL code runs here and draws blank frames.
package host

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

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
    }
}
