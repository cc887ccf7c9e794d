/*
 * RecyclerView adapter that lists Entry rows from its own copy of the given list, each showing a
 * formatted date and value with a delete button. A delete tap passes the row's current adapter
 * position to deleteListener. removeEntryPosition removes an item from the copy and notifies the
 * view with a removal animation. The caller's list is not changed by this.
 */
package com.dalnedex.trackmyprogress.ui.detail

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.util.Utils
import android.view.View
import kotlinx.android.synthetic.main.entry_layout.view.*

class ParamAdapter(list: List<Entry>, val deleteListener: (position: Int) -> Unit) :
    RecyclerView.Adapter<ParamAdapter.EntryViewHolder>() {

    // Copied so that removals here leave the caller's list untouched and later changes to that
    // list are not seen.
    private val entryList = ArrayList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.entry_layout, parent, false)
        return EntryViewHolder(view)
    }

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        val entry = entryList[position]
        holder.bind(entry)
    }


    override fun getItemCount(): Int {
        return entryList.size
    }

    // Position must be in 0 until itemCount, or removeAt throws; after removal, later rows shift
    // down by one, so e.g. removing 1 from 3 rows makes old row 2 become row 1.
    fun removeEntryPosition(position: Int){
        entryList.removeAt(position)
        notifyItemRemoved(position)

    }

    inner class EntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(entry: Entry) {
            itemView.apply {
                // A missing date is formatted as timestamp 0 and a missing value as 0f.
                date.text = Utils.formatDate(itemView.context, entry.date ?: 0L)
                value.text = Utils.formatFloat(entry.value?.toFloat() ?: 0f)
                delete.setOnClickListener {
                    // Read at click time so it reflects earlier removals. A click while a change
                    // is pending (RecyclerView.NO_POSITION) is skipped.
                    if (adapterPosition != RecyclerView.NO_POSITION) deleteListener(adapterPosition)

                }
            }
        }
    }

}
