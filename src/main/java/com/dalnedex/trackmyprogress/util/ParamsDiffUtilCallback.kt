/*
 * Lets DiffUtil compare two Param lists. Items are matched by id, and a matched item counts as
 * unchanged only when Param equality holds.
 */
package com.dalnedex.trackmyprogress.util

import android.support.v7.util.DiffUtil
import com.dalnedex.trackmyprogress.model.Param

/**
 * The constructor takes the new list first, then the old one, so callers must pass arguments in
 * that order.
 */
class ParamsDiffUtilCallback(private val newList: List<Param>,
                             private val oldList: List<Param>) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].id == oldList[oldItemPosition].id
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition] == oldList[oldItemPosition]
    }
}
