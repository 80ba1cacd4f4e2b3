/*
 * Lets the user pick an audio item from device storage and returns its URI and media type name to
 * the calling activity. setupMediaList first runs mediaLoader in a category pass, which counts
 * songs, albums, artists and genres into categories for the RecyclerView. Choosing a category or
 * bucket adds an AudioBucketFragment and records it as currentBucket. Later loads, started by
 * updateBrowseState, query and group media by the stored browse state and hand the list to that
 * fragment. Without storage permission the list is hidden, the retry button is shown and the
 * fragment back stack is emptied.
 */
package com.prinovo.app.motion.activities.audiobrowser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import audio.AudioBucketFragment
import app.audio.AudioCategory
import audio.AudioExecutors
import app.core.RerunnableTask
import app.core.findEnumByName
import app.net.hasStoragePermissions
import com.prinovo.app.motion.activities.mediabrowser.BucketMode
import com.prinovo.app.motion.persist.AppPreferences as Persist
import com.prinovo.motioz.R
import kotlin.collections.Grouping
import media.MediaListUtil
import media.MediaQuery
import media.MediaSummary
import media.MediaType
import com.prinovo.motioz.R.id as ViewIds

class AudioBrowserActivity4_0 : AppCompatActivity() {

  companion object {
    /**
     * Request code sent by the retry button and matched in onRequestPermissionsResult.
     */
    private const val PERMISSION_REQUEST = 1
  }

  /**
   * The loader body fills this during the category pass, and its then block reads it to build the
   * adapter in the same run.
   */
  private var categories:List<AudioCategory> = listOf()

  /**
   * Fragment most recently added by onCategorySelected or onMediaSelected; each load result goes
   * to it, and while it is null the result is dropped.
   */
  private var currentBucket:AudioBucketFragment? = null
  /**
   * One-shot flag: setupMediaList sets it so the next load builds categories instead of media, and
   * the then block clears it after installing the adapter.
   */
  private var permissionGranted = false

  /**
   * onMediaSelected picks the bucket kind from this field; in the shown code only
   * updateBrowseState changes it after start.
   */
  private var browserMode = Persist.audioBrowserMode;
  private var bucketMode = BucketMode.NONE
  /**
   * Read only while bucketMode is not NONE; for ALBUMS and GENRES it must be a decimal number,
   * because String.toLong throws NumberFormatException otherwise.
   */
  private var bucketId:String = ""

