/*
 * Listener the activity gives the adapter to start and end row drags.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.support.v7.widget.RecyclerView

interface OnDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    fun onEndDrag()
}
