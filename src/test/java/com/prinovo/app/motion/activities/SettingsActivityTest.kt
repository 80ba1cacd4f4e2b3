package com.prinovo.app.motion.activities

import android.widget.Switch
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.motioz.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun aSettingChangedOnTheScreenIsKeptAfterARestart() {
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        first.get().findViewById<Switch>(R.id.testEEA).performClick()
        first.pause().stop().destroy()

        assertTrue(AppPreferences.testEEA)
        val second = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(second.findViewById<Switch>(R.id.testEEA).isChecked)
    }
}
