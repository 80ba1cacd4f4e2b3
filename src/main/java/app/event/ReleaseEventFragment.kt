/*
 * Shows a full-screen special-event screen with two export buttons and a close button. The host
 * creates it with newInstance, which stores the export-version flag in the arguments that onCreate
 * reads back, and assigns exportId and exportSettings directly. onViewCreated wires every view: it
 * shows one of two layouts according to the flag, underlines and links the bottom message, and
 * hands a chosen export to the hosting activity before popping the back stack. It also fills in
 * the end date and remaining time of the current event from LicenseManager.
 */
package app.event

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.prinovo.motioz.R.id as ViewIds
import app.core.DateFormatter
import app.motion.ui.ExportListContract
import app.motion.ui.ExportSettings
import com.prinovo.account.LicenseManager
import com.prinovo.account.SpecialEvent
import com.prinovo.app.motion.activities.edit.GradientBGView
import com.prinovo.motioz.R
import java.util.concurrent.TimeUnit

class ReleaseEventFragment : Fragment() {
    /**
     * Stays false unless the arguments say otherwise, and decides which of the two layouts
     * onViewCreated shows.
     */
    private var forExportVersion = false
    /**
     * Both export buttons do nothing while this is null, so the host must set it before the user
     * chooses; exportSettings may stay null and is passed through unchanged.
     */
    var exportId : Int? = null
    var exportSettings : ExportSettings? = null

    companion object {
        /**
         * Keeping the flag in the arguments bundle rather than only in a field lets it be restored
         * when the system recreates the fragment.
         */
        fun newInstance(forExportVersion: Boolean) : ReleaseEventFragment {
            return ReleaseEventFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("forExportVersion", forExportVersion)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments fall back to the standard layout.
        forExportVersion = arguments?.getBoolean("forExportVersion") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.release_event_fragment, container, false)
    }

    // Consumes every touch so it does not reach the views underneath.
    private object TouchBlocker: View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    private var isEv4Theme = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<GradientBGView>(ViewIds.gradientBackground).setOnTouchListener(TouchBlocker)
        if (isEv4Theme) {
            requireView().findViewById<AppCompatImageView>(ViewIds.appNameImage).setImageDrawable(resources.getDrawable(R.drawable.ic_event_version_app_name_02, null))
            requireView().findViewById<AppCompatImageView>(ViewIds.verticalTitleImage).setImageDrawable(resources.getDrawable(R.drawable.event_vertical_title_color_02, null))
            requireView().findViewById<View>(ViewIds.accentBar1).setBackgroundColor(resources.getColor(R.color.EV4_b_k, null))
            requireView().findViewById<View>(ViewIds.accentBar2).setBackgroundColor(resources.getColor(R.color.EV4_b_k, null))
            requireView().findViewById<AppCompatTextView>(ViewIds.eventLabelText).setTextColor(resources.getColor(R.color.EV4_b_k, null))
            requireView().findViewById<View>(ViewIds.cardBackground1).setBackgroundResource(R.drawable.round_rect5dp_ev4_b_bg1)
            requireView().findViewById<View>(ViewIds.cardBackground2).setBackgroundResource(R.drawable.round_rect5dp_ev4_b_bg2_with_border)
            requireView().findViewById<View>(ViewIds.cardBackground3).setBackgroundResource(R.drawable.round_rect5dp_ev4_b_bg2_with_border)
            requireView().findViewById<View>(ViewIds.cardBackground4).setBackgroundResource(R.drawable.round_rect5dp_ev4_b_bg1)
            requireView().findViewById<AppCompatTextView>(ViewIds.cardBadge1).setBackgroundResource(R.drawable.round_rect3dp_ev4_b_k)
            requireView().findViewById<AppCompatTextView>(ViewIds.cardBadge2).setBackgroundResource(R.drawable.round_rect3dp_ev4_b_k)
            requireView().findViewById<AppCompatTextView>(ViewIds.bottomMessageText).setTextColor(resources.getColor(R.color.EV4_b_k, null))
            requireView().findViewById<AppCompatButton>(ViewIds.primaryExportButton).setBackgroundDrawable(resources.getDrawable(R.drawable.round_rect500dp_ev4_b_k, null))
        }
        // Exactly one of the two layouts is visible, and INVISIBLE keeps the hidden one's space in
        // the layout.
        requireView().findViewById<LinearLayout>(ViewIds.exportVersionLayout).visibility = if (forExportVersion) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<LinearLayout>(ViewIds.standardLayout).visibility = if (!forExportVersion) View.VISIBLE else View.INVISIBLE

