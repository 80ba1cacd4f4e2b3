/*
 * Lets the user browse the device's images and videos as albums, as a timeline grid, or as the
 * contents of one album (bucket mode, entered when the launching intent carries a non-empty
 * "bucketId"). reloadMedia sets the title and runs mediaLoader, whose background step queries and
 * shapes the media for the current mode and whose continuation installs the list's layout manager
 * and adapter and refreshes the detail pager. Tapping a list item either opens the pager at that
 * item or, for an album, starts a nested instance of this activity with request code 2; an OK
 * result from that instance is forwarded to this activity's own caller. selectedMedia is shared by
 * onMediaSelected, the pager listener and hideMediaDetail, and decides what the info button
 * reports. The view getters call findViewById, so they work only after setContentView in onCreate.
 */
package com.prinovo.app.motion.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListPopupWindow
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import app.net.hasStoragePermissions as hasStoragePermission
import app.net.logInfo
import media.ColorFormat
import media.MediaFactory
import media.MediaFile
import media.MediaListUtil
import media.MediaSummaryInfo
import media.MediaType
import media.VideoLevel
import media.VideoProfile
import media.colorFormatDescription
import media.isFullySupported
import media.isSupported
import media.type
import app.mediabrowser.AlbumAdapter
import app.mediabrowser.MediaAdapter
import com.prinovo.app.motion.activities.mediabrowser.DismissPopupAction
import com.prinovo.app.motion.activities.mediabrowser.PopupDismissListener
import com.prinovo.app.motion.activities.mediabrowser.PopupItemClickListener
import com.prinovo.app.motion.activities.mediabrowser.PopupMediaSelectedFunction
import com.prinovo.app.motion.activities.mediabrowser.RecyclerHeightLayoutListener
import app.mediabrowser.MediaBrowserAdapter
import app.mediabrowser.MediaSelectionUtil
import app.mediabrowser.MediaSelection
import app.mediabrowser.MediaTracker
import app.mediabrowser.ThreadPools
import app.features.activeVideo
import app.core.ContextProvider as ActivityContext
import app.core.RerunnableTask as BackgroundTask
import app.core.findEnumByName
import com.google.android.material.navigation.NavigationView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.app.motion.activities.MembershipPagerAdapter as MediaDetailPagerAdapter

class MediaBrowserActivity : AppCompatActivity() {

    /**
     * Set only in onCreate from a non-empty "bucketId" extra; it then limits the list to that
     * album, locks the drawer closed and shows the close button in place of the back button.
     */
    private var bucketMode = false
    private var bucketId: String = ""
    private var bucketName: String = ""
    /**
     * Starts from the stored preference. Bucket mode forces ALBUMS, but mediaLoader tests
     * bucketMode first, so the album grouping is never used in bucket mode.
     */
    private var mediaBrowserMode: AppPreferences.MediaBrowserMode = AppPreferences.mediaBrowserMode

