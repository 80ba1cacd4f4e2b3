package com.prinovo.app.motion.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.r_2
import app.features.MediaDetailFragment
import media.TabItem

class MembershipPagerAdapter(fm: FragmentManager) : r_2(fm) {

    private var items: List<TabItem> = ArrayList()

    fun setItems(value: List<TabItem>) {
        val lItems = value.toMutableList()
        // Bucket tabs are dropped first, so positions and getItemAt index only the remaining tabs.
        lItems.removeAll(IsBucketPredicate)
        this.items = lItems.toList()
    }

    override fun c(): Int = items.size

    override fun q(position: Int): Fragment {
        return MediaDetailFragment.factory.newInstance(items[position])
    }

    fun getItems(): List<TabItem> = items

    fun getItemAt(position: Int): TabItem {
        return items[position]
    }
}
