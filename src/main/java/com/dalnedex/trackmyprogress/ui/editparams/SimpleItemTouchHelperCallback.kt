/*
 * Reorders RecyclerView rows by dragging, with swiping off. ItemTouchHelper asks getMovementFlags
 * which rows may move, then calls onMove for each step over another row, passing both adapter
 * positions to ItemTouchHelperAdapter.onItemMove, whose answer says whether the move took place.
 * onSelectedChanged and clearView frame each drag, so the held row hears when it is picked up and
 * when it is let go.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Moves rows up and down. Drags start only from a row's handle, through OnDragListener, and only
 * ItemTouchHelperViewHolder rows move or take a moved row's place.
 */
class SimpleItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = false

    /**
     * Rows that are not ItemTouchHelperViewHolder get 0, so they can't be dragged. The others may
     * move up or down and get no swipe directions.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder is ItemTouchHelperViewHolder) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) else 0

    /**
     * When the target isn't an ItemTouchHelperViewHolder, this returns false before the adapter is
     * called, so such a row keeps its place.
     */
    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
            target is ItemTouchHelperViewHolder && adapter.onItemMove(source.adapterPosition, target.adapterPosition)

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Swiping is off
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            (viewHolder as? ItemTouchHelperViewHolder)?.onItemSelected()
        }
        // The holder is told before the base class runs. When the drag ends the state is idle and
        // the holder is null, so only the base class acts then.
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // This runs after the base class has reset the row's view at the end of a drag, so
        // onItemClear closes what onItemSelected began.
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ItemTouchHelperViewHolder)?.onItemClear()
    }
}
