/*
 * Shows a swipeable series of new-feature pages with a tab strip and a close button. onCreate
 * builds three NewFeatureInfo entries from string and raw resources and stores them in pages. It
 * then attaches an adapter that reads pages for its count and for each fragment's info, so pages
 * must be filled before the adapter is set. The tab strip is linked to the pager with no per-tab
 * setup, and the button finishes the activity.
 */
package com.prinovo.app.motion.activities.main

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.onboarding.NewFeatureFragment
import app.onboarding.NewFeatureInfo

import com.prinovo.motioz.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import com.prinovo.motioz.R.id as ViewIds

class NewFeaturePagerActivity : AppCompatActivity() {

    private var pages: List<NewFeatureInfo> = listOf()

    fun closeScreen() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_feature_pager_frag)

        val vNewCamera = NewFeatureInfo(
            getString(R.string.new_feature_camera_object),
            getString(R.string.new_feature_camera_object_text),
            R.raw.new_camera_01
        )

        val vParenting = NewFeatureInfo(
            getString(R.string.new_feature_layer_parenting),
            getString(R.string.new_feature_layer_parenting_text),
            R.raw.new_layer_parenting_02
        )

        val vViewOptions = NewFeatureInfo(
            getString(R.string.new_feature_view_options),
            getString(R.string.new_feature_view_options_text),
            R.raw.new_view_options_03
        )

        val vPages = arrayOf(vNewCamera, vParenting, vViewOptions)

        pages = vPages.toList()


        val pager = findViewById<ViewPager2>(ViewIds.pager)
        // Set the adapter
        pager.adapter = FeaturePagerAdapter(supportFragmentManager, lifecycle)
        pager.setCurrentItem(0, false)


        pager.setPageTransformer(null)
        // With three pages, a limit of 2 on each side of the current page keeps every page built
        // while swiping.
        pager.offscreenPageLimit = 2
        pager.requestDisallowInterceptTouchEvent(false)
        pager.isUserInputEnabled = true

        TabLayoutMediator(findViewById<TabLayout>(ViewIds.tablayout), pager, NoOpTabConfigurator).attach()

        findViewById<View>(ViewIds.partialScreenButton).setOnClickListener {
            closeScreen()
        }
    }

    private inner class FeaturePagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(fm, lifecycle) {
        override fun getItemCount() = pages.size
        /**
         * Each call makes a new fragment and hands it the info at that position, so position 0
         * shows the camera page.
         */
        override fun createFragment(itemPosition: Int) = NewFeatureFragment().apply { info = pages[itemPosition] }
    }

}
