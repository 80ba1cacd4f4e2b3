package app.ads

import android.content.Context
import com.prinovo.app.motion.AlightMotionApplication

/**
 * Must be assigned before any read, or access throws UninitializedPropertyAccessException.
 */
lateinit var APP: AlightMotionApplication

/**
 * The same application reference as [APP], in the forms the callers use.
 */
object AppHolder {
    var app: AlightMotionApplication
        @JvmName("app") get() = APP
        @JvmName("app") set(value) { APP = value }

    val context: Context
        get() = APP

    fun get() = APP

    fun getApp() = APP

    fun getInstance() = this

    fun getBuildType() = APP.buildType
}
