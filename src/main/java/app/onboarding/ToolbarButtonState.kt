/*
 * Groups a toolbar ImageButton with its group position, group size and delegate views.
 */
package app.onboarding

import android.view.View
import android.widget.ImageButton

class ToolbarButtonState(val view: ImageButton, val groupIndex: Int, val groupSize: Int, val delegates: List<View>)
