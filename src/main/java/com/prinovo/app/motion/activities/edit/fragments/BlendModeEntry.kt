/*
 * Ties a blending mode to its display category, icon drawable and label string for the blend
 * lists.
 */
package com.prinovo.app.motion.activities.edit.fragments

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.prinovo.app.motion.scene.BlendingMode

internal data class BlendModeEntry(
    val category: BlendCategory,
    val blendingMode: BlendingMode,
    @DrawableRes val icon: Int,
    @StringRes val label: Int
)
