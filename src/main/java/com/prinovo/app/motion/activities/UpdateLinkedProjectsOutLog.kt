/*
 * Supplies a fixed log message marking the exit from updating linked projects.
 */
package com.prinovo.app.motion.activities

class UpdateLinkedProjectsOutLog() : () -> String {
    override fun invoke(): String {
        return "updateLinkedProjects OUT"
    }
}
