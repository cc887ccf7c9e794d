/*
 * Contract for an adapter whose rows can be moved between positions.
 */
package com.dalnedex.trackmyprogress.ui.editparams

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
