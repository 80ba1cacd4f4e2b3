/*
 * Turns on the testEEA switch in a settings screen opened from the home screen. It then checks the
 * stored preference and that a second settings screen opened the same way shows the switch already
 * checked.
 */
package com.prinovo.app.motion.activities

import android.widget.Switch
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import host.openFromHome
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun aSettingChangedFromTheHomeScreenIsKeptWhenTheScreenOpensAgain() {
        openFromHome<SettingsActivity>(R.id.settingsButton).findViewById<Switch>(R.id.testEEA).performClick()

        assertTrue(AppPreferences.testEEA)
        // A newly opened screen is expected to read the stored value back into its switch.
        assertTrue(openFromHome<SettingsActivity>(R.id.settingsButton).findViewById<Switch>(R.id.testEEA).isChecked)
    }
}
