/*
 * Shows a slide-up popup that lists trial items for a project's scene, with buttons to close it or
 * open the purchase screen. newInstance puts the project ID into the arguments, and onCreate reads
 * and unserializes that project's scene. onViewCreated wires the buttons, fills the list and
 * registers a layout listener, which calls showPopup once the popup has been measured. Closing
 * runs hidePopup, which slides the popup away and then pops the back stack. Both animations share
 * the animating flag, so a new slide is refused while one is running.
 */
package app.motion.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.billing.toBenefitFlags
import com.prinovo.motioz.R.id as ViewIds
import app.core.ProjectFiles
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.activities.PurchaseActivity
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.filteringTrialItems
import com.prinovo.app.motion.scene.serializer.unserializeScene
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import java.io.Serializable

class TrialFragment : Fragment() {
    /**
     * Stays null when the ID, the context or the project file is missing; onViewCreated then lists
     * default items.
     */
    private var scene: Scene? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val projectID = arguments?.getString("projectID")
        if (projectID != null) {
            scene = context?.let {
                ProjectFiles.projectFile(it, projectID)?.readText()?.let { text -> unserializeScene(text) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.trial_list_frag, container, false)
    }

    /**
     * Raised on each animation frame and cleared on end or cancel; showPopup and hidePopup return
     * at once while it is set.
     */
    private var animating = false

    private fun hidePopup(popup: View) {
        if (animating) {
            return
        }
        // Moves the view's top edge down from its top to its bottom over 200 ms, shrinking it to
        // zero height; e.g. top 400 and bottom 1000 animate from 400 to 1000.
        val slide = ValueAnimator.ofInt(popup.top, popup.bottom)
        slide.addUpdateListener {
            animating = true
            popup.top = it.animatedValue as Int
        }
        slide.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                animating = false
                // The fragment is left only after the slide ends; a cancelled slide clears the
                // flag but does not pop.
                fragmentManager?.popBackStack()
            }

            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {
                animating = false
            }

            override fun onAnimationStart(animation: Animator?) {}
        })
        slide.duration = 200
        slide.start()
    }

    private fun showPopup(popup: View) {
        if (animating) {
            return
        }
        // The reverse run starts the top at the bottom edge, so the view first shows with no
        // height and grows back up to its laid-out top.
        val slide = ValueAnimator.ofInt(popup.bottom, popup.top)
        slide.addUpdateListener {
            animating = true
            popup.top = it.animatedValue as Int
        }
        slide.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                animating = false
            }

            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {
                animating = false
            }

            override fun onAnimationStart(animation: Animator?) {}
        })
        slide.duration = 200
        slide.start()
    }

    // Builds the purchase screen intent; each extra is put by the type of its value.
    private fun purchaseActivity(benefits: Any?): Intent {
        val intent = Intent(activity, PurchaseActivity::class.java)
        // showNoThanks takes the Boolean branch, while benefits goes through whichever branch its
        // runtime type matches.
        val extras = arrayOf<Pair<String, Any?>>("benefits" to benefits, "showNoThanks" to false)
        for ((key, value) in extras) {
            // String is tested before CharSequence, so strings take the String overload; a null
            // value or an unlisted type matches no branch and throws
            // UnsupportedOperationException.
            when (value) {
                is String -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Byte -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is FloatArray -> intent.putExtra(key, value)
                is DoubleArray -> intent.putExtra(key, value)
                is ShortArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is ByteArray -> intent.putExtra(key, value)
                is CharArray -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw UnsupportedOperationException()
            }
        }
        return intent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(ViewIds.dismissArea).setOnClickListener {
            hidePopup(requireView().findViewById(ViewIds.trialPopupView))
        }
        requireView().findViewById<ImageButton>(ViewIds.closeButton).setOnClickListener {
            hidePopup(requireView().findViewById(ViewIds.trialPopupView))
        }
        requireView().findViewById<AppCompatButton>(ViewIds.purchaseButton).setOnClickListener {
            // Uses request code 1; the popup slides away at once, without waiting for the purchase
            // result.
            startActivityForResult(
                purchaseActivity(LicenseBenefit.allBenefits().toBenefitFlags()),
                1)
            hidePopup(requireView().findViewById(ViewIds.trialPopupView))
        }
        requireView().findViewById<RecyclerView>(ViewIds.trialList).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        LicenseManager.licenseBenefits.contains(LicenseBenefit.AdvancedEasing)
        LicenseManager.licenseBenefits.contains(LicenseBenefit.MemberEffects)
        // Falls back to the default benefit items when no scene was loaded or filtering gives
        // null.
        var items = scene?.filteringTrialItems() ?: EditFragmentHelper.defaultBenefitItems(this)
        // Both filters are switched off, so every trial item is listed.
        if (false && true) {
            val newItems = ArrayList<ListItem>()
            for (item in items) {
                if (item.benefit == LicenseBenefit.AdvancedEasing) {
                    newItems.add(item)
                }
            }
            items = newItems
        } else if (true && false) {
            val newItems = ArrayList<ListItem>()
            for (item in items) {
                if (item.benefit == LicenseBenefit.MemberEffects) {
                    newItems.add(item)
                }
            }
            items = newItems
        }
        (requireView().findViewById<RecyclerView>(ViewIds.trialList)).adapter = EffectListAdapter(items)
        // The popup's top is only meaningful after layout, so the slide-in waits for a global
        // layout pass.
        val containerView = requireView().findViewById<View>(ViewIds.trialPopupView)
        val listener = TrialPopupLayoutListener(containerView,this)
        containerView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    class TrialPopupLayoutListener(private val view: View, private val owner: TrialFragment): ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            // Layout passes may run before the view has a size, so the listener stays until both
            // dimensions are positive; it then removes itself so the popup slides in only once.
            if (this.view.measuredWidth > 0 && this.view.measuredHeight > 0) {
                this.view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // findViewById on a view checks its own ID first, so this finds the container
                // itself, which must be a ConstraintLayout for the cast to succeed.
                this.owner.showPopup((this.view as ConstraintLayout).findViewById<ConstraintLayout>(ViewIds.trialPopupView))
            }
        }
    }

    companion object {
        /**
         * The project ID travels in the arguments bundle, which the framework keeps when it
         * recreates the fragment, and onCreate reads it back under the same key.
         */
        fun newInstance(projectID: String): TrialFragment {
            val f = TrialFragment()
            f.arguments = Bundle().apply {
                putString("projectID", projectID)
            }
            return f
        }
    }
}
