/*
 * An exception with no message or cause, identified only by its type.
 */
package com.prinovo.app.motion.activities

class MediaPlayerCreateFailed : Exception()
