package app.layers

import androidx.recyclerview.widget.RecyclerView

/**
 * Runs action on each attached child's holder, skipping children where getChildViewHolder returns null.
 */
inline fun RecyclerView.forEachViewHolder(action: RecyclerView.ViewHolder.()-> Unit): Unit {
    val childs = childCount
    if (childs > 0) for (t in 0 until childs) {
        getChildViewHolder(getChildAt(t))?.run {
            action()
        }
    }
}
