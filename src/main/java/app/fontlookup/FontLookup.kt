package app.fontlookup

import android.graphics.Paint
import android.graphics.Typeface
import app.ads.AppHolder
import app.core.ProjectFiles
import app.font.FontNameReader
import app.fonts.AmTypeface
import app.fonts.FontInfo
import com.prinovo.app.motion.fonts.FontScript

/** The imported fonts by name, as found in the font folder by the last populateFontLookup. */
@Volatile
var fontLookup: Map<String, AmTypeface> = emptyMap()
    private set

/** Reads the font folder again: each font under the name it holds, or its file name. */
fun populateFontLookup() {
    val files = ProjectFiles.getFontDirectory(AppHolder.context).listFiles { f -> f.extension == "ttf" || f.extension == "otf" }.orEmpty()
    fontLookup = files.sortedBy { it.name }.mapNotNull { file ->
        val typeface = try { Typeface.createFromFile(file) } catch (e: RuntimeException) { null }
        if (typeface == null || typeface == Typeface.DEFAULT) return@mapNotNull null
        val paint = Paint().apply { this.typeface = typeface }
        val name = FontNameReader.readFontName(file) ?: file.nameWithoutExtension
        name to AmTypeface(name, file, FontInfo(FontScript.values().filter { paint.hasGlyph(it.sample) }.toSet()))
    }.toMap()
}
