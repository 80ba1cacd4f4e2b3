/*
 * Immutable data holder pairing an audio browser mode with its display label, icon and song count.
 */
package app.audio

import android.graphics.drawable.Drawable
import com.prinovo.app.motion.persist.AppPreferences

data class AudioCategory(
    val browserMode: AppPreferences.AudioBrowserMode,
    val categoryLabel: String,
    val categoryIcon: Drawable,
    val songCount: Int
)
