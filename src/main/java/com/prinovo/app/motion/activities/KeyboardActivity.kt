/*
 * Shows the keyboard layout and logs each layout change of its full-size frame at debug level,
 * adding the listener in onCreate and removing it in onDestroy.
 */
package com.prinovo.app.motion.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.prinovo.motioz.R.id as ViewIds
import app.net.logDebug
import com.prinovo.motioz.R

class KeyboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logDebug { "KeyboardActivity onCreate" }

        setContentView(R.layout.keyboard_activity)

        findViewById<View>(ViewIds.fullsizeframe).addOnLayoutChangeListener(layoutChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        logDebug { "KeyboardActivity onDestroy" }

        findViewById<View>(ViewIds.fullsizeframe).removeOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * Although written after onCreate, it is initialised at construction, so it already exists
     * when onCreate adds it.
     */
    private val layoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // The qualified receiver reaches the activity's logDebug from inside the anonymous
            // object.
            this@KeyboardActivity.logDebug { "KeyboardActivity kbsizechange: $left $top $right $bottom" }
        }
    }
}
