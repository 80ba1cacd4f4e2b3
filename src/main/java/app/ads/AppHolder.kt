package app.ads

import com.prinovo.app.motion.AlightMotionApplication

/**
 * Must be assigned before any read, or access throws UninitializedPropertyAccessException.
 */
lateinit var APP: AlightMotionApplication
