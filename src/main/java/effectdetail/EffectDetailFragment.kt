/*
 * Builds the effect detail screen in code: it looks up the effect by id, stacks the name, a
 * members-only note, an optional preset code, the description and tag images in a vertical list,
 * and wraps them in a scroll view. The scroll view starts at scale zero and grows to full size
 * over 200 ms around the pivot given as the origin. newInstance writes the arguments that
 * onCreateView reads back under the same keys.
 */
package effectdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.account.billing.EffectIdSets
import app.effects.ui.createTagBitmap
import app.localization.localize
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.motioz.R

/**
 * The details of one catalogue effect: its name, whether it is for members, its description and
 * its tags. It opens from the point (originX, originY); opened from the editor, a tap closes it.
 */
class EffectDetailFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = requireArguments()
        // A missing id argument throws; an unknown id gives null and leaves the list empty, with
        // only the background shown.
        val effect = visualEffectById(args.getString(ARG_EFFECT_ID)!!)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (effect != null) {
            content.addView(TextView(context).apply { id = R.id.effectName; text = effect.localizedStrings.localize(context, effect.name) })
            if (effect.id in EffectIdSets.memberEffectIds()) content.addView(TextView(context).apply { setText(R.string.effect_members_only) })
            // An empty preset code adds no row.
            args.getString(ARG_PRESET_CODE)?.takeIf { it.isNotEmpty() }?.let { code -> content.addView(TextView(context).apply { text = code }) }
            content.addView(TextView(context).apply { id = R.id.effectDesc; text = effect.localizedStrings.localize(context, effect.desc) })
            content.addView(LinearLayout(context).apply {
                for (tag in effect.tags) addView(ImageView(context).apply { setImageBitmap(tag.createTagBitmap(resources)) })
            })
        }
        return ScrollView(context).apply {
            setBackgroundColor(context.getColor(R.color.S9))
            // Being clickable, the view takes taps itself; opened from the editor, a tap also pops
            // the back stack.
            isClickable = true
            if (args.getBoolean(ARG_FROM_EDITOR)) setOnClickListener { parentFragmentManager.popBackStack() }
            addView(content)
            // The origin becomes the pivot in this view's own coordinates, so the zoom grows out
            // of that point.
            pivotX = args.getInt(ARG_ORIGIN_X).toFloat()
            pivotY = args.getInt(ARG_ORIGIN_Y).toFloat()
            scaleX = 0f
            scaleY = 0f
            animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }
    }

    companion object {
        private const val ARG_EFFECT_ID = "effectId"
        private const val ARG_ORIGIN_X = "originX"
        private const val ARG_ORIGIN_Y = "originY"
        private const val ARG_PRESET_CODE = "presetCode"
        private const val ARG_FROM_EDITOR = "fromEditor"

        fun newInstance(effectId: String, originX: Int, originY: Int, presetCode: String, fromEditor: Boolean) = EffectDetailFragment().apply {
            arguments = bundleOf(ARG_EFFECT_ID to effectId, ARG_ORIGIN_X to originX, ARG_ORIGIN_Y to originY,
                ARG_PRESET_CODE to presetCode, ARG_FROM_EDITOR to fromEditor)
        }
    }
}
