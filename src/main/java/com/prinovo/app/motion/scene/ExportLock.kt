package com.prinovo.app.motion.scene

/** Held while an export renders; previews do no media work meanwhile. */
@Volatile
private var exportLocked = false

fun lockForExport() {
    exportLocked = true
}

fun unlockForExport() {
    exportLocked = false
}

fun isExportLocked() = exportLocked
