/*
 * Keeps a fixed table of features keyed by their id strings, plus two helpers for the open-count
 * prompt logic. parseFirstOpenInfo turns a stored "date,count" string back into a FirstOpenInfo.
 * isDueAt takes that record together with an IapPopupInfo and decides whether the prompt shows on
 * the current open. isDueAt parses and formats through one yyyy-MM-dd formatter, so it compares
 * calendar days rather than times.
 */
package app.feature

import android.net.Uri

import com.prinovo.motioz.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entries built only from icon and blurThumb keep labelRes 0 and an empty label, so FeatureAdapter
 * shows an empty label for them; every icon is an asset: Uri under the features folder.
 */
val FeatureMap = mapOf(
        "com.prinovo.effects.brightcont2" to FeatureInfo(R.string.bright_contrast, "Brightness / Contrast", icon=Uri.parse("asset:/features/brightcontrast.webp"),blurThumb = R.drawable.blurthumb_brightness),
        "feature.blending" to FeatureInfo(R.string.blending, "Blending", icon=Uri.parse("asset:/features/blending.webp"),blurThumb = R.drawable.blurthumb_blending),
        "com.prinovo.solidcolor" to FeatureInfo( icon=Uri.parse("asset:/features/solidcolor.webp"),blurThumb = R.drawable.blurthumb_solidcolor),
        "com.prinovo.effects.posterize" to FeatureInfo( icon=Uri.parse("asset:/features/posterize.webp"),blurThumb = R.drawable.blurthumb_posterize),
        "com.prinovo.effects.checkerdissolve" to FeatureInfo( icon=Uri.parse("asset:/features/checkerdissolve.webp"),blurThumb = R.drawable.blurthumb_checkerdissolve),
        "com.prinovo.effects.rgbsep" to FeatureInfo( icon=Uri.parse("asset:/features/rgbsplit.png"),blurThumb = R.drawable.blurthumb_rgbsplit),
        "com.prinovo.effects.tilerotate" to FeatureInfo( icon=Uri.parse("asset:/features/tilerotate.webp"),blurThumb = R.drawable.blurthumb_tilerotate),
        "com.prinovo.effects.noise2" to FeatureInfo( icon=Uri.parse("asset:/features/noise.webp"),blurThumb = R.drawable.blurthumb_noise),
        "com.prinovo.effects.fractalwarp3" to FeatureInfo( icon=Uri.parse("asset:/features/fractalwarp.webp"),blurThumb = R.drawable.blurthumb_fractalwarp),
        "feature.keyframes" to FeatureInfo(R.string.feature_keyframes_easing, "Keyframes & Easing", icon=Uri.parse("asset:/features/keyframe.webp"),blurThumb = R.drawable.blurthumb_keyframe),
        "feature.vectorgraph" to FeatureInfo(R.string.feature_vector_graphics, "Vector Graphics", icon=Uri.parse("asset:/features/vectorgraphics.png"),blurThumb = R.drawable.blurthumb_vectorgraphics),
        "feature.border" to FeatureInfo(R.string.border, "Border", icon=Uri.parse("asset:/features/border.webp"),blurThumb = R.drawable.blurthumb_border),
        "multieffect.steam" to FeatureInfo(R.string.steam_using_fractal, "Steam (using Fractal Warp)", icon=Uri.parse("asset:/features/steam.webp"),blurThumb = R.drawable.blurthumb_steam),
        "feature.removewatermark" to FeatureInfo(R.string.remove_watermark, "Remove Watermark", icon=Uri.parse("asset:/features/removewatermark.webp"),blurThumb = R.drawable.blurthumb_removewatermark),
        "multieffect.scatterrepeat" to FeatureInfo(R.string.scatter_repeat, "Scatter Repeat", icon=Uri.parse("asset:/features/scatterrepeat.webp"),blurThumb = R.drawable.blurthumb_scatterrepeat),
        "com.prinovo.effects.repeat" to FeatureInfo(icon=Uri.parse("asset:/features/repeat.webp"),blurThumb = R.drawable.blurthumb_repeat),
        "com.prinovo.effects.lensflare" to FeatureInfo(icon=Uri.parse("asset:/features/lensflare.webp"),blurThumb = R.drawable.blurthumb_lensflare),
        "com.prinovo.effects.repeat.path" to FeatureInfo(icon=Uri.parse("asset:/features/repeatalongpath.webp"),blurThumb = R.drawable.blurthumb_repeatalongpath)
)

/**
 * Only the date fields are read and written, so parse(format(today)) drops the time of day.
 */
private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

// parses the "date,count" form written by FirstOpenInfo.toString()
fun String.parseFirstOpenInfo():FirstOpenInfo{
    // The input must match the toString form: a string without a comma throws
    // IndexOutOfBoundsException, and a count that is not a number throws NumberFormatException.
    val parsed = split(",")
    return FirstOpenInfo(parsed[0],parsed[1].toInt())
}

/**
 * Whether this prompt shows at the open that [firstOpen] has just counted: a prompt of some type,
 * once its first delay in days since the first open has passed, then at every interval-th open.
 */
fun IapPopupInfo.isDueAt(firstOpen: FirstOpenInfo, today: Date = Date()): Boolean {
    // parse(String) reads only the leading yyyy-MM-dd and ignores the stored time, so both sides
    // fall on midnight. Rounding the difference in milliseconds absorbs a 23- or 25-hour day. For
    // example, a first open three days ago at 23:50 and an open today at 00:10 give days = 3.
    val days = Math.round((dateFormat.parse(dateFormat.format(today))!!.time - dateFormat.parse(firstOpen.firstOpenDate)!!.time) / (24 * 60 * 60 * 1000.0))
    // With interval 3 and initial_delay_days 1, the counted opens 3, 6, 9 and so on show the
    // prompt once a day has passed, and open 4 never does; an interval of 0 throws
    // ArithmeticException.
    return type != PopupType.none && days >= initial_delay_days && firstOpen.openCount % interval == 0
}
