/*
 * Opens a color picker popup when a color swatch is clicked and keeps the scene element in step
 * with it. Each color change repaints the swatch and, if an accessor was given, writes the color
 * as a keyed value into the edited element. The palette button hands off to ColorPickerActivity
 * for a result, and the spoid callbacks switch the scene holder's edit mode. While the popup is
 * open, the panel's ColorView holds the picker widget, and dismissing the popup clears it again.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.frames.ColorPickerDialog
import com.prinovo.app.motion.activities.ColorPickerActivity
import com.prinovo.app.motion.activities.edit.ColorView
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget.ColorChangeCallback
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget.ColorPickRequestListener
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget.OnSpoidEventListener
import com.prinovo.app.motion.scene.Keyable
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.copyWithValueForTime
import com.prinovo.app.motion.scene.userparam.UserParameter
import com.prinovo.motioz.R
import com.prinovo.app.motion.activities.edit.fragments.EditFragmentHelper
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.app.motion.lens.Lens as PropertyAccessor

internal class ColorViewClickListener(private val fragment: ParamEditFragment, private val panel: ParamEditFragment.ParamEditor.ParamPanel, private val parameter: UserParameter, private val editor: ParamEditFragment.ParamEditor?, private val nameView: TextView, private val itemView: View?, private val name: String?, private val accessor: PropertyAccessor<SceneElement, Keyable<SolidColor>>?) : View.OnClickListener {
    override fun onClick(view: View) {
        // A fragment with no activity ignores the click, so no dialog is built.
        val activity: FragmentActivity = this.fragment.activity ?: return
        ParamEditFragment.ParamEditor.ParamPanel.bindParam(this.fragment, this.parameter, this.editor, this.nameView, this.itemView, this.name)
        val cv = view as ColorView
        val initialColor = cv.color
        val dlg = ColorPickerDialog(activity, initialColor)
        dlg.widget.setOnColorChangeListener(object : ColorChangeCallback {
            override fun onColorChanged(color: Int) {
                // The swatch is repainted even when no accessor is set, so in that case only the
                // display changes.
                cv.color = color

                val accessor = this@ColorViewClickListener.accessor
                if (accessor != null) {
                    // Each 0–255 channel becomes a 0–1 float; for example, 0x80FF0000 gives red
                    // 1.0, green 0, blue 0 and alpha 128/255 ≈ 0.502. The value is stored at the
                    // fragment's keyframe time.
                    EditFragmentHelper.applyEdit(this@ColorViewClickListener.fragment) { scene, el ->
                        accessor.update(el) { k -> k.copyWithValueForTime(scene, el, EditFragmentHelper.keyframeTime(this@ColorViewClickListener.fragment), SolidColor(
                            Color.red(color) / 255f,
                            Color.green(color) / 255f,
                            Color.blue(color) / 255f,
                            Color.alpha(color) / 255f)) }
                    }
                }
            }
        })
        dlg.widget.setPalletteClickListener(object : ColorPickRequestListener {
            override fun onColorPickRequested(color: Int) {
                this@ColorViewClickListener.fragment.startActivityForResult(Intent(this@ColorViewClickListener.fragment.activity, ColorPickerActivity::class.java).apply {
                    putExtra("CURRENT_COLOR", color)
                    putExtra("ALLOW_ALPHA", dlg.widget.getAllowAlpha())
                    // A null accessor is sent as the text "null", since toString is called on a
                    // nullable value.
                    putExtra("COLOR_LENS", this@ColorViewClickListener.accessor.toString())
                }, 100)
            }
        })
        dlg.widget.setSpoidEventListener(object : OnSpoidEventListener {
            override fun onSpoidTouchEnd() {
                // When the spoid touch ends, the holder's editEnv is replaced by a copy built with
                // editmode_spoid; a touch start uses editmode_spoid_drag instead.
                EditFragmentHelper.getSceneHolder(this@ColorViewClickListener.fragment)?.apply { EditFragmentHelper.getSceneHolder(this@ColorViewClickListener.fragment)?.editEnv = editEnv.copy(R.id.editmode_spoid) }
            }

            override fun onSpoidTouchStart() {
                EditFragmentHelper.getSceneHolder(this@ColorViewClickListener.fragment)?.apply { EditFragmentHelper.getSceneHolder(this@ColorViewClickListener.fragment)?.editEnv = editEnv.copy(R.id.editmode_spoid_drag) }
            }

            // Moves change nothing here; only touch start and touch end switch the edit mode.
            override fun onSpoidMove() {
            }
        })
        dlg.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // Detaches the widget from the panel's ColorView once the popup closes, undoing
                // the assignment made before show.
                this@ColorViewClickListener.panel.view.findViewById<ColorView>(ViewIds.colorView).colorWidget = null
            }
        })
        // The scene holder and the ColorView link are set before show, so the widget is wired up
        // when it appears.
        dlg.widget.setSceneHolder(EditFragmentHelper.getSceneHolder(this.fragment))
        this.panel.view.findViewById<ColorView>(ViewIds.colorView).colorWidget = dlg.widget
        dlg.show(view)
    }
}
