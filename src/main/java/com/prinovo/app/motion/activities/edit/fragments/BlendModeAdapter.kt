/*
 * Binds a fixed list of blend mode entries into rows. Each row shows a rounded-corner copy of its
 * icon and its label, and is activated when its mode equals blendingMode. A tap assigns the tapped
 * mode to blendingMode, whose setter rebinds every row so the activated state moves. The new mode
 * is then passed to onBlendingModeChange, which runs only when the mode really changes.
 */
package com.prinovo.app.motion.activities.edit.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.app.motion.scene.BlendingMode
import com.prinovo.motioz.R
import kotlin.math.min

internal class BlendModeAdapter(
        initialBlenidngMode: BlendingMode,
        val onBlendingModeChange: (BlendingMode) -> Unit,
        val items: List<BlendModeEntry>
) : RecyclerView.Adapter<BlendModeAdapter.BlendModeViewHolder>() {

    /**
     * The setter rebinds only on a real change, so assigning the mode it already holds, as the
     * CategoryAdapter callback does right after a tap, costs nothing.
     */
    var blendingMode: BlendingMode = initialBlenidngMode
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlendModeViewHolder {
        return BlendModeViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.blend_mode, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BlendModeViewHolder, position: Int) {
        with(holder.itemView) {
            // Redraw the icon into a fresh bitmap with rounded corners
            val source = BitmapFactory.decodeResource(resources, items[position].icon)
            val dest = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(dest)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The destination has the source's exact size, so the shader paints source pixels one
            // to one and CLAMP never has to extend edges.
            paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            dest.eraseColor(0)
            // The corner radius is one sixth of the shorter side; a 120x90 icon gets a 15px
            // radius.
            val p = min(dest.width, dest.height) / 6f
            canvas.drawRoundRect(0f, 0f, dest.width.toFloat(), dest.height.toFloat(), p, p, paint)
            findViewById<ImageView>(ViewIds.blendModeIcon).setImageBitmap(dest)
            findViewById<TextView>(ViewIds.blendModeLabel).setText(items[position].label)
            // The activated state is what marks the entry for the current mode as selected.
            setActivated(this@BlendModeAdapter.blendingMode == items[position].blendingMode)
            setOnClickListener {
                val newBlendingMode = items[position].blendingMode
                if (this@BlendModeAdapter.blendingMode != newBlendingMode) {
                    // The property is set before the callback, so all rows are already rebound
                    // with the new selection when the listener sees the mode.
                    this@BlendModeAdapter.blendingMode = newBlendingMode
                    onBlendingModeChange.invoke(newBlendingMode)
                }
            }
        }
    }

    override fun getItemCount() = items.size

    class BlendModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
