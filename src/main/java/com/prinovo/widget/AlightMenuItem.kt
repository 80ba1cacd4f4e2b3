/*
 * Describes one menu entry as an immutable value: display flags, label, optional icon or swatch, a
 * click action or child-selection callback, required license benefits, and nested children for
 * inline, dropdown or radio groups. Every field has a default, so callers set only what differs.
 */
package com.prinovo.widget

import android.graphics.drawable.Drawable
import com.prinovo.account.LicenseBenefit
import com.prinovo.app.motion.scene.SolidColor

internal data class AlightMenuItem(
  val type: ItemType = ItemType.Normal,
  val icon: Drawable? = null,
  val addTopDividier: Boolean = false,
  val selectionBar: Boolean = false,
  val centered: Boolean = false,
  val separateBackground: Boolean = false,
  val enabled: Boolean = true,
  val label: String = "",
  val checked: Boolean = false,
  val action: (() -> Unit)? = null,
  val onChildSelected: ((Int) -> Unit)? = null,
  val actionId: Int = 0,
  val selectedOption: Int = 0,
  val children: List<AlightMenuItem> = listOf(),
  val requiredBenefits: Set<LicenseBenefit> = emptySet(),
  val swatch: SolidColor? = null,
  val selected: Boolean = false
) {
  enum class ItemType {
    Normal, Inline, Dropdown, Radio
  }
}
