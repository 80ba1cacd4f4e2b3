/*
 * Holds one feature's label, icon and flags; when labelRes is 0, FeatureAdapter shows label
 * instead.
 */
package app.feature

import android.net.Uri

data class FeatureInfo(
        val labelRes: Int = 0,
        val label: String = "", // when labelRes == 0
        val icon: Uri = Uri.EMPTY,
        val membersOnly: Boolean = false,
        val blurThumb:Int=0
)