  /**
   * The body computes the list on the given executor, and the then block applies it to the views.
   */
  private val mediaLoader = RerunnableTask<List<MediaSummary>>(AudioExecutors.default()) {
    // Without permission nothing is queried, and the then block shows the retry state.
    if (!hasStoragePermissions())
      listOf()
    else {
      // Category pass: it computes only counts and returns no media.
      if (permissionGranted) {
        val sorter = MediaQuery.Companion
        val totalSongs = MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = sorter.songQuery()).size
        // buckets() yields one entry per distinct key, a null key included, so its size is the
        // album count; albums X, Y, X give 2.
        val albums = AlbumTitleGrouping(MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = sorter.bucketQuery())).buckets().size
        val artists = ArtistGrouping(MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = sorter.bucketQuery())).buckets().size
        // The sort changes only the order of the genre buckets, not their count.
        val genres = GenreIdGrouping(MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = sorter.bucketQuery())
          .also { MediaListUtil.prepare(it, this) }
          .sortedWith(TitleComparator())).buckets().size
        categories = listOf(
          AudioCategory(Persist.AudioBrowserMode.SONGS,
            getString(R.string.audiobrowser_songs),
            resources.getDrawable(R.drawable.ic_audiogroup_songs, theme),
            totalSongs),
          AudioCategory(Persist.AudioBrowserMode.ALBUMS,
            getString(R.string.audiobrowser_albums),
            resources.getDrawable(R.drawable.ic_audiogroup_albums, theme),
            albums),
          AudioCategory(Persist.AudioBrowserMode.ARTISTS,
            getString(R.string.audiobrowser_artists),
            resources.getDrawable(R.drawable.ic_audiogroup_artists, theme),
            artists),
          AudioCategory(Persist.AudioBrowserMode.GENRES,
            getString(R.string.audiobrowser_genres),
            resources.getDrawable(R.drawable.ic_audiogroup_genres, theme),
            genres)
        )
        // The empty list reaches currentBucket, if any; the categories are shown through the
        // adapter instead.
        listOf()
      } else if (bucketMode != BucketMode.NONE) {
        // Inside a bucket, every song is queried and kept only if the field named by bucketMode
        // equals bucketId.
        when (bucketMode) {
          BucketMode.ALBUMS -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
            mediaQuery = MediaQuery.songQuery())
            .filter { it.albumId == bucketId.toLong() }
          BucketMode.GENRES -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
            mediaQuery = MediaQuery.songQuery())
            .also { MediaListUtil.prepare(it, this) }
            .filter { it.genreId == bucketId.toLong() }
          // Artists are matched by their name string, so bucketId holds the artist name here.
          BucketMode.ARTISTS -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
            mediaQuery = MediaQuery.songQuery())
            .filter { it.artist == bucketId }
          else -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
            mediaQuery = MediaQuery.bucketQuery())
            .filter { it.bucketId == bucketId }
        }
      } else when (browserMode) {
        // At the top level of a mode, rows collapse into one bucket entry per album, artist, genre
        // or folder; SONGS lists songs ungrouped.
        Persist.AudioBrowserMode.ALBUMS -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = MediaQuery.bucketQuery())
          .let { AlbumGrouping(it).buckets() }
        Persist.AudioBrowserMode.ARTISTS -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = MediaQuery.bucketQuery())
          .let { ArtistKeyGrouping(it).buckets() }
        // Sorting by genreName first makes the genre buckets appear in genre-name order, because
        // buckets() keeps keys in first-seen order.
        Persist.AudioBrowserMode.GENRES -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = MediaQuery.bucketQuery())
          .also { MediaListUtil.prepare(it, this) }
          .sortedWith(TitleOrderComparator())
          .let { GenreGrouping(it).buckets() }
        Persist.AudioBrowserMode.FOLDERS -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = MediaQuery.bucketQuery())
          .let { FolderGrouping(it).buckets() }
        Persist.AudioBrowserMode.SONGS -> MediaListUtil.query(this, setOf(MediaType.AUDIO),
          mediaQuery = MediaQuery.songQuery())
      }
    }
  }.then { mediaList ->
    if (hasStoragePermissions()) {
      // The adapter is replaced only after a category pass, so later loads leave the category list
      // in place.
      if (permissionGranted) {
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = AudioCategoryAdapter(categories) { onCategorySelected(it) }
        // Clearing the flag sends every later run down the media branches.
        permissionGranted = false
      }
      findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
      findViewById<TextView>(ViewIds.emptyView).visibility = View.GONE
      findViewById<Button>(ViewIds.retryButton).visibility = View.GONE
      // After a category pass this hands on an empty list.
      currentBucket?.setMedia(mediaList)
    } else {
      findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
      findViewById<TextView>(ViewIds.emptyView).visibility = View.VISIBLE
      findViewById<Button>(ViewIds.retryButton).visibility = View.VISIBLE
      // Popping every entry returns to the category list once permission is gone.
      while (supportFragmentManager.backStackEntryCount > 0)
        supportFragmentManager.popBackStackImmediate()
    }
  }

  /**
   * Shows the list and starts a category pass when permission is held; otherwise shows the empty
   * view and retry button.
   */
  private fun setupMediaList() {
    if (hasStoragePermissions()) {
      permissionGranted = true

      findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
      findViewById<TextView>(ViewIds.emptyView).visibility = View.GONE
      findViewById<Button>(ViewIds.retryButton).visibility = View.GONE
      val rv = findViewById<RecyclerView>(ViewIds.recyclerView)
      // Ten rows are prefetched ahead while scrolling.
      val lm = LinearLayoutManager(this, RecyclerView.VERTICAL, false).apply {
        initialPrefetchItemCount = 10
        isItemPrefetchEnabled = true
      }
      rv.layoutManager = lm

      // permissionGranted is true at this point, so this run builds the categories.
      mediaLoader.run()
    } else {
      findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
      findViewById<TextView>(ViewIds.emptyView).visibility = View.VISIBLE
      findViewById<Button>(ViewIds.retryButton).visibility = View.VISIBLE
    }
  }

  /**
   * A fragment already holding this category's tag is removed first, so only one per category
   * stays. The browserMode field is not changed here.
   */
  private fun onCategorySelected(browserMode: Persist.AudioBrowserMode) {
    supportFragmentManager.beginTransaction().apply {
      supportFragmentManager.findFragmentByTag("AudioBucketFragment:" + browserMode.name)?.let {
        remove(it)
      }
      addToBackStack(null)
      val bucketFragment = AudioBucketFragment.newInstance(mode = browserMode.name)
      val tag = "AudioBucketFragment:" + browserMode.name
      // Set before commit so the next load result reaches the new fragment.
      currentBucket = bucketFragment
      setCustomAnimations(
        R.animator.element_submenu_show,
        R.animator.element_submenu_hide,
        R.animator.element_submenu_show,
        R.animator.element_submenu_hide)
        .add(R.id.fragmentHolder, bucketFragment, tag)
        .addToBackStack(tag)
        .commit()
    }
  }

  /**
   * An AUDIO item ends the activity with its result; a BUCKET item opens a fragment for that
   * bucket.
   */
  fun onMediaSelected(media: MediaSummary) {
    when (media.type) {
      MediaType.AUDIO -> {
        // The same extras are read back in onActivityResult, so both sides must use the same keys.
        setResult(Activity.RESULT_OK,
          Intent().putExtra("selectedUri", media.uri).putExtra("mediaType", media.type.name))
        finish()
      }
      MediaType.BUCKET -> {
        supportFragmentManager.beginTransaction().apply {
          var key = ""
          // The bucket kind comes from the browserMode field, and key becomes the tag suffix;
          // albumId 42 gives the tag AudioBucketFragment:42.
          val bucketFragment: AudioBucketFragment = when (browserMode) {
            Persist.AudioBrowserMode.ALBUMS -> {
              val id = media.albumId
              key = "$id"
              supportFragmentManager.findFragmentByTag("AudioBucketFragment:$id")?.let {
                remove(it)
              }
              AudioBucketFragment.newInstance(mode = browserMode.name,
                albumId = id,
                albumTitle = media.album ?: media.title ?: "?")
            }
            Persist.AudioBrowserMode.ARTISTS -> {
              // With no artist the method returns before commit, so nothing opens.
              val artist = media.artist ?: return
              key = artist
              supportFragmentManager.findFragmentByTag("AudioBucketFragment:$artist")?.let {
                remove(it)
              }
              AudioBucketFragment.newInstance(mode = browserMode.name,
                artist = artist)
            }
            Persist.AudioBrowserMode.GENRES -> {
              val id = media.genreId
              key = "$id"
              supportFragmentManager.findFragmentByTag("AudioBucketFragment:$id")?.let {
                remove(it)
              }
              AudioBucketFragment.newInstance(mode = browserMode.name,
                genreId = id,
                genreName = media.genreName ?: "?")
            }
            else -> {
              // With no bucketId the method returns before commit, so nothing opens.
              val bucketId = media.bucketId ?: return
              key = bucketId
              supportFragmentManager.findFragmentByTag("AudioBucketFragment:$bucketId")?.let {
                remove(it)
              }
              AudioBucketFragment.newInstance(mode = browserMode.name,
                bucketId = bucketId,
                bucketName = media.bucketDisplayName ?: "?")
            }
          }
          currentBucket = bucketFragment
          val tag = "AudioBucketFragment:" + key
          setCustomAnimations(
            R.animator.element_submenu_show,
            R.animator.element_submenu_hide,
            R.animator.element_submenu_show,
            R.animator.element_submenu_hide).add(R.id.fragmentHolder, bucketFragment, tag).addToBackStack(tag).commit()
        }
      }
      else -> {
        // other media types are ignored
      }
    }
  }

  /**
   * The next load reads these three fields, so they are all set before the loader reruns.
   */
  fun updateBrowseState(browserMode: Persist.AudioBrowserMode,
                        bucketMode: BucketMode,
                        bucketId: String) {
    this.browserMode = browserMode
    this.bucketMode = bucketMode
    this.bucketId = bucketId
    mediaLoader.run()
  }

  /**
   * Request code 2 passes a child activity's selection straight through as this activity's own
   * result.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      2 -> {
        if (resultCode == Activity.RESULT_OK) {
          val uri = data?.getParcelableExtra<Uri>("selectedUri")
          // Both the URI and the resolved type must be non-null; otherwise the result is ignored
          // and the activity stays open.
          val mediaType = data?.getStringExtra("mediaType")?.let { findEnumByName<MediaType>(MediaType.values(), it) }
          if (uri != null && mediaType != null) {
            setResult(Activity.RESULT_OK,
              Intent().putExtra("selectedUri", uri).putExtra("mediaType", mediaType.name))
            finish()
          }
        }
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    when (requestCode) {
      // Only the first result, for READ_EXTERNAL_STORAGE, is checked; on denial nothing changes
      // and the retry button stays visible.
      PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setupMediaList()
      else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  /**
   * Each grouping class keys media by one field through groupingBy, and buckets() turns any of
   * them into bucket entries.
   */
  class GenreIdGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, Long> by source.groupingBy({ it.genreId })

  class AlbumTitleGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, String?> by source.groupingBy({ it.album })

  class FolderGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, String?> by source.groupingBy({ it.bucketId })

  class ArtistKeyGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, String?> by source.groupingBy({ it.artist })

  class AlbumGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, String?> by source.groupingBy({ it.album })

  class ArtistGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, String?> by source.groupingBy({ it.artist })

  class GenreGrouping(source: Iterable<MediaSummary>) : Grouping<MediaSummary, Long> by source.groupingBy({ it.genreId })

  // Collapses each group into one bucket entry that counts its members.
  private fun <K> Grouping<MediaSummary, K>.buckets(): List<MediaSummary> {
    // For each key, the first item is copied as a BUCKET with childCount 1 and each later item
    // adds 1. Albums X, Y, X give X with 2 and Y with 1, and X keeps the first song's fields.
    var mediaBuckets = aggregate { _, acc: MediaSummary?, mediaSummary, first ->
      if (first) mediaSummary.copy(type = MediaType.BUCKET, childCount = 1)
      else acc!!.copy(childCount = acc.childCount + 1)
    }.values.toList()
    return mediaBuckets
  }

  /**
   * Builds the layout and wires the buttons, then tries to load at once.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_audiobrowser_4_0)

    findViewById<ImageButton>(ViewIds.backButton).setOnClickListener { finish() }
    // With permission held, retry reloads; otherwise it asks for read and write storage access and
    // waits for onRequestPermissionsResult.
    findViewById<Button>(ViewIds.retryButton).setOnClickListener {
      if (hasStoragePermissions())
        setupMediaList()
      else
        ActivityCompat.requestPermissions(this,
          arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
          PERMISSION_REQUEST)
    }
    // Without permission this only shows the retry state; nothing is requested until retry is
    // pressed.
    setupMediaList()
  }

  /**
   * Orders by genreName, not title; compareValues puts a null genreName before any name.
   */
  private class TitleComparator :Comparator<MediaSummary> {
    override fun compare(o1:MediaSummary, o2:MediaSummary):Int {
      return compareValues(o1.genreName, o2.genreName)
    }
  }

  /**
   * Same genreName order, used for the genre buckets of the browsing pass.
   */
  private class TitleOrderComparator :Comparator<MediaSummary> {
    override fun compare(o1:MediaSummary, o2:MediaSummary):Int {
      return compareValues(o1.genreName, o2.genreName)
    }
  }
}
