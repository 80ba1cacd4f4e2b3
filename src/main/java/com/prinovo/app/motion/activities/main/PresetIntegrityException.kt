/*
 * An Exception subclass whose only content is the message passed in.
 */
package com.prinovo.app.motion.activities.main

class PresetIntegrityException(message: String) : kotlin.Exception(message)
