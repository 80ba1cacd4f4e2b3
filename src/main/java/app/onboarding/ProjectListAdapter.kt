/*
 * Shows saved projects in a RecyclerView, optionally preceded by a horizontal quick-download row
 * at position 0, so adapter positions shift by one when quickDownload is set. Each project row
 * gets a title, a details line built from duration, resolution and sizes, and a thumbnail. The
 * thumbnail comes from thumbnailCache or, on a miss, from a ThumbnailLoader run through
 * BackgroundTask whose result is then cached. Selection state lives only in selectedProjects. Long
 * clicks, and plain clicks once something is selected, toggle membership and report the new list
 * through onProjectSelectionChange. onThumbnailLoaded derives background, divider and text colors
 * from a Palette of the bitmap, and draws a checkered backdrop in quick-download mode.
 */
package app.onboarding

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.APP
import com.prinovo.motioz.R.id as ViewIds
import app.core.BackgroundTask
import app.core.ContextProvider
import app.core.ProjectFiles.projectFile as projectSceneFile
import app.export.ProjectInfo
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.app.motion.scene.BitmapLruCache
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.atop
import com.prinovo.app.motion.scene.formatFPS
import com.prinovo.app.motion.scene.formatFrameNumber
import com.prinovo.app.motion.scene.toInt
import com.prinovo.motioz.R
import com.prinovo.widget.PxBlurringView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.DateFormat
import java.util.Date

/**
 * layoutResId is the layout inflated for every project row, and quickDownloadAdapter feeds the
 * header row that exists only when quickDownload is true.
 */
