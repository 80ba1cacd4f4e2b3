package com.prinovo.app.motion.scene

/**
 * Why a scene may not export well; ExportHelper shows a dialog for each, with "export anyway".
 */
enum class ExportProblem {
    MissingOrErrorContent,
    ContentTooHeavy,
    ContentResTooHigh,
    SceneResTooHigh,
    SceneResTooHighWithVideo,
}
