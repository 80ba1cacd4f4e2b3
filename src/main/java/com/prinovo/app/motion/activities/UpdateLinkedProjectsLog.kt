/*
 * Lazy debug message for the linked-project check; the three counts are read from the shared int
 * refs when it is invoked.
 */
package com.prinovo.app.motion.activities

import kotlin.jvm.internal.Ref

internal class UpdateLinkedProjectsLog(private val upToDate: Ref.IntRef, private val needUpdate: Ref.IntRef, private val missing: Ref.IntRef) : Function0<String> {
    override fun invoke(): String = "askUpdateLinkedProjects: upToDate=${upToDate.element} needUpdate=${needUpdate.element} missing=${missing.element}"
}
