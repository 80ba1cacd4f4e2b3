/*
 * A tab setup strategy that leaves every tab as TabLayoutMediator created it, setting no text or
 * icon.
 */
package com.prinovo.app.motion.activities.main

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

internal object NoOpTabConfigurator : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) = Unit
}
