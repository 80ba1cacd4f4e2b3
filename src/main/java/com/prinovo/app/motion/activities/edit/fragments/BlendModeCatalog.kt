/*
 * Holds the blend mode picker's fixed table. Each BlendModeEntry ties a BlendingMode to its
 * category row, a sample picture and a label string. byMode indexes the same entries by mode, so
 * the entry for an element's current mode can be found directly. The entries list runs through the
 * categories in the enum's order, with Normal 1, Darken 4, Lighten 4, Contrast 3, Difference 2 and
 * Color 4, for 18 entries in all.
 */
package com.prinovo.app.motion.activities.edit.fragments

import androidx.annotation.StringRes
import com.prinovo.app.motion.scene.BlendingMode
import com.prinovo.motioz.R

/** The rows of the blend mode picker, in their order. */
internal enum class BlendCategory(@StringRes val label: Int) {
    /**
     * The declaration order is the row order, and label is a string resource for the row's title.
     */
    Normal(R.string.blend_category_normal),
    Darken(R.string.blend_category_darken),
    Lighten(R.string.blend_category_lighten),
    Contrast(R.string.blend_category_contrast),
    Difference(R.string.blend_category_difference),
    Color(R.string.blend_category_color),
}

/** Every blend mode the picker offers, with its category. */
internal object BlendModeCatalog {
    /**
     * Every entry shares the same drawable, blend_mode_sample. Only the label and mode tell
     * entries apart, so a new mode needs its own entry in the block of its category.
     */
    val entries = listOf(
        BlendModeEntry(BlendCategory.Normal, BlendingMode.NORMAL, R.drawable.blend_mode_sample, R.string.blend_normal),
        BlendModeEntry(BlendCategory.Darken, BlendingMode.DARKEN, R.drawable.blend_mode_sample, R.string.blend_darken),
        BlendModeEntry(BlendCategory.Darken, BlendingMode.MULTIPLY, R.drawable.blend_mode_sample, R.string.blend_multiply),
        BlendModeEntry(BlendCategory.Darken, BlendingMode.COLOR_BURN, R.drawable.blend_mode_sample, R.string.blend_color_burn),
        BlendModeEntry(BlendCategory.Darken, BlendingMode.SUBTRACT, R.drawable.blend_mode_sample, R.string.blend_subtract),
        BlendModeEntry(BlendCategory.Lighten, BlendingMode.LIGHTEN, R.drawable.blend_mode_sample, R.string.blend_lighten),
        BlendModeEntry(BlendCategory.Lighten, BlendingMode.SCREEN, R.drawable.blend_mode_sample, R.string.blend_screen),
        BlendModeEntry(BlendCategory.Lighten, BlendingMode.COLOR_DODGE, R.drawable.blend_mode_sample, R.string.blend_color_dodge),
        BlendModeEntry(BlendCategory.Lighten, BlendingMode.ADD, R.drawable.blend_mode_sample, R.string.blend_add),
        BlendModeEntry(BlendCategory.Contrast, BlendingMode.OVERLAY, R.drawable.blend_mode_sample, R.string.blend_overlay),
        BlendModeEntry(BlendCategory.Contrast, BlendingMode.SOFT_LIGHT, R.drawable.blend_mode_sample, R.string.blend_soft_light),
        BlendModeEntry(BlendCategory.Contrast, BlendingMode.HARD_LIGHT, R.drawable.blend_mode_sample, R.string.blend_hard_light),
        BlendModeEntry(BlendCategory.Difference, BlendingMode.DIFFERENCE, R.drawable.blend_mode_sample, R.string.blend_difference),
        BlendModeEntry(BlendCategory.Difference, BlendingMode.EXCLUSION, R.drawable.blend_mode_sample, R.string.blend_exclusion),
        BlendModeEntry(BlendCategory.Color, BlendingMode.HUE, R.drawable.blend_mode_sample, R.string.blend_hue),
        BlendModeEntry(BlendCategory.Color, BlendingMode.SATURATION, R.drawable.blend_mode_sample, R.string.blend_saturation),
        BlendModeEntry(BlendCategory.Color, BlendingMode.COLOR, R.drawable.blend_mode_sample, R.string.blend_color),
        BlendModeEntry(BlendCategory.Color, BlendingMode.LUMINOSITY, R.drawable.blend_mode_sample, R.string.blend_luminosity),
    )
    /**
     * associateBy keeps the last entry for a repeated mode, but each of the 18 modes appears once
     * here. A mode missing from entries looks up as null.
     */
    val byMode = entries.associateBy { it.blendingMode }
}
