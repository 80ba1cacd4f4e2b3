/*
 * Drives drag and swipe of TimelineAdapter2 rows through ItemTouchHelper. Drag must be started
 * explicitly, because long-press drag is off, while swipes go to start or end. Moves and swipes
 * reach the adapter as adapter positions, and each drawn frame records the row's y and position.
 * DraggableViewHolder rows are told when they are picked up and released.
 */
package app.preview.gesture

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class TimelineItemTouchCallback(
    private val adapter: TimelineAdapter2
) : ItemTouchHelper.Callback() {
    var itemY: Float = 0.0f
        private set
    /**
     * Stays -1 until the first onChildDraw and keeps its last value after the drag ends.
     */
    var draggedPosition: Int = -1
        private set

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = true

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int = makeMovementFlags(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
        ItemTouchHelper.START or ItemTouchHelper.END
    )

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning true tells ItemTouchHelper that the move was accepted.
        adapter.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )
        // Read after super has applied the drag translation, so it reflects the row's drawn
        // position.
        itemY = viewHolder.itemView.y
        draggedPosition = viewHolder.adapterPosition
    }


    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemSwiped(viewHolder.adapterPosition)
    }



    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only non-idle states trigger onItemSelected; release is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is DraggableViewHolder)
            viewHolder.onItemSelected()
        super.onSelectedChanged(viewHolder, actionState)
    }
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? DraggableViewHolder)?.onItemCleared()

    }

}
