package com.prinovo.app.motion.scene.serializer

/** A project file that cannot be read: bad XML, an unknown element type, a value that does not parse. */
class MalformedSceneException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