        val text = getString(R.string.event_bottom_msg)
        val spannableString = SpannableString(text)
        // The span covers 26 characters, the length of the searched literal, starting where that
        // literal appears in the localized message; tapping anywhere on the text view opens the
        // address, not only the underlined part.
        val indexBegin = text.indexOf("https://x.example/allfree4")
        spannableString.setSpan(UnderlineSpan(), indexBegin, indexBegin + 26, 0)
        requireView().findViewById<AppCompatTextView>(ViewIds.bottomMessageText).text = spannableString
        requireView().findViewById<AppCompatTextView>(ViewIds.bottomMessageText).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/allfree4"))
            startActivity(intent)
        }

        // The primary button passes false and the secondary passes true as the third argument of
        // onExportSelected; the activity must implement ExportListContract.ExportListener or the
        // cast throws.
        requireView().findViewById<AppCompatButton>(ViewIds.primaryExportButton).setOnClickListener {
            // Returning early leaves the fragment open when no export has been chosen.
            val id = exportId ?: return@setOnClickListener
            (activity as ExportListContract.ExportListener).onExportSelected(id, exportSettings, false)
            // The screen closes only after the listener call, so the activity receives the
            // selection while this fragment is still attached.
            parentFragmentManager.popBackStack()
        }
        requireView().findViewById<AppCompatButton>(ViewIds.secondaryExportButton).setOnClickListener {
            val id = exportId ?: return@setOnClickListener
            (activity as ExportListContract.ExportListener).onExportSelected(id, exportSettings, true)
            parentFragmentManager.popBackStack()
        }
        requireView().findViewById<LinearLayoutCompat>(ViewIds.closeButton).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // first throws NoSuchElementException when no license info carries the current event, so
        // such an entry must exist before this screen opens.
        LicenseManager.licenseInfos.first { it.specialEvent != null && it.specialEvent.eventId == SpecialEvent.currentEventId() }.specialEvent?.let { event ->
            requireView().findViewById<AppCompatTextView>(ViewIds.untilDateText).text = getString(R.string.until_date, DateFormatter.format(event.getEventEnd()))
            // toDays and toHours truncate. With 30 hours left, dayDiff is 1 and the days plural is
            // shown. With 5 hours left, dayDiff is 0 and hourDiff is 5, which picks the hours
            // plural. With under an hour left, or after the end when both values are negative, the
            // fixed under-one-hour string is used.
            val dayDiff = TimeUnit.MILLISECONDS.toDays(event.getEventEnd() - System.currentTimeMillis())
            val hourDiff = TimeUnit.MILLISECONDS.toHours(event.getEventEnd() - System.currentTimeMillis())
            requireView().findViewById<AppCompatTextView>(ViewIds.remainingTimeText).text = if (dayDiff > 0) resources.getQuantityString(R.plurals.event4_after_days, dayDiff.toInt(), dayDiff.toInt())
            else if (hourDiff >= 1) resources.getQuantityString(R.plurals.event4_after_hours, hourDiff.toInt(), hourDiff.toInt())
            else getString(R.string.event4_under_one_hour)
        }
        // The base call runs last, after all listeners and texts have been set.
        super.onViewCreated(view, savedInstanceState)
    }
}
