/*
 * Constant debug message for a surface change that requests a re-render.
 */
package com.prinovo.app.motion.scene

internal object RequestRerenderLog : Function0<String> {
    override fun invoke(): String {
        return "surfaceChange : request re-render"
    }
}
