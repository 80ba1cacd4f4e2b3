/*
 * Launches ColorPickerActivity for a result when the color widget asks for a pick, and starts it
 * from the Track fragment. The current color goes under CURRENT_COLOR and the optional lens string
 * goes under COLOR_LENS. Each pair is then copied onto the Intent by its runtime type, which picks
 * the matching putExtra overload.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.content.Intent
import androidx.fragment.app.Fragment
import com.prinovo.app.motion.activities.ColorPickerActivity
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.motioz.R
import java.io.Serializable
import com.prinovo.app.motion.lens.KeyablePathRoot
import com.prinovo.app.motion.lens.PropertyLens as PropertyAccessor2

/**
 * Color picker widget listener that opens [ColorPickerActivity] with the current color.
 */
class ColorPickerLauncher internal constructor(track: Track) : ColorPickerWidget.ColorPickRequestListener {
    /**
     * Supplies both the current tab, which decides whether a lens is sent, and the fragment that
     * starts the picker and gets its result.
     */
    private val track: Track

    init {
        this.track = track
    }

    override fun onColorPickRequested(color: Int) {
        // The lens to the stroke color is only passed along on the stroke tab
        val colorLens: Any? = if (track.currentTabId() == R.id.tab_stroke) PropertyAccessor2(SceneElement::class, StrokeColorGetter.returnType, KeyablePathRoot(SceneElement::class, StrokeGetter.returnType, StrokeGetter), StrokeColorGetter).toString() else null
        val fragment: Fragment = track
        // On the stroke tab the lens goes as its string form; on other tabs no lens goes.
        val extras = arrayOf("CURRENT_COLOR" to color, "COLOR_LENS" to colorLens)
        val intent = Intent(fragment.activity, ColorPickerActivity::class.java)
        // Only an Int and a nullable String reach this loop, but any type outside the branches
        // below would throw UnsupportedOperationException.
        for ((key, value) in extras) {
            when (value) {
                // A null lens is skipped instead of stored, so off the stroke tab the Intent has
                // no COLOR_LENS key at all.
                null -> {}
                is String -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Byte -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is FloatArray -> intent.putExtra(key, value)
                is DoubleArray -> intent.putExtra(key, value)
                is ShortArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is ByteArray -> intent.putExtra(key, value)
                is CharArray -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw UnsupportedOperationException()
            }
        }
        // The picker's result comes back to the Track fragment, tagged with request code 100.
        fragment.startActivityForResult(intent, 100)
    }

}
