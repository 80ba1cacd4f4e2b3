/*
 * Shows description text with clickable links and a back button. After inflation, the
 * bracket-marked string resource is rewritten into HTML and rendered, and the back button pops the
 * parent fragment manager's back stack.
 */
package app.features

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.motioz.R

class PersonalInfoFragment : androidx.fragment.app.Fragment() {
    /**
     * Inflates without attaching, because the fragment manager adds the view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.personal_info_detail_fragment, container, false)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // inner text for movement
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.descriptionText).movementMethod =
            LinkMovementMethod.getInstance()
        // used to set the html text to be formatted properly
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.descriptionText).text = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Brackets become angle brackets before parsing, so [b]x[/b] renders as bold x; legacy
            // mode is used from API 24 on.
            android.text.Html.fromHtml(
                getString(R.string.personal_info_desc2).replace("[", "<").replace("]", ">"),
                android.text.Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            // Older APIs only offer the one-argument fromHtml.
            android.text.Html.fromHtml(
                getString(R.string.personal_info_desc2).replace("[", "<").replace("]", ">")
            )
        }
        requireView().findViewById<androidx.appcompat.widget.AppCompatImageButton>(ViewIds.backButton).setOnClickListener(object :
            android.view.View.OnClickListener {
            /**
             * click - send this fragment to be killed
             */
            override fun onClick(p0: android.view.View?) {
                // Pops the top entry of the parent fragment manager's back stack; if the stack is
                // empty, nothing is popped.
                parentFragmentManager.popBackStack()
            }
        })
    }
}
