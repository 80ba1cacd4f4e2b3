/*
 * Shows the privacy-policy consent screen and records the user's agreement in AppPreferences. The
 * boolean extra "policyUpdate" switches it into a mode where the screen cannot be left without
 * agreeing: back is ignored and the disagree button only shows a dialog. Tapping the personal-info
 * row slides PersonalInfoFragment over the screen. Agreeing stores the flag and POLICY_VERSION,
 * returns result code 151 and finishes.
 */
package com.prinovo.app.motion.activities

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentContainerView
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import app.features.PersonalInfoFragment
import com.prinovo.motioz.R.id as ViewIds

class PrivacyPolicyActivity : AppCompatActivity() {
    /**
     * Read from the intent in onCreate; while true, both back and disagree leave the user on this
     * screen.
     */
    private var policyUpdate: Boolean = false

    override fun onBackPressed() {
        // Returning without calling super also keeps back from popping PersonalInfoFragment off
        // the back stack in this mode.
        if (policyUpdate) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        // A missing intent or extra both fall back to false, the normal first-consent mode.
        policyUpdate = intent?.getBooleanExtra("policyUpdate", false) ?: false
        if (policyUpdate) {
            findViewById<AppCompatButton>(ViewIds.disagreeButton).text = getString(R.string.agree_popup_update_not_agree)
        }

        findViewById<AppCompatTextView>(ViewIds.personalInfoDetail).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_dark, 0)
        findViewById<AppCompatTextView>(ViewIds.personalInfoDetail).setOnClickListener {
            // The same show and hide animators are used for the enter and exit pair and for the
            // pop pair, so the sheet looks the same whether it is opened, closed or popped.
            supportFragmentManager.beginTransaction().setCustomAnimations(
                R.animator.option_sheet_show,
                R.animator.option_sheet_hide,
                R.animator.option_sheet_show,
                R.animator.option_sheet_hide)
                    .add(findViewById<FragmentContainerView>(ViewIds.fragmentContainer).id, PersonalInfoFragment())
                    .addToBackStack("PersonalInfoDefailFragment")
                    .commit()
        }

        // Without LinkMovementMethod, links produced from the HTML below would be drawn but not
        // respond to taps.
        findViewById<AppCompatTextView>(ViewIds.termsText).movementMethod = LinkMovementMethod.getInstance()
        // The string resource writes tags with square brackets, so "[b]" becomes "<b>" before
        // parsing.
        val htmlPrivacy = getString(R.string.agree_tos_and_privacy_policy).replace("[","<").replace("]",">")
        // The overload that takes FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices
        // use the single-argument form.
        val privacyText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlPrivacy, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(htmlPrivacy)
        }
        findViewById<AppCompatTextView>(ViewIds.termsText).text = privacyText

        // Each check toggles its own activated state; nothing here requires it to be set before
        // agreeing.
        findViewById<AppCompatImageView>(ViewIds.agreeCheck).setOnClickListener { v ->
            v.isActivated = !v.isActivated
        }
        findViewById<ImageView>(ViewIds.personalInfoCheck).setOnClickListener { v ->
            v.isActivated = !v.isActivated
        }
        findViewById<ImageView>(ViewIds.termsCheck).setOnClickListener { v ->
            v.isActivated = !v.isActivated
        }

        findViewById<AppCompatButton>(ViewIds.agreeButton).setOnClickListener {
            // Marks all three checks as agreed, whatever state the user left them in.
            listOf<ImageView>(
                findViewById<AppCompatImageView>(ViewIds.agreeCheck),
                findViewById<ImageView>(ViewIds.personalInfoCheck),
                findViewById<ImageView>(ViewIds.termsCheck)).forEach {
                it.isActivated = true
            }

            AppPreferences.agreedPrivacy = true
            AppPreferences.agreedPrivacyPolicyVersion = POLICY_VERSION
            // Callers tell agreement apart by result code 151.
            setResult(151)
            finish()
        }
        findViewById<AppCompatButton>(ViewIds.disagreeButton).setOnClickListener {
            if (policyUpdate) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.agree_popup_update_not_agree_desc)
                        .setPositiveButton(R.string.button_ok, { dialog, _ ->
                            dialog.dismiss()
                        }).create().show()
            } else {
                // Finishing without setResult leaves the caller with the default canceled result.
                finish()
            }
        }
    }

    companion object {
        /** The version of the policy this screen shows; a signed-in user who agreed to an older one is asked again. */
        const val POLICY_VERSION = 3
    }
}