class ProjectListAdapter(
        private val contentResolver: ContextProvider,
        private val projectList: List<ProjectInfo>,
        private val layoutResId: Int,
        val quickDownload:Boolean,
        val thumbnailCache: BitmapLruCache<ProjectInfo>,
        val thumbnailMaker: SceneThumbnailMaker,
        private val quickDownloadAdapter:RecommendationAdapter? = null,
        val onProjectClicked: (ProjectInfo) -> Unit,
        val onProjectSelectionChange: (List<ProjectInfo>) -> Unit
) : RecyclerView.Adapter<ProjectListAdapter.ViewHolder>() {

    /**
     * Replaced with a new list on every change rather than mutated, so a list already handed to
     * onProjectSelectionChange is not altered by later toggles; the contains checks keep a project
     * from being added twice.
     */
    private var selectedProjects = listOf<ProjectInfo>()

    init {
        ContextCompat.getDrawable(contentResolver.context!!, R.drawable.transparent_pattern_slate_dark)
        ContextCompat.getDrawable(contentResolver.context!!, R.drawable.transparent_pattern_slate_light)
    }

    private val paint = Paint()

    //region Quick download colors

    private var slateTextColor = contentResolver.context!!.resources.getColor(R.color.amSlateText, null)
    private var fallbackTintColor = Color.WHITE
    private var slateDarkColor = contentResolver.context!!.resources.getColor(R.color.amSlateDarkTrasparent, null)
    private var slateLightColor = contentResolver.context!!.resources.getColor(R.color.amSlateExtraLightTransparent, null)

    //endregion

    init {
        // Reports the empty selection once at construction. This only works because
        // selectedProjects is declared above this block, since Kotlin runs property initializers
        // and init blocks in declaration order.
        onProjectSelectionChange(selectedProjects)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is a layout resource ID returned by getItemViewType, so it can be inflated
        // directly.
        val root = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ViewHolder(root)
    }

    private fun bindProject(holder: ViewHolder, position: Int) {
        val project = projectList[position]
        // Computed in Long so the product does not overflow Int before the division; for example,
        // duration 200000 at frameRate 30 gives 6000000 / 100000 = 60 frames.
        val frameNum = (project.duration.toLong() * project.frameRate / 100000).toInt()
        val isSelected = selectedProjects.contains(project)
        holder.itemView.isActivated = isSelected
        holder.titleText.text = if (project.title.trim().isBlank()) {
            holder.itemView.resources.getString(R.string.hint_no_title)
        } else {
            project.title
        }
        holder.titleText.setTextColor(holder.itemView.resources.getColor(if (project.title.trim().isBlank()) R.color.D2 else R.color.A2, null))
        val formattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(Date(project.lastModified))
        // Integer arithmetic multiplies before dividing, so a project 1080 high and 1920 wide
        // gives 1080*16/9 = 1920 and the pair "1080p" and " 16:9", while a 1920-high, 1080-wide
        // one matches the 9:16 branch. Sizes matching no ratio fall back to "WxH" with an empty
        // suffix.
        val ratioName = if (project.height * 16/9 == project.width)
            ("${project.height}p") to " 16:9"
        else if (project.height * 9/16 == project.width)
            ("${project.width}p") to " 9:16"
        else if (project.height * 4/3 == project.width)
            ("${project.height}p") to " 4:3"
        else if (project.width == project.height)
            ("${project.width}p") to " 1:1"
        else
            ("${project.width}x${project.height}") to ""
            
        val size = project.fileSize
        // Quick-download rows start with a white thumbnail background and slate text;
        // onThumbnailLoaded overrides these colors once a bitmap arrives.
        if (quickDownload) {
            holder.thumbnailView.setBackgroundColor(Color.WHITE)
            holder.detailsView.setTextColor(slateTextColor)
            holder.titleText.setTextColor(slateTextColor)
        }
        // The media size in parentheses is appended only when allDependencyMediaSize is positive.
        holder.detailsView.text = "${formatFrameNumber(frameNum, project.frameRate, "hh:mm:ss")} — ${ratioName.first} ${formatFPS(project.frameRate)}fps${ratioName.second} \n${formatByteSize(size)} ${if (project.allDependencyMediaSize>0) " (${holder.itemView.resources.getString(R.string.media)} ${formatByteSize(project.allDependencyMediaSize)})" else ""}"
        holder.itemView.setOnClickListener {
            // While any project is selected, a tap toggles this row instead of opening it; with an
            // empty selection the tap goes to onProjectClicked.
            if (selectedProjects.isNotEmpty()) {
                selectedProjects = if (selectedProjects.contains(project))
                    selectedProjects - project
                else
                    selectedProjects + project

                // Only this row's activated state is refreshed here; other rows keep theirs until
                // rebound.
                holder.itemView.isActivated = selectedProjects.contains(project)
                onProjectSelectionChange(selectedProjects)
            } else {
                onProjectClicked(project)
            }
        }
        holder.itemView.setOnLongClickListener {
            // A long click always toggles, which is how the first selection begins; returning true
            // consumes the event so no plain click follows.
            selectedProjects = if (selectedProjects.contains(project))
                selectedProjects - project
            else
                selectedProjects + project

            holder.itemView.isActivated = selectedProjects.contains(project)
            onProjectSelectionChange(selectedProjects)
            true
        }
        // The tag records which project this holder was last bound to, so the asynchronous result
        // below can tell whether the view has been recycled.
        holder.thumbnailView.tag = project.projectId
        val projectFile = projectSceneFile(holder.thumbnailView.context, project.projectId)
        val bitmap = thumbnailCache[project]
        if (bitmap != null) {
            onThumbnailLoaded(holder, holder.thumbnailView, bitmap)
        } else {
            // Clears the previous project's image so a recycled view does not show a stale
            // thumbnail while loading.
            holder.thumbnailView.setImageBitmap(null)
            val thumbsDir = APP.applicationContext.cacheDir.resolve("project_thumbs")
            BackgroundTask.start(null, ThumbnailLoader(thumbsDir, project, projectFile, this)).onResult {
                if (it == null) {
                    // A null result is only reported; nothing is cached, so the next bind of this
                    // project tries again.
                    FirebaseCrashlytics.getInstance().recordException(NullPointerException("Bitmap null"))
                    return@onResult
                }
                else {
                    // Cached even when the holder has moved on, so a later bind of this project
                    // hits the cache.
                    thumbnailCache.put(project, it)
                    // The holder may have been rebound to another project meanwhile
                    if (holder.thumbnailView.tag == project.projectId) {
                        onThumbnailLoaded(holder, holder.thumbnailView, it)
                    }
                }
            }
        }
    }

    fun clearSelection() {
        if (selectedProjects.isNotEmpty()) {
            selectedProjects = emptyList()
            onProjectSelectionChange(selectedProjects)
            // Rebinds every row so all activated states reset, since rows do not observe
            // selectedProjects themselves.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return if (quickDownload) {
            // The extra item is the quick-download header at position 0.
            projectList.size + 1
        } else {
            projectList.size
        }
    }

    /**
     * Returns layout resource IDs as view types, which onCreateViewHolder inflates directly.
     */
    override fun getItemViewType(position: Int): Int = if (quickDownload && position == 0) {
        R.layout.my_elements_quick_download
    } else {
        layoutResId
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The header is bound with a horizontal layout manager and quickDownloadAdapter only; no
        // project data goes into it.
        if (quickDownload && position == 0) {
            holder.itemView.apply {
                findViewById<RecyclerView>(ViewIds.quickDownloadList).layoutManager = LinearLayoutManager(
                        holder.itemView.context,
                        LinearLayoutManager.HORIZONTAL,
                        false
                )
                findViewById<RecyclerView>(ViewIds.quickDownloadList).adapter = quickDownloadAdapter
            }
            return
        }

        // Subtracting one maps the adapter position back to a projectList index when the header
        // occupies position 0.
        bindProject(holder, if (quickDownload) position - 1 else position)
    }


    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val titleText = view.findViewById<TextView>(ViewIds.projectTitle)
        val detailsView = view.findViewById<TextView>(ViewIds.projectDetails)
        val dividerView = view.findViewById<View>(ViewIds.projectDivider)
        val thumbnailView = view.findViewById<ImageView>(ViewIds.projectThumbnail)
    }

    /**
     * Reached from bindProject both on a cache hit and from the asynchronous load callback.
     */
    private fun onThumbnailLoaded(holder:ViewHolder, view: ImageView, bitmap: Bitmap) {
        val palette = Palette.from(bitmap).generate()
        val swatch = palette.dominantSwatch
        if (quickDownload) {
            // hsl[2] is the lightness component; a thumbnail with no dominant swatch counts as
            // bright.
            val bright = swatch?.let {
                it.hsl[2] > 0.5f
            } ?: (true)
            
            val blurView = holder.itemView.findViewById<PxBlurringView>(R.id.blurringView)
            blurView.setBlurredView(holder.thumbnailView)

            // Tint the thumbnail background
            val tint = (if (bright) {
                // Bright thumbnails prefer a dark muted swatch and dark ones a light muted swatch,
                // moving down each chain only when a swatch is absent; if none exists, a fixed
                // gray pair is used.
                palette.darkMutedSwatch ?: palette.lightMutedSwatch ?: palette.lightVibrantSwatch ?: palette.vibrantSwatch ?: palette.darkVibrantSwatch ?: palette.dominantSwatch
            } else {
                palette.lightMutedSwatch ?: palette.darkMutedSwatch ?: palette.darkVibrantSwatch ?: palette.vibrantSwatch ?: palette.lightVibrantSwatch ?: palette.dominantSwatch
            })?.let {
                (it.rgb) to it.bodyTextColor
            } ?: (if (bright)
                Color.DKGRAY to fallbackTintColor
            else
                (0xFF999999).toInt() to slateTextColor)

            // ANDing with the mask keeps the red, green and blue bits and only cuts down the alpha
            // byte, so the swatch becomes a faint tint that is composited atop opaque white and
            // packed back into an Int.
            view.setBackgroundColor((SolidColor(
                    Color.red(tint.first and 0x09ffffff) / 255f,
                    Color.green(tint.first and 0x09ffffff) / 255f,
                    Color.blue(tint.first and 0x09ffffff) / 255f,
                    Color.alpha(tint.first and 0x09ffffff) / 255f
            ) atop SolidColor.WHITE).toInt())

            holder.detailsView.setTextColor(Color.WHITE)
            holder.titleText.setTextColor(Color.WHITE)
            
            val d = (if (bright) {
                palette.darkMutedSwatch
            } else {
                palette.lightMutedSwatch
            })?.rgb?.let { (it and (0x31ffffff)) } ?: if (bright) {
                slateDarkColor
            } else {
                slateLightColor
            }
            
            holder.dividerView.setBackgroundColor(d)

            // Draw a checkerboard of the tint color behind the thumbnail

            // Create a bitmap of the thumbnail's size
            val w = bitmap.width.toFloat()
            val h = bitmap.height.toFloat()
            val combine = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(combine)

            // The longer side is split into 20 cells: a 320x180 bitmap gives 16-pixel cells, 20
            // columns and ceil(11.25) = 12 rows, with the last row overhanging and clipped by the
            // canvas.
            val stripeSize = Math.max(w, h) / 20F
            val wStripes = Math.ceil((w / stripeSize).toDouble()).toInt()
            val hStripes = Math.ceil((h / stripeSize).toDouble()).toInt()

            paint.style = Paint.Style.FILL

            for (i in 0 until hStripes) {
                val y = stripeSize * i
                for (j in 0 until wStripes) {
                    val x = stripeSize * j
                    // (i % 2 + j) % 2 has the same parity as i + j, so neighbouring cells
                    // alternate between the two alpha masks of the tint.
                    paint.color = if ((i % 2 + j) % 2 == 0) {
                        tint.first and (0x03ffffff)
                    } else {
                        tint.first and (0x08ffffff)
                    }
                    canvas.drawRect(x, y, x + stripeSize, y + stripeSize, paint)
                }
            }

            // Draw the thumbnail over the stripes
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            // Show the combined bitmap
            view.setImageBitmap(combine)
            
            // Invalidated after the combined bitmap is set so the blurring view redraws from the
            // new image.
            blurView.invalidate()

            blurView.setBlurRadius(10);
            blurView.setDownsampleFactor(4);
            blurView.setOverlayColor(0x44000000); // 0b01000100 -> 68 -> 0x44

        } else {
            // Outside quick-download mode the background takes the first swatch present in this
            // order, or a mid gray when Palette finds none, with its alpha reduced by the mask.
            val color = palette.lightMutedSwatch?.rgb ?: palette.darkMutedSwatch?.rgb ?: palette.lightVibrantSwatch?.rgb ?: palette.darkVibrantSwatch?.rgb ?: palette.vibrantSwatch?.rgb ?: palette.dominantSwatch?.rgb ?: 0xFF888888.toInt()
            view.setBackgroundColor(color and 0x9fffffff.toInt())
            view.setImageBitmap(bitmap);
        }
    }
}
