/*
 * Binds three controls to AppPreferences: a switch for useFirebaseEmulator that also enables or
 * disables the address field, the address text field, and a switch for testEEA. Each control is
 * loaded from the stored value before its listener is attached, so the initial load writes nothing
 * back.
 */
package settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R

/** The settings kept in AppPreferences that the app reads: each change is stored at once. */
class SettingsFragment : Fragment() {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.settings_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up first because the switch below sets its enabled state both when loaded and on
        // every toggle.
        val address = view.findViewById<EditText>(R.id.firebaseEmulatorAddress)
        view.findViewById<Switch>(R.id.useFirebaseEmulator).apply {
            isChecked = AppPreferences.useFirebaseEmulator
            // The address is editable only while the emulator switch is on.
            address.isEnabled = isChecked
            setOnCheckedChangeListener { _, checked ->
                AppPreferences.useFirebaseEmulator = checked
                address.isEnabled = checked
            }
        }
        // Set before the watcher is added, so loading the stored text does not trigger a write.
        address.setText(AppPreferences.firebaseEmulatorAddress)
        address.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Stored on every edit, with surrounding whitespace trimmed.
                AppPreferences.firebaseEmulatorAddress = s.toString().trim()
            }
        })
        view.findViewById<Switch>(R.id.testEEA).apply {
            isChecked = AppPreferences.testEEA
            // Only persisted; nothing else on this screen reacts to it.
            setOnCheckedChangeListener { _, checked -> AppPreferences.testEEA = checked }
        }
    }
}