    // Loads the media list in the background, then fills the list and the detail pager.
    private val mediaLoader = BackgroundTask<List<MediaSummaryInfo>>(ThreadPools.background()) {
        // Without storage permission the loader yields an empty list, and the continuation shows
        // the empty text and retry button instead.
        if (hasStoragePermission()) {
            if (bucketMode) {
                // Queries every visual item and keeps only those whose bucketId matches this
                // instance's album.
                MediaSelectionUtil.prepareForBrowser(MediaListUtil.queryMedia(this, MediaType.VISUAL_TYPES).filter { it.bucketId == bucketId })
            } else {
                when (mediaBrowserMode) {
                    AppPreferences.MediaBrowserMode.TIMELINE -> {
                        MediaListUtil.prepareForTimeline(MediaListUtil.queryMedia(this, MediaType.VISUAL_TYPES))
                    }
                    AppPreferences.MediaBrowserMode.ALBUMS -> {
                        // Groups by bucketId, and the first item of each group becomes the album
                        // row with type BUCKET and childCount 1; each further item adds one. Three
                        // photos in one bucket thus give a single BUCKET entry with childCount 3
                        // that keeps the first photo's other fields. The key is a nullable String,
                        // so all items with a null bucketId fall into one group.
                        MediaSelectionUtil.prepareForBrowser(MediaListUtil.queryMedia(this, MediaType.VISUAL_TYPES)).groupingBy { it.bucketId }.aggregate<MediaSummaryInfo, String?, MediaSummaryInfo?> { _, album, element, first ->
                            if (first) {
                                element.copy(type = MediaType.BUCKET, childCount = 1)
                            } else {
                                // album is non-null here because first is false only after an
                                // earlier element has set the accumulator.
                                album!!.copy(childCount = album.childCount + 1)
                            }
                        }.values.map { it!! }
                    }
                }
            }
        } else {
            emptyList()
        }
    }.then {
        // Permission is checked again rather than testing the list, so with permission an empty
        // result still shows the (empty) list.
        if (hasStoragePermission()) {
            mediabrowser_list.visibility = View.VISIBLE
            mediabrowser_empty.visibility = View.INVISIBLE
            mediabrowser_retry.visibility = View.INVISIBLE
            if (bucketMode) {
                // Three columns; the span lookup gets the same list as the adapter, so positions
                // line up.
                mediabrowser_list.layoutManager = GridLayoutManager(this, 3).apply {
                    initialPrefetchItemCount = 10
                    isItemPrefetchEnabled = true
                    spanSizeLookup = BucketSpanSizeLookup(it)
                }
                mediabrowser_list.adapter = MediaBrowserAdapter(it, this::onMediaSelected)
                // The pager adapter is set in onCreate before the first reloadMedia, so this
                // normally holds; the pager then pages through the same items the grid shows.
                if (mediabrowser_pager.adapter != null) {
                    (mediabrowser_pager.adapter as MediaDetailPagerAdapter).setItems(it)
                    mediabrowser_pager.adapter!!.notifyDataSetChanged()
                }
            } else {
                when (mediaBrowserMode) {
                    AppPreferences.MediaBrowserMode.ALBUMS -> {
                        // Only this branch assigns mediaList, so the title dropdown offers the
                        // albums from the last albums-mode load. A fresh bucket-mode instance
                        // keeps it empty.
                        mediaList = it
                        mediabrowser_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false).apply {
                            initialPrefetchItemCount = 10
                            isItemPrefetchEnabled = true
                        }
                        // Albums mode leaves the pager's items unchanged; its rows are BUCKET
                        // entries, which onMediaSelected opens as a nested activity.
                        mediabrowser_list.adapter = MediaAdapter(it, this::onMediaSelected)
                    }
                    AppPreferences.MediaBrowserMode.TIMELINE -> {
                        mediabrowser_list.layoutManager = GridLayoutManager(this, 3).apply {
                            initialPrefetchItemCount = 10
                            isItemPrefetchEnabled = true
                            spanSizeLookup = TimelineSpanSizeLookup(it)
                        }
                        mediabrowser_list.adapter = MediaBrowserAdapter(it, this::onMediaSelected)
                        if (mediabrowser_pager.adapter != null) {
                            (mediabrowser_pager.adapter as MediaDetailPagerAdapter).setItems(it)
                            mediabrowser_pager.adapter!!.notifyDataSetChanged()
                        }
                    }
                }
            }
        } else {
            // The retry button shown here either reloads or asks for permission again.
            mediabrowser_list.visibility = View.INVISIBLE
            mediabrowser_empty.visibility = View.VISIBLE
            mediabrowser_retry.visibility = View.VISIBLE
        }

    }


    /**
     * Request code 2 matches the album launch in onMediaSelected. Forwarding the picked uri and
     * type and finishing lets a pick made inside an album travel back up through each nested
     * instance. If the result is not OK, or either extra is missing or fails to resolve, this
     * activity stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val mediaUri: Uri? = data?.getParcelableExtra("selectedUri")
                    val mediaType: MediaType? = data?.getStringExtra("mediaType")?.let { findEnumByName(MediaType.values(), it) }
                    if (mediaUri != null && mediaType != null) {
                        setResult(Activity.RESULT_OK, Intent().putExtra("selectedUri", mediaUri).putExtra("mediaType", mediaType.name))
                        finish()
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * hideMediaDetail returns false when it has just closed the pager, so the first back press
     * only closes the detail view and a later one leaves the activity.
     */
    override fun onBackPressed() {
        if (hideMediaDetail()) {
            super.onBackPressed()
        }
    }

    /**
     * Null whenever the pager is hidden; the info button then returns without doing anything.
     */
    private var selectedMedia: MediaSummaryInfo? = null

    /** The albums the title's dropdown offers, as the albums list last showed them. */
    var mediaList: List<MediaSummaryInfo> = emptyList()
        private set
    /** The list's height, which the album dropdown takes. */
    private var recyclerHeight = ListPopupWindow.WRAP_CONTENT
    /**
     * Toggled by each click on dropdownLayout; a click opens the popup only when it turns the flag
     * on.
     */
    private var dropdownOpen = false

    /**
     * Only stores the value; the next showAlbumDropdown uses it, while a popup that is already
     * open keeps its old height.
     */
    fun updateRecyclerHeight(height: Int) {
        recyclerHeight = height
    }

    /** The detail pager's video while it plays. */
    val player: VideoView? get() = activeVideo?.get()

    /** Adds [item] to the picked media when [multiMode], else takes it out; its row redraws its badge. */
    fun updateMultiMode(item: MediaSummaryInfo, multiMode: Boolean) {
        // The selection is keyed by the item's uri.
        if (multiMode) MediaSelection.selected += item.uri else MediaSelection.selected -= item.uri
        // The tracker is told which uri changed so that the views showing it can update.
        MediaTracker.changed(item.uri)
    }

    /** The album dropdown under [anchor]; a pick opens the album. */
    private fun showAlbumDropdown(anchor: View) = ListPopupWindow(this).apply {
        anchorView = anchor
        height = recyclerHeight
        // A modal popup takes touches, so a touch outside dismisses it, which reaches
        // PopupDismissListener.
        isModal = true
        // The adapter gets the popup itself so that its dismiss action can close it.
        setAdapter(AlbumAdapter(mediaList, false, PopupMediaSelectedFunction(this@MediaBrowserActivity), DismissPopupAction(this)))
        setOnItemClickListener(PopupItemClickListener(this@MediaBrowserActivity, this))
        setOnDismissListener(PopupDismissListener(this@MediaBrowserActivity))
        show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any view getter, since those look views up in this layout.
        setContentView(R.layout.activity_mediabrowser)

        val bucket = this.getIntent()?.getStringExtra("bucketId")
        if ((bucket != null) && (bucket.length > 0)) {
            this.bucketMode = true
            this.bucketId = bucket
            // Used as the title in bucket mode; "?" when the caller gave no name.
            this.bucketName = this.getIntent()?.getStringExtra("bucketName") ?: "?"
            this.mediaBrowserMode = AppPreferences.MediaBrowserMode.ALBUMS
        }
        if (bucketMode) {
            this.drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            this.mediabrowser_back.visibility = View.GONE
            this.mediabrowser_close.visibility = View.VISIBLE
        }

        // Builds the text from the media file's metadata, read again on every click, plus the
        // summary's size and description.
        mediabrowser_info.setOnClickListener {
            val item = this.selectedMedia ?: return@setOnClickListener
            var message = item.description.orEmpty() + "\n"
            // If the read result is not a MediaFile, a toast is shown and no dialog opens.
            val file = (MediaFactory.readMediaInfo(ActivityContext(this), item.uri) as? MediaFile) ?: run {
                Toast.makeText(this, R.string.error_reading_media, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            when (item.type) {
                MediaType.IMAGE -> {
                    message += file.width.toString() + " x " + file.height.toString() +" (" + formatByteSize(item.size) + ")\n"
                    message += "orientation: " + file.orientation.toString() + "\n"
                }
                MediaType.VIDEO -> {
                    message += file.width.toString() + " x " + file.height.toString() +" (" + formatByteSize(item.size) + ")\n"
                    message += "Bit Rate: " + file.bitRate.toString() + "\n"
                    message += "Type: " + file.type + "\n"
                    message += "Orientation: " + file.orientation.toString() + "\n"
                    message += "Fully Supported: " + MediaFactory.isFullySupported(file).toString() + "\n"
                    message += "Supported: " + MediaFactory.isSupported(file).toString() + "\n"
                    if (file.videoInfo != null) {
                        // A value of -1 prints "unknown", a code with no matching enum constant
                        // prints as hex (255 gives "0xff"), and otherwise the constant's name is
                        // printed. Level and color format follow the same rule.
                        val profile = if (file.videoInfo!!.profile != -1) VideoProfile.values().find { it.code == file.videoInfo!!.profile }?.name ?: ("0x" + file.videoInfo!!.profile.toString(16)) else "unknown"
                        val level = if (file.videoInfo!!.level != -1) VideoLevel.values().find { it.code == file.videoInfo!!.level }?.name ?: ("0x" + file.videoInfo!!.level.toString(16)) else "unknown"
                        val colorFormat = if (file.videoInfo!!.colorFormat != -1) ColorFormat.values().find { it.code == file.videoInfo!!.colorFormat }?.name ?: ("0x" + file.videoInfo!!.colorFormat.toString(16)) else "unknown"
                        message += "Video:\n"
                        message += "  Duration: " + file.videoInfo!!.duration.toString() + "\n"
                        message += "  Color Format: " + colorFormat + " / " + file.videoInfo!!.colorFormatDescription + "\n"
                        // The stored frame rate is divided by 100, so 2997 prints as "29.97".
                        message += "  Frame Rate (FPS): " + String.format("%.02f", (file.videoInfo!!.frameRate / 100f)) + "\n"
                        // The stored interval is divided by 1e6 and suffixed with "s", so 2000000
                        // prints as "2.0000s".
                        message += "  Average IDR Interval: " + String.format("%.4f", (file.videoInfo!!.idrInterval / 1e6)) + "s\n"
                        message += "  Profile: " + profile + "\n"
                        message += "  Level: " + level + "\n"
                        message += "  Type: " + file.videoInfo!!.type + "\n"
                    }
                }
                else -> {}
            }

            val alert = AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(R.string.close_button, { dialog, _ ->
                        dialog.dismiss()
                    })
                    .create()
            alert.show()
        }

        // The listener is handed both the list and this activity.
        mediabrowser_list.viewTreeObserver.addOnGlobalLayoutListener(RecyclerHeightLayoutListener(mediabrowser_list, this))
        dropdownLayout.setOnClickListener {
            // An open dropdown closes itself (a pick, a touch outside), and its dismissal comes back
            // here as a click.
            dropdownOpen = !dropdownOpen
            // The popup lists mediaList, which only an albums-mode load fills.
            if (dropdownOpen) showAlbumDropdown(it)
        }

        // Goes through onBackPressed, so an open pager is closed first and the activity finishes
        // only when the pager is already hidden.
        mediabrowser_close.setOnClickListener {
            this.onBackPressed()
        }

        mediabrowser_back.setOnClickListener {
            this.drawer_layout.openDrawer(GravityCompat.START)
        }

        mediabrowser_retry.setOnClickListener {
            if (hasStoragePermission()) {
                reloadMedia()
            } else {
                // Request code 1 matches onRequestPermissionsResult, which reloads once access is
                // granted.
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), 1)
            }
        }

        // Each mode choice is stored as the new preference and then reloaded; returning true marks
        // the menu item as handled.
        navigation_view.setNavigationItemSelectedListener { menuItem ->
            val result = when (menuItem.itemId) {
                R.id.mediabrowser_albums -> {
                    mediaBrowserMode = AppPreferences.MediaBrowserMode.ALBUMS
                    AppPreferences.mediaBrowserMode = mediaBrowserMode
                    drawer_layout.closeDrawers()
                    reloadMedia()
                    true
                }
                R.id.mediabrowser_timeline -> {
                    mediaBrowserMode = AppPreferences.MediaBrowserMode.TIMELINE
                    AppPreferences.mediaBrowserMode = mediaBrowserMode
                    drawer_layout.closeDrawers()
                    reloadMedia()
                    true
                }
                else -> false
            }
            result
        }

        // Created before the first reloadMedia so that the loader's continuation finds an adapter
        // to fill.
        mediabrowser_pager.adapter = MediaDetailPagerAdapter(this.supportFragmentManager)
        mediabrowser_pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                logInfo { "onPageChangeListener:onPageScrolled($position, $positionOffset, $positionOffsetPixels)" }
                // On every scroll callback, a playing video is sent a click through callOnClick
                // and the shared reference is dropped, so a page swipe never leaves the previous
                // video running.
                activeVideo?.get()?.let { video ->
                    if (video.isPlaying) {
                        video.callOnClick()
                    }
                }
                activeVideo = null
            }

            override fun onPageSelected(position: Int) {
                // selectedMedia is what the info button reports. It is set when an item is opened
                // and when a page is selected.
                this@MediaBrowserActivity.selectedMedia = (mediabrowser_pager.adapter as? MediaDetailPagerAdapter)?.getItemAt(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                logInfo { "onPageChangeListener:onPageScrollStateChanged($state)" }
            }

        })

        reloadMedia()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // Only the first result is checked; 0 is PackageManager.PERMISSION_GRANTED.
                if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                    reloadMedia()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The title is set first, so it already matches the mode while the list loads.
     */
    private fun reloadMedia() {
        updateTitle()
        mediaLoader.run()
    }

    fun onMediaSelected(item: MediaSummaryInfo) {
        when(item.type) {
            MediaType.VIDEO -> {
                // The pager position is found by uri among the pager's own items.
                var pagerIndex = (mediabrowser_pager.adapter as MediaDetailPagerAdapter).getItems().indexOfFirst { it.uri == item.uri }
                // When the page is already current, setCurrentItem will not move, so the adapter
                // is notified so that its pages refresh.
                if (pagerIndex == mediabrowser_pager.currentItem) {
                    mediabrowser_pager.adapter?.notifyDataSetChanged()
                }
                // The pager is normally hidden when a list item is tapped, so this takes
                // hideMediaDetail's second branch and switches the toolbar to detail mode before
                // the pager is shown.
                hideMediaDetail()
                mediabrowser_pager.visibility = View.VISIBLE
                mediabrowser_pager.setCurrentItem(pagerIndex, false)
                selectedMedia = item
            }
            MediaType.IMAGE -> {
                hideMediaDetail()
                mediabrowser_pager.visibility = View.VISIBLE
                var pagerIndex = (mediabrowser_pager.adapter as MediaDetailPagerAdapter).getItems().indexOfFirst { it.uri == item.uri }
                mediabrowser_pager.setCurrentItem(pagerIndex, false)
                selectedMedia = item
            }
            MediaType.BUCKET -> {
                item.bucketId?.run {
                    // Opens this same activity for the album under request code 2; the display
                    // name falls back to "?".
                    startActivityForResult(getIntent<MediaBrowserActivity>("bucketId" to this, "bucketName" to (item.bucketDisplayName ?: "?")), 2)
                }
            }
            else -> {
                // DO NOTHING!
            }
        }
    }

    /**
     * Works both ways. If the pager is visible, it closes the pager, restores the toolbar for
     * bucket mode or top-level mode, clears the selection, stops the video and returns false.
     * Otherwise it only sets the detail toolbar (drawer locked, close and info shown, title
     * hidden) and returns true, leaving callers to show the pager themselves.
     */
    private fun hideMediaDetail(): Boolean {
        if (mediabrowser_pager.visibility == View.VISIBLE) {
            if (bucketMode) {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                mediabrowser_back.visibility = View.GONE
                mediabrowser_close.visibility = View.VISIBLE
                mediabrowser_info.visibility = View.GONE
            } else {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                mediabrowser_back.visibility = View.VISIBLE
                mediabrowser_close.visibility = View.GONE
                mediabrowser_info.visibility = View.GONE
            }
            mediabrowser_pager.visibility = View.INVISIBLE
            mediabrowser_title.visibility = View.VISIBLE
            // Clearing selectedMedia makes the info button do nothing until an item is opened or
            // a page is selected again.
            selectedMedia = null
            // Stops playback the same way a page swipe does.
            activeVideo?.get()?.let { video ->
                if (video.isPlaying) {
                    video.callOnClick()
                }
            }
            activeVideo = null
            return false
        } else {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            mediabrowser_back.visibility = View.GONE
            mediabrowser_close.visibility = View.VISIBLE
            mediabrowser_title.visibility = View.GONE
            mediabrowser_info.visibility = View.VISIBLE
            return true
        }
    }

    /**
     * Bucket mode shows the album's name; otherwise the title follows the current mode.
     */
    private fun updateTitle() {
        if (bucketMode) {
            mediabrowser_title.text = bucketName
            return
        }
        when (mediaBrowserMode) {
            AppPreferences.MediaBrowserMode.ALBUMS -> { mediabrowser_title.setText(R.string.mediabrowser_visual_albums) }
            AppPreferences.MediaBrowserMode.TIMELINE -> { mediabrowser_title.setText(R.string.mediabrowser_visual_timeline) }
        }
    }

    /**
     * Each access looks the view up again; none is cached.
     */
    private val drawer_layout get() = findViewById<DrawerLayout>(R.id.drawer_layout)
    private val navigation_view get() = findViewById<NavigationView>(R.id.navigation_view)
    private val mediabrowser_list get() = findViewById<RecyclerView>(R.id.mediabrowser_list)
    private val mediabrowser_pager get() = findViewById<ViewPager>(R.id.mediabrowser_pager)
    private val mediabrowser_empty get() = findViewById<TextView>(R.id.mediabrowser_empty)
    private val mediabrowser_retry get() = findViewById<Button>(R.id.mediabrowser_retry)
    private val mediabrowser_back get() = findViewById<ImageButton>(R.id.mediabrowser_back)
    private val mediabrowser_close get() = findViewById<ImageButton>(R.id.mediabrowser_close)
    private val mediabrowser_info get() = findViewById<ImageButton>(R.id.mediabrowser_info)
    private val dropdownLayout get() = findViewById<View>(R.id.dropdownLayout)
    private val mediabrowser_title get() = findViewById<TextView>(R.id.mediabrowser_title)

    /**
     * Builds an explicit intent for T with string extras; it differs from the no-argument
     * Activity.getIntent used in onCreate.
     */
    private inline fun <reified T : Activity> getIntent(vararg extras: Pair<String, String>) =
        Intent(this, T::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    // Images and videos take one grid cell; other items span the whole row.
    class BucketSpanSizeLookup(private val mediaList: List<MediaSummaryInfo>) : GridLayoutManager.SpanSizeLookup() {
        /**
         * With three columns, AUDIO and BUCKET rows take all three cells. The when has no else
         * branch, so it covers every MediaType constant, and a new constant needs a branch here. i
         * must be a valid index into the list the adapter also holds.
         */
        override fun getSpanSize(i: Int): Int {
            val r = when (mediaList[i].type) {
                MediaType.IMAGE, MediaType.VIDEO -> 1
                MediaType.AUDIO, MediaType.BUCKET -> 3
            }
            return r
        }

    }

    // Images and videos take one grid cell; other items span the whole row.
    class TimelineSpanSizeLookup(private val mediaList: List<MediaSummaryInfo>) : GridLayoutManager.SpanSizeLookup() {
        /**
         * Same rule as BucketSpanSizeLookup; it is given the timeline list that the grid's adapter
         * shows.
         */
        override fun getSpanSize(i: Int): Int {
            val r = when (mediaList[i].type) {
                MediaType.IMAGE, MediaType.VIDEO -> 1
                MediaType.AUDIO, MediaType.BUCKET -> 3
            }
            return r
        }

    }

}
