/*
 * Migrates a Scene from older format versions up to 105, one step at a time. Each step runs only
 * when the version is below its threshold, and it stamps the new version so the next step sees it.
 * Steps that change nested content walk every element recursively with a lens. They read each
 * element from the running result rather than the original scene, so earlier edits in the same
 * walk are kept. Any scene that does not end at exactly 105 throws, including one already above
 * 105.
 */
package com.prinovo.app.motion.scene.serializer

import com.prinovo.app.motion.scene.FillType
import com.prinovo.app.motion.scene.PrecomposeType
import com.prinovo.app.motion.scene.ReTimingMethod
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.duration
import com.prinovo.app.motion.scene.forEachElementRecursiveWithLens
import com.prinovo.app.motion.scene.supportsIntrinsicFill
import com.prinovo.app.motion.scene.visualeffect.hasWarpEffects
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import kotlin.math.abs

/**
 * Upgrades this [Scene] to format version 105 if needed.
 */
fun Scene.upgradeIfNeeded(): Scene {
    if (this.formatVersion == 105)
        return this

    var updatedScene: Scene = this
    // This is the tolerance used below to compare an element's length with its nested scene's
    // duration; for example, 3000 frames per hundred seconds gives 100000 / 3000, about 33.
    val keyframeEpsilon = 100000 / this.framesPerHundredSeconds

    // The steps to 101 and 104 change only the version number.
    if (updatedScene.formatVersion < 101) {
        updatedScene = updatedScene.copy(
            formatVersion = 101
        )
    }

    if (updatedScene.formatVersion < 102) {
        // Check any nested compositions for any layers with intrinsic fills which have no explicit fill, find this in all nested scenes.
        var result = updatedScene
        // The element is re-read through the lens from the running result, so each update builds
        // on the previous ones.
        updatedScene.forEachElementRecursiveWithLens { _, lens ->
            val element = lens.get(result)
            // For example, an element whose type supports intrinsic fill and has FillType.NONE
            // becomes INTRINSIC; explicit fills are left as they are.
            if (element.type.supportsIntrinsicFill && element.fillType == FillType.NONE) {
                result = lens.update(result) { it.copy(fillType = FillType.INTRINSIC) }
            }
        }

        updatedScene = result.copy(
            formatVersion = 102
        )
    }

    if (updatedScene.formatVersion < 103) {
        // Set the re-timing of every nested scene element, depending on whether its length matches the nested scene's duration
        var result = updatedScene
        updatedScene.forEachElementRecursiveWithLens { _, lens ->
            val element = lens.get(result)
            val elementTime = element.endTime - element.startTime
            // Despite its name, this flag only says that the lengths match. A 5000 duration
            // against a 4980 element length, with epsilon 33, gives true. It is computed for every
            // element but used only for scene elements.
            val selectedFreezeFrame = abs(element.nestedScene.duration - elementTime) < keyframeEpsilon

            if (element.type == SceneElementType.Scene) {
                when (element.nestedScene.type) {
                    SceneType.SCENE -> {
                        // An unlinked nested scene whose length matches switches to speed
                        // adjustment. Linked scenes and mismatched lengths instead freeze, with
                        // the selected frame set to the nested duration read before the update.
                        if (element.linkedSceneUUID == null && selectedFreezeFrame) {
                            result = lens.update(result) {
                                it.copy(
                                    nestedScene = it.nestedScene.copy(
                                        reTimingMethod = ReTimingMethod.ADJUST_SPEED
                                    )
                                )
                            }
                        }
                        else {
                            // Freeze over the whole duration of the nested scene
                            result = lens.update(result) {
                                it.copy(
                                    nestedScene = it.nestedScene.copy(
                                        reTimingMethod = ReTimingMethod.FREEZE,
                                        freezeFrame = 0,
                                        selectedFreezeFrame = element.nestedScene.duration
                                    )
                                )
                            }
                        }
                    }
                    SceneType.ELEMENT -> {
                        // ELEMENT-type nested scenes change only when they already freeze, are
                        // unlinked and match in length; otherwise their timing is untouched.
                        if (element.linkedSceneUUID == null && element.nestedScene.reTimingMethod == ReTimingMethod.FREEZE && selectedFreezeFrame) {
                            result = lens.update(result) {
                                it.copy(
                                    nestedScene = it.nestedScene.copy(
                                        reTimingMethod = ReTimingMethod.ADJUST_SPEED
                                    )
                                )
                            }
                        }
                    }
                    else -> {}
                }
                // Every scene element's nested scene is stamped 103 whichever branch ran,
                // including nested types other than SCENE and ELEMENT.
                result = lens.update(result) {
                    it.copy(
                        nestedScene = it.nestedScene.copy(
                            formatVersion = 103
                        )
                    )
                }
            }
        }

        updatedScene = result.copy(
            formatVersion = 103
        )
    }

    if (updatedScene.formatVersion < 104) {
        updatedScene = updatedScene.copy(
            formatVersion = 104
        )
    }

    if (updatedScene.formatVersion < 105) {
        // Only an ELEMENT-type root can get a fixed resolution; every other root type becomes
        // DYNAMIC.
        updatedScene = if (updatedScene.type == SceneType.ELEMENT) {
            updatedScene.copy(
                precomposeType = if(updatedScene.shouldUsedFixedRes()) PrecomposeType.FIXED else PrecomposeType.DYNAMIC
            )
        } else {
            updatedScene.copy(
                precomposeType = PrecomposeType.DYNAMIC
            )
        }

        // Nested scene elements need to have precomposeType set
        var result = updatedScene
        updatedScene.forEachElementRecursiveWithLens { _, lens ->
            val element = lens.get(result)
            if (element.type == SceneElementType.Scene) {
                // Nested scenes go through the helper regardless of their own type, unlike the
                // root.
                val newPrecomposeType = if(element.nestedScene.shouldUsedFixedRes()) PrecomposeType.FIXED else PrecomposeType.DYNAMIC
                result = lens.update(result) {
                    it.copy(
                        nestedScene = it.nestedScene.copy(
                            precomposeType = newPrecomposeType
                        )
                    )
                }
            }
        }

        updatedScene = result.copy(
            formatVersion = 105
        )
    }

    // Final check
    if (updatedScene.formatVersion != 105)
        // error throws IllegalStateException, so callers see a failed upgrade as an exception
        // rather than a partly upgraded scene.
        error("Project upgrade failed; expected 105 but got ${updatedScene.formatVersion}")
    return updatedScene
}

/**
 * The helper looks only at this scene's direct elements. An effect id that visualEffectById cannot
 * resolve counts as no warp. For example, 1920x1080 with one warp effect gives true, while
 * 4096x2160 gives false whatever effects it has.
 */
private fun Scene.shouldUsedFixedRes(): Boolean {
    // Only scenes within 2048x2048 that use a warp effect keep a fixed resolution
    if (width <= 2048 && height <= 2048) {
        return elements.any { element ->
            element.visualEffects.values.any { ref ->
                val effect = visualEffectById(ref.id)
                effect != null && effect.hasWarpEffects
            }
        }
    }
    return false
}
