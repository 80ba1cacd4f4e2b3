/*
 * Feeds a fragment pager one MediaDetailFragment per tab and keeps only tabs not of bucket type.
 * setItems replaces the list, and getItem builds each page from the tab at its position.
 */
package com.prinovo.app.motion.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.features.MediaDetailFragment
import media.TabItem

class MembershipPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private var items: List<TabItem> = ArrayList()

    /**
     * Filters a mutable copy, so the caller's list is left as passed.
     */
    fun setItems(value: List<TabItem>) {
        val lItems = value.toMutableList()
        lItems.removeAll(IsBucketPredicate)
        this.items = lItems.toList()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Fragment {
        return MediaDetailFragment.Factory.newInstance(items[position])
    }

    fun getItems(): List<TabItem> = items

    fun getItemAt(position: Int): TabItem {
        return items[position]
    }
}
