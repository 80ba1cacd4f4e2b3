/*
 * Holds one tab's container, button and optional indicator with a factory for its fragment, which
 * starts as null.
 */
package com.prinovo.app.motion.activities.main

import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

internal class FragmentTab(
    val container: FrameLayout,
    val button: View,
    val indicator: View?,
    makeFragment: () -> Fragment
) {
    val fragmentFactory = makeFragment
    var fragment: Fragment? = null
}
