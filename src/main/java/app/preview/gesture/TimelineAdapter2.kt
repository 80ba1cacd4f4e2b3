package app.preview.gesture

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.SceneHolderState
import com.prinovo.motioz.R

/** A row the layer list can lift while it is dragged. */
interface DraggableViewHolder {
    fun onItemSelected()
    fun onItemCleared()
}

/**
 * The editor's layer list: one row per layer of the scene being edited, by label, the top layer
 * first. Tapping a row hands its layer's id to [onLayerTapped]; dragging a row moves the layer.
 */
class TimelineAdapter2(
    private val sceneHolder: SceneHolder,
    private val onLayerTapped: (Long) -> Unit
) : RecyclerView.Adapter<LabeledRowHolder>() {
    private var recyclerView: RecyclerView? = null

    private val sceneListener: (SceneHolderState) -> Unit = { notifyDataSetChanged() }

    override fun getItemCount() = sceneHolder.scene.elements.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LabeledRowHolder(parent.inflateLayout(R.layout.timeline_layer_row))

    override fun onBindViewHolder(holder: LabeledRowHolder, position: Int) {
        val elements = sceneHolder.scene.elements
        holder.bind(elements[elements.size - position - 1].label, position, elements.size) { index ->
            onLayerTapped(sceneHolder.scene.elements[index].id)
        }
    }

    /** Selects the layer [id] and brings its row into view. */
    fun selectItem(id: Long) {
        val index = sceneHolder.scene.elements.indexOfFirst { it.id == id }
        if (index < 0) return
        onLayerTapped(id)
        recyclerView?.scrollToPosition(itemCount - index - 1)
    }

    /** Moves the layer of row [from] to row [to]. */
    fun onItemMoved(from: Int, to: Int) {
        if (from < 0 || to < 0) return
        val scene = sceneHolder.scene
        val elements = scene.elements.toMutableList()
        val moved = elements.removeAt(elements.size - from - 1)
        elements.add(elements.size - to, moved)
        sceneHolder.scene = scene.copy(elements = elements)
    }

    /** Removes the layer of the swiped row. */
    fun onItemSwiped(position: Int) {
        if (position < 0) return
        val scene = sceneHolder.scene
        sceneHolder.scene = scene.copy(elements = scene.elements.filterIndexed { i, _ -> i != scene.elements.size - position - 1 })
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        sceneHolder.subscribe(sceneListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        sceneHolder.unsubscribe(sceneListener)
    }
}
