/*
 * Shows settings by putting a SettingsFragment into the settingsFragmentHolder container of
 * activity_settings. The back button in the layout finishes the activity.
 */
package com.prinovo.app.motion.activities

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.motioz.R
import settings.SettingsFragment

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<ImageButton>(ViewIds.settings_back_button).setOnClickListener { finish() }
        supportFragmentManager.beginTransaction().replace(R.id.settingsFragmentHolder, SettingsFragment()).commit()
    }
}
