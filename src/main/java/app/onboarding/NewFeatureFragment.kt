package app.onboarding

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.motioz.R

/**
 * [Fragment] which shows a new feature with its title, description and looping video.
 */
class NewFeatureFragment : Fragment() {
    /**
     * Kept in the arguments, so a fragment that the system re-creates shows the same feature.
     */
    var info: NewFeatureInfo
        get() = requireArguments().getSerializable("info") as NewFeatureInfo
        set(value) { arguments = Bundle().apply { putSerializable("info", value) } }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.new_feature_fragment, container, false)

        root.findViewById<AppCompatTextView>(ViewIds.featureTitle).text = info.getTitle()
        root.findViewById<AppCompatTextView>(ViewIds.featureDesc).text = info.getDesc()
        root.findViewById<VideoView>(ViewIds.featureVideo).setVideoURI(Uri.parse("android.resource://${context?.packageName}/${info.getResourceId()}"))
        root.findViewById<VideoView>(ViewIds.featureVideo).requestFocus()
        // Playback starts only once the video is prepared, and then loops.
        root.findViewById<VideoView>(ViewIds.featureVideo).setOnPreparedListener(LoopingPreparedListener)
        return root
    }
}
