/*
 * Binds a list of ProjectInfo records to RecyclerView rows, showing a title, a duration, format
 * and fps line, and a thumbnail tinted from its own palette. onBindViewHolder fills the text at
 * once, then takes the thumbnail from the in-memory BitmapLruCache. If that misses, a background
 * task loads a JPEG or PNG from the app cache directory, or else unserializes the project file and
 * renders it with SceneThumbnailMaker. Every bitmap that reaches a row goes through
 * applyThumbnail, which takes background, text and accent colours from a Palette and, when
 * blurBackground is set, draws a checkerboard behind the image and feeds a PxBlurringView. The
 * ImageView tag holds the project id, so a late background result is dropped if the row has since
 * been rebound.
 */
package com.prinovo.app.motion.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.APP
import com.prinovo.app.motion.scene.BitmapLruCache
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.SceneType
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.atop
import com.prinovo.app.motion.scene.formatFPS
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.app.motion.scene.thumbTime
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.app.motion.scene.toInt
import com.prinovo.motioz.R
import com.prinovo.widget.PxBlurringView
import app.export.ProjectInfo
import app.core.ContextProvider
import app.core.ProjectFiles.projectFile
import app.core.runInBackground
import androidx.palette.graphics.Palette
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.max

/**
 * Clicking a row hands its ProjectInfo to onProjectSelected, and the same ProjectInfo is the key
 * into thumbnailCache.
 */
