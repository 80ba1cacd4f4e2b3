/*
 * Unchecked exception for OpenGL errors, with an optional message.
 */
package com.prinovo.gl

class OpenGLException(message: String? = null) : RuntimeException(message)
