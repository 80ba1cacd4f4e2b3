package app.features

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment
import com.prinovo.motioz.R.id as ViewIds
import app.net.logDebug
import com.prinovo.motioz.R
import com.facebook.imagepipeline.request.ImageRequestBuilder
import kotlin.jvm.internal.Ref
import media.MediaSummary
import media.MediaType
import java.lang.ref.WeakReference

class MediaDetailFragment : Fragment() {

    private val infoUri: Uri by lazy {
        // Set by newInstance. If the argument is missing, this cast throws on first access.
        arguments?.get("infoUri") as Uri
    }
    private val mediaType: MediaType by lazy {
        // The type is passed as an ordinal, so reordering MediaType constants changes which type
        // is read back.
        MediaType.values()[arguments?.getInt("infoType")!!]
    }
    /**
     * Bound to the looper of the constructing thread, so the progress updates below run on that
     * thread.
     */
    private val handler = Handler()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_media_detail, container, false)
    }

    override fun onPause() {
        // A click on the playing video pauses it, keeps its position and shows the play button.
        if (requireView().findViewById<VideoView>(ViewIds.videoView).isPlaying) {
            requireView().findViewById<VideoView>(ViewIds.videoView).performClick()
        }
        super.onPause()
    }


    /**
     * listener object for confirming the selected file
     */
    private val confirmClickListener = View.OnClickListener {
        // The media type travels as the enum name, for example "VIDEO", not as its ordinal.
        activity?.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("selectedUri", infoUri)
                .putExtra("mediaType", mediaType.name)
        )
        activity?.finish()
    }

    /**
     * on created view - initialize the view as necessary with listeners and update the
     * screens as needed with provided data~
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val detailTypes = mapOf(
            MediaType.IMAGE to listOf<View>(
                requireView().findViewById<ImageView>(ViewIds.imagePreview),
                requireView().findViewById<ImageView>(ViewIds.imagePlaceholder),
                requireView().findViewById<ImageView>(ViewIds.imageConfirmButton)
            ),
            MediaType.VIDEO to listOf<View>(
                requireView().findViewById<View>(ViewIds.videoView),
                requireView().findViewById<View>(ViewIds.videoConfirmButton),
                requireView().findViewById<View>(ViewIds.playButton),
                requireView().findViewById<View>(ViewIds.seekBar),
                requireView().findViewById<View>(ViewIds.videoControls)
            )
        )
        // Hide every view, then show only the chosen type's views. A type outside this map leaves
        // all of them hidden.
        detailTypes.values.flatten().forEach { it.visibility = View.GONE }
        detailTypes[mediaType]?.forEach { it.visibility = View.VISIBLE }
        when (mediaType){
            MediaType.IMAGE -> {
                // assigning confirm button click to selected image
                requireView().findViewById<ImageButton>(ViewIds.imageConfirmButton).setOnClickListener(confirmClickListener)

                // Hidden right after the loop above made it visible, so only the preview shows.
                requireView().findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.imagePlaceholder).visibility =
                    View.GONE
                requireView().findViewById<com.facebook.drawee.view.SimpleDraweeView>(ViewIds.imagePreview).let {
                    // set image
                    it.visibility = View.VISIBLE
                    val request =
                        ImageRequestBuilder.newBuilderWithSource(infoUri)
                            .apply { setAutoRotateEnabled(true) }
                            .build()
                    // communicate it
                    it.setImageRequest(request)
                }
            }
            MediaType.VIDEO -> {
                // One mutable resume position in milliseconds, shared by the click, play, seek and
                // completion listeners.
                var position = Ref.IntRef()

                // assigning confirm button click to selected video
                requireView().findViewById<ImageButton>(ViewIds.videoConfirmButton).setOnClickListener(confirmClickListener)
                // Stays disabled until onPrepared, when seeking and duration become valid.
                requireView().findViewById<ImageButton>(ViewIds.playButton).isEnabled = false

                requireView().findViewById<View>(ViewIds.videoView).let {
                    // setting up the video view
                    it as VideoView
                    it.setVideoURI(infoUri)
                    // setting up the on click for that video view
                    it.setOnTouchListener(TouchClickListener)
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            if (requireView().findViewById<VideoView>(ViewIds.videoView).isPlaying) {
                                // Saved before pausing so the play button resumes from this point.
                                position.element = requireView().findViewById<VideoView>(ViewIds.videoView).currentPosition

                                pauseVideo()
                                // Stops the 100 ms progress loop while paused.
                                handler.removeCallbacks(progressUpdater)
                                requireView().findViewById<ImageButton>(ViewIds.playButton).visibility = View.VISIBLE
                            }
                        }
                    })

                    // listener for on prepare
                    it.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                        /**
                         * on prepare - get the state and display correctly
                         */
                        override fun onPrepared(p0: MediaPlayer?) {// adjust height/width depending on whether this is a vertical or landscape option
                            // For example, 1920x1080 takes this branch, as does a square 1080x1080
                            // video.
                            p0!!.let { player ->
                                if (player.videoWidth >= player.videoHeight) {
                                    // landscape mode - wrap content for height and limit by width
                                    requireView().findViewById<View>(ViewIds.videoView).layoutParams.height =
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    requireView().findViewById<View>(ViewIds.videoView).layoutParams.width = 0
                                } else if ((player.videoHeight.toDouble() / player.videoWidth) == 1.25) {
                                    // a 4:5 portrait video is sized like a landscape one
                                    requireView().findViewById<View>(ViewIds.videoView).layoutParams.height =
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    requireView().findViewById<View>(ViewIds.videoView).layoutParams.width = 0
                                } else {
                                    // take up the full height, no matter the aspect ratio
                                    requireView().findViewById<View>(ViewIds.videoView).layoutParams.height = 0
                                    requireView().findViewById<View>(ViewIds.videoView).layoutParams.width =
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                }

                                // show the first frame
                                requireView().findViewById<VideoView>(ViewIds.videoView).seekTo(1)

                                // now enabling the button for play and allow that data
                                requireView().findViewById<ImageButton>(ViewIds.playButton).isEnabled = true
                                // The seek bar max is the duration in milliseconds, so progress
                                // and position share one unit.
                                requireView().findViewById<AppCompatSeekBar>(ViewIds.seekBar).max =
                                    requireView().findViewById<VideoView>(ViewIds.videoView).duration
                            }
                        }
                    })

                    // On completion, the position resets to 0 and the play button shows again.
                    it.setOnCompletionListener(CompletionListener(position, this))

                    // handle onclick for the play button
                    requireView().findViewById<ImageButton>(ViewIds.playButton)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                // resume the video from the stored position
                                requireView().findViewById<VideoView>(ViewIds.videoView).seekTo(position.element)
                                playVideo()
                                startProgressUpdates()
                                // Shown again by a tap on the playing video or by completion.
                                p0!!.visibility = View.GONE // hides play button
                            }
                        })

                    // handle the on click and on seek for the seek bar
                    requireView().findViewById<AppCompatSeekBar>(ViewIds.seekBar)
                        .setOnSeekBarChangeListener(SeekListener(position, this))
                }
            }
            else -> {
                // For other types, all detail views stay hidden and nothing is wired.
                logDebug(this) { "else :: type - $mediaType" }
            }
        }
    }

    /**
     * starts the video and registers it as the active video
     */
    private fun playVideo() {
        requireView().findViewById<VideoView>(ViewIds.videoView).start()
        // Weak, so registering the view does not keep it alive after the fragment goes.
        activeVideo = WeakReference(requireView().findViewById<VideoView>(ViewIds.videoView))
    }

    /**
     * pauses the video and clears the active video
     */
    private fun pauseVideo() {
        requireView().findViewById<VideoView>(ViewIds.videoView).pause()
        activeVideo = null
    }

    private fun startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100L)
    }

    private val progressUpdater: Runnable = ProgressUpdater(this)

    /**
     * Updates the progress bar depending on how the progress of the video is going on the main thread.
     */
    private class ProgressUpdater(val fragment: MediaDetailFragment) : Runnable {
        override fun run() {
            // Ends the loop after detachment, because requireView would throw.
            if (!fragment.isAdded) return // are we still attached?

            fragment.requireView().findViewById<AppCompatSeekBar>(ViewIds.seekBar).progress =
                fragment.requireView().findViewById<VideoView>(ViewIds.videoView).currentPosition

            // update again as necessary
            fragment.handler.postDelayed(this, 100)
        }
    }

    private class SeekListener(val position: Ref.IntRef, val fragment: MediaDetailFragment) :
        SeekBar.OnSeekBarChangeListener {
        private var wasPlaying: Boolean = false
        override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
            // Only user drags seek. Progress set by ProgressUpdater is ignored here, so it does
            // not trigger a seek.
            if (p2) {
                // only update from user - allow the progress from the player the manage the updating by the user instead
                position.element = p0!!.progress

                fragment.requireView().findViewById<VideoView>(ViewIds.videoView).seekTo(position.element)
            }
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {
            // Stops the updater so it does not move the thumb during the drag.
            fragment.handler.removeCallbacks(fragment.progressUpdater)
            if (fragment.requireView().findViewById<VideoView>(ViewIds.videoView).isPlaying) {
                // pause if playing
                fragment.requireView().findViewById<VideoView>(ViewIds.videoView).pause()
                // Remembered so playback resumes when the drag ends.
                wasPlaying = true
            }
        }

        override fun onStopTrackingTouch(p0: SeekBar?) {
            // Cleared again before the restart below, so at most one update loop is ever posted.
            fragment.handler.removeCallbacks(fragment.progressUpdater)
            position.element = p0!!.progress

            // seek to position
            fragment.requireView().findViewById<VideoView>(ViewIds.videoView).seekTo(position.element)
            if (wasPlaying) {
                wasPlaying = false
                fragment.playVideo()
                fragment.startProgressUpdates()
            }
        }
    }

    private class CompletionListener(
        val position: Ref.IntRef,
        val fragment: MediaDetailFragment
    ) :
        MediaPlayer.OnCompletionListener {
        override fun onCompletion(p0: MediaPlayer?) {
            // The next play press starts from the beginning.
            position.element = 0

            fragment.requireView().findViewById<VideoView>(ViewIds.videoView).seekTo(0)
            fragment.requireView().findViewById<ImageButton>(ViewIds.playButton).visibility = View.VISIBLE
        }
    }

    /**
     * listener that turns a touch release on the video into a click
     */
    private object TouchClickListener : View.OnTouchListener {

        override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
            // shortcut for handling any video clicks criteria as necessary on click,
            if (p1!!.action == MotionEvent.ACTION_UP) {
                p0!!.performClick()
            }
            // Returns true for every event, so the view gets no other touch handling.
            return true
        }

    }

    /**
     * fragment factory for creation
     *
     * @param info info to be used for this fragment - specifies which portion of media is to be handled[required for image/video]
     * @return a new instance of fragment MediaDetailFragment.
     */
    companion object Factory {
        fun newInstance(info: MediaSummary) =
            MediaDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("infoUri", info.uri)
                    // Ordinal pairs with the index lookup in mediaType, so both sides must use the
                    // same enum order.
                    putInt("infoType", info.type.ordinal)
                }
            }
    }
}