class ProjectListAdapter(
    private val contentResolver: ContextProvider,
    private val itemLayoutId: Int,
    private val projectList: List<ProjectInfo>,
    private val blurBackground: Boolean,
    val thumbnailCache: BitmapLruCache<ProjectInfo>,
    val thumbnailMaker: SceneThumbnailMaker,
    val onProjectSelected: (ProjectInfo) -> Unit) : RecyclerView.Adapter<ProjectViewHolder>()
{
    private val whiteColor = Color.WHITE

    /**
     * These colours are resolved once at construction, so contentResolver.context must be non-null
     * here or the !! throws.
     */
    private val slateDarkColor =
        contentResolver.context!!.resources.getColor(R.color.amSlateDarkTrasparent, null)
    private val slateLightColor =
        contentResolver.context!!.resources.getColor(R.color.amSlateExtraLightTransparent, null)
    private val slateTextColor =
        contentResolver.context!!.resources.getColor(R.color.amSlateText, null)
    /**
     * A single Paint is reused by every checkerboard draw in applyThumbnail, and its colour is
     * overwritten for each tile.
     */
    private val paint = Paint()

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val project = projectList[position]
        // The multiply is done in Long so a large duration times frameRate cannot overflow Int;
        // the product is then divided by 100_000 and truncated toward zero.
        val frameCount = ((project.duration.toLong() * project.frameRate) / 100_000L).toInt()

        holder.titleView.text = project.title

        var format: String
        var aspect: String

        // Ratios are tested with integer division, and the first matching check wins: a 1920x1080
        // project gives 1080*16/9 = 1920 and reads "1080p 16:9".
        if ((project.height * 16) / 9 == project.width) {
            format = "${project.height}p"
            aspect = " 16:9"
        } else if ((project.height * 9) / 16 == project.width) {
            format = "${project.width}p"
            aspect = " 9:16"
        } else if ((project.height * 4) / 3 == project.width) {
            format = "${project.height}p"
            aspect = " 4:3"
        } else  if (project.width == project.height) {
            format = "${project.width}p"
            aspect = " 1:1"
        } else {
            format = "${project.width}x${project.height}"
            aspect = ""
        }


        holder.detailsView.text = "${formatFrameNumber(frameCount, project.frameRate, "hh:mm:ss")} \u2014 $format ${formatFPS(project.frameRate)}fps$aspect"

        holder.view.setOnClickListener {
            onProjectSelected(project)
        }

        val imageView = holder.thumbnailView
        // The tag marks which project this recycled view currently shows, and the async result
        // below compares against it.
        imageView.tag = project.projectId
        val projectFile = projectFile(imageView.context, project.projectId)
        val theme = thumbnailCache.get(project)
        // A cache hit is applied synchronously and skips the file and render path entirely.
        if (theme != null)
        {
            applyThumbnail(holder, imageView, theme)
            return
        }

        // if there is no cached thumbnail, load it from file
        // if the file is outdated, loading a scene and rendering it
        // could occur

        imageView.setImageBitmap(null)

        val thumbnailDirectory = APP.applicationContext.cacheDir.resolve("project_thumbs")
        val bitmapTask = runInBackground {
            thumbnailDirectory.mkdirs()
            // we use last modified value to invalidate the cache for us
            val thumbnailFile = thumbnailDirectory.resolve("${project.projectId}_${project.lastModified}.${if (project.type == SceneType.ELEMENT) "png" else "jpg"}")
            val cachedBitmap = if (thumbnailFile.exists()) FileInputStream(thumbnailFile).use {
                BitmapFactory.decodeStream(it)
            } else null
            return@runInBackground if (cachedBitmap != null) {
                cachedBitmap
            } else {
                var bitmap: Bitmap? = null
                try {
                    // This reads and parses the whole project file, and only
                    // MalformedSceneException is caught around the parse, render and write.
                    val scene = unserializeScene(projectFile.readText())
                    bitmap = thumbnailMaker.makeThumbnail(scene, time = scene.thumbTime)
                    FileOutputStream(thumbnailFile).use {
                        when (project.type) {
                            SceneType.SCENE -> bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it)
                            SceneType.ELEMENT -> bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
                        }
                    }
                } catch (e: MalformedSceneException) {
                    bitmap = null
                }
                // When the scene cannot be parsed, a 256x256 solid red bitmap is returned in its
                // place; it is not written to the thumbnail file, so it lives only in the memory
                // cache.
                bitmap ?: Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.RED)
                }
            }
        }

        bitmapTask.onResult {
            // The result is cached even if the row has moved on, so a later bind of this project
            // hits the cache.
            thumbnailCache.put(project, it)

            // set the image if really appropriate
            if (imageView.tag == project.projectId) {
                applyThumbnail(holder, imageView, it)
            }
        }
    }


    private fun applyThumbnail(holder: ProjectViewHolder, imageView: ImageView, theme: Bitmap) {
        val paint = paint
        val palette = Palette.from(theme).generate()

        // Lightness is the third HSL component, and with no dominant swatch the palette counts as
        // light.
        val isLightPalette = (palette.dominantSwatch?.hsl?.get(2) ?: 1.0f) > 0.5

        if (blurBackground) {
            val blurThemeView = holder.itemView.findViewById<PxBlurringView>(R.id.blurringView)
            blurThemeView.setBlurredView(holder.thumbnailView)

            // This picks a swatch that contrasts with the overall tone, dark-muted first for light
            // images and light-muted first for dark ones, and falls back to fixed grey pairs when
            // the palette has none of these swatches.
            val (backgroundColor, textColor) = (
                    if (isLightPalette) {
                        palette.darkMutedSwatch ?: palette.lightMutedSwatch ?:
                        palette.lightVibrantSwatch ?: palette.vibrantSwatch ?:
                        palette.darkVibrantSwatch ?: palette.dominantSwatch
                    } else {
                        palette.lightMutedSwatch ?: palette.darkMutedSwatch ?:
                        palette.darkVibrantSwatch ?: palette.vibrantSwatch ?:
                        palette.lightVibrantSwatch ?: palette.dominantSwatch
                    }
                    )?.let { it.rgb to it.bodyTextColor } ?:
                (if (isLightPalette) Color.DKGRAY to whiteColor else 0xFF999999.toInt() to slateTextColor)

            // The mask leaves alpha at most 0x3f, and compositing atop white then gives an opaque
            // pale tint of the chosen colour.
            val translucentColor = backgroundColor and 0x3fffffff
            imageView.setBackgroundColor(
                SolidColor(Color.red(translucentColor)/255f, Color.green(translucentColor)/255f, Color.blue(translucentColor)/255f, Color.alpha(translucentColor)/255f)
                    .atop(SolidColor.WHITE).toInt())


            holder.detailsView.setTextColor(Color.WHITE)
            holder.titleView.setTextColor(Color.WHITE)

            // The accent uses the muted swatch with alpha capped by the 0x5f mask and falls back
            // to the slate colours.
            val accentColor = ((if (isLightPalette) {
                palette.darkMutedSwatch
            } else {
                palette.lightMutedSwatch
            }?.rgb?.and(0x5fffffff)
                ) ?: if (isLightPalette) slateDarkColor else slateLightColor)

            holder.accentView.setBackgroundColor(accentColor)

            val bmp = Bitmap.createBitmap(theme.width, theme.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)

            // Tiles are sized so the longer side holds 20: a 320x180 thumbnail gives tileSize 16,
            // 20 columns and ceil(11.25) = 12 rows, with the last row clipped.
            val tileSize = max(theme.width.toFloat(), theme.height.toFloat()) / 20f
            val xTiles = ceil(theme.width / tileSize).toInt()
            val yTiles = ceil(theme.height / tileSize).toInt()

            paint.style = Paint.Style.FILL

            val color1 = backgroundColor and 0x1fffffff
            val color2 = backgroundColor and 0x2fffffff

            // checkerboard drawn behind the thumbnail
            for (y in 0 until yTiles) {
                val top = y * tileSize

                for (x in 0 until xTiles) {
                    val left = x * tileSize

                    // The two faint tints alternate by tile parity to form the checkerboard.
                    paint.color = if (((x + y % 2) % 2) == 0) color1 else color2

                    canvas.drawRect(left, top, left + tileSize, top + tileSize, paint)
                }
            }

            // The thumbnail is drawn over the tiles, so only its transparent pixels reveal the
            // checkerboard.
            canvas.drawBitmap(theme, 0f, 0f, null)

            imageView.setImageBitmap(bmp)
            blurThemeView.invalidate()
            blurThemeView.setBlurRadius(10)
            blurThemeView.setDownsampleFactor(4)
            blurThemeView.setOverlayColor(0x44000000)
        } else {
            // Without blur, the first available swatch colour, or grey, becomes the background
            // with its alpha reduced by the 0x9f mask.
            val backgroundColor =
                ((palette.lightMutedSwatch?.rgb
                    ?: palette.darkMutedSwatch?.rgb
                    ?: palette.lightVibrantSwatch?.rgb
                    ?: palette.darkVibrantSwatch?.rgb
                    ?: palette.vibrantSwatch?.rgb
                    ?: palette.dominantSwatch?.rgb
                    ?: Color.GRAY
                    ) and 0x9fffffff.toInt())
            imageView.setBackgroundColor(backgroundColor)
            imageView.setImageBitmap(theme)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
        view.background = ColorDrawable(Color.TRANSPARENT)
        // The shadows keep the title and details text readable over bright thumbnails.
        view.findViewById<TextView>(R.id.projectTitle).setShadowLayer(2f, 0f, 0f, 0x55000000)
        view.findViewById<TextView>(R.id.projectDetails).setShadowLayer(2f, 0f, 0f, 0x55000000)
        return ProjectViewHolder(view)
    }

    override fun getItemCount(): Int {
        return projectList.size
    }
}
