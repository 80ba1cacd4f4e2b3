/*
 * A full-screen cover fragment that inflates cover_fragment and, based on one boolean argument
 * stored by newInstance, either closes itself on tap or swallows touches.
 */
package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.disableTouch
import com.prinovo.motioz.R

class CoverFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or a missing key read as false, so a fragment built without
        // newInstance blocks touch instead of dismissing.
        if (arguments?.getBoolean("tapToDismiss") == true) {
            view.setOnClickListener {
                fragmentManager?.popBackStack()
            }
        } else {
            view.disableTouch()
        }
    }

    companion object {
        fun newInstance(tapToDismiss: Boolean) =
            CoverFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("tapToDismiss", tapToDismiss)
                }
            }
    }
}
