package app.fonts

import com.prinovo.app.motion.fonts.FontScript
import java.io.File

/** What is known of a font without loading it for drawing. */
data class FontInfo(val scripts: Set<FontScript>)

/** A font the user can pick: its name and, for an imported font, its file. */
data class AmTypeface(val name: String, val file: File, val info: FontInfo)
