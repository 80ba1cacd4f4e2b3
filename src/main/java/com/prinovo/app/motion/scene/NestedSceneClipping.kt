package com.prinovo.app.motion.scene

import kotlin.math.abs

/** Pre-process nested scene to extract only the visible time range. */
val SceneElement.nestedSceneApplyingClipping: Scene
    get() {
        val clipLength = endTime - startTime
        val nestedDuration = nestedScene.duration
        // Lengths within 8 of each other count as a full-length clip.
        val clipMatchesDuration = abs(clipLength - nestedDuration) < 8
        // Only unretimed nested scenes that start past 0 or are cut short get rewritten. Any other
        // scene is returned unchanged.
        return if (nestedScene.reTimingMethod == ReTimingMethod.OFF &&
            (inTime != 0 || !clipMatchesDuration)) nestedScene.copy(
            // shift elements by inTime, then cut off what falls before 0 or after the clip length
            elements = nestedScene.elements.mapNotNull { element ->
                element.copy(
                    startTime = element.startTime - inTime,
                    endTime = element.endTime - inTime,
                ).trimStart(0, false)?.trimEnd(
                    // Trim by clip length rather than inTime + clip length
                    clipLength,
                    abs(element.endTime - nestedDuration) < 8
                )
            }
        )
        else {
            nestedScene
        }
    }
