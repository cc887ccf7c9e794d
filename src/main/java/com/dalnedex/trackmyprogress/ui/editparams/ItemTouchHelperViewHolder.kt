/*
 * Callbacks for a view holder when it is selected and cleared.
 */
package com.dalnedex.trackmyprogress.ui.editparams

interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
