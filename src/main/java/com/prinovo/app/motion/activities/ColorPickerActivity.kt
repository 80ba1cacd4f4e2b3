package com.prinovo.app.motion.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.prinovo.app.motion.activities.edit.widgets.ColorPickerWidget
import com.prinovo.motioz.R

/**
 * The full-screen colour picker, started for result (request 100) with the extras CURRENT_COLOR,
 * ALLOW_ALPHA and COLOR_LENS (which parameter the colour is for). Done returns COLOR and the
 * COLOR_LENS it was given.
 */
class ColorPickerActivity : AppCompatActivity() {
    lateinit var colorPicker: ColorPickerWidget

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        colorPicker = ColorPickerWidget(this).apply {
            setAllowAlpha(intent.getBooleanExtra("ALLOW_ALPHA", true))
            setColor(intent.getIntExtra("CURRENT_COLOR", 0xFFFFFFFF.toInt()))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(colorPicker, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(Button(context).apply {
                id = R.id.colorPickerDone
                setText(android.R.string.ok)
                setOnClickListener { done() }
            })
        })
    }

    private fun done() {
        setResult(RESULT_OK, Intent()
            .putExtra("COLOR", colorPicker.getColor())
            .putExtra("COLOR_LENS", intent.getStringExtra("COLOR_LENS")))
        finish()
    }
}
