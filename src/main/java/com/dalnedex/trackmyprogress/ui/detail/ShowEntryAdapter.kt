/*
 * Minimal RecyclerView adapter that shows each Entry as a plain TextView holding its value's
 * string form. The list is fixed at construction and rows have no click handling.
 */
package com.dalnedex.trackmyprogress.ui.detail

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnedex.trackmyprogress.model.Entry

class ShowEntryAdapter(private var entries: List<Entry>) : RecyclerView.Adapter<ShowEntryAdapter.EntryViewHolder>(){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
        // The row view is built in code with no layout file, so the holder always receives a
        // TextView.
        return EntryViewHolder(TextView(parent.context))
    }

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        holder.bind(entries[position])
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    inner class EntryViewHolder(entryView : View) : RecyclerView.ViewHolder(entryView){


        /**
         * A null value shows as the text "null", since toString is called on the nullable value.
         */
        fun bind(entry : Entry) {
            if (itemView is TextView) {
                (itemView as TextView).text = entry.value.toString()
            }
        }

    }
}
