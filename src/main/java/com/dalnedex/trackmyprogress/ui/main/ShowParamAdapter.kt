/*
 * Feeds a RecyclerView with one thumbnail card per Param, showing name, unit, entry and average
 * text, a diff text and a small line chart. Callers replace the whole list through updateData,
 * which either animates the change with DiffUtil or rebinds everything. ParamViewHolder colors
 * each chart by its adapter position and passes the tapped Param, its chart view and that color to
 * the listener.
 */
package com.dalnedex.trackmyprogress.ui.main

import android.content.Context
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.util.ParamsDiffUtilCallback
import com.dalnedex.trackmyprogress.util.Utils
import com.github.mikephil.charting.charts.LineChart as MPLineChart
import kotlinx.android.synthetic.main.param_chart_thumbnail_layout.view.*

class ShowParamAdapter(
        private val context: Context,
        val listener: (Param, MPLineChart, Int) -> Unit
) : RecyclerView.Adapter<ShowParamAdapter.ParamViewHolder>() {

    // Backing list owned by the adapter; only updateData changes it, always by clearing and
    // refilling this same instance.
    private var params = ArrayList<Param>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.param_chart_thumbnail_layout, parent, false)
        return ParamViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParamViewHolder, position: Int) {
        holder.bind(params[position])
    }

    override fun getItemCount() = params.size

    fun updateData(params: List<Param>, animateDiff: Boolean) {
        if (animateDiff) {
            // The diff is calculated while this.params still holds the old items; clearing the
            // list first would make the old side look empty.
            val result = DiffUtil.calculateDiff(ParamsDiffUtilCallback(params, this.params))
            this.params.clear()
            this.params.addAll(params)
            result.dispatchUpdatesTo(this)
        } else {
            this.params.clear()
            this.params.addAll(params)
            notifyDataSetChanged()
        }
    }

    inner class ParamViewHolder(paramView: View) : RecyclerView.ViewHolder(paramView) {
        fun bind(param: Param) {
            itemView.paramName.text = param.name
            itemView.paramUnit.text = param.unit!!.name
            itemView.paramEntries.text = param.getEntriesText(context)
            itemView.paramAverage.text = param.getAverageText(context)
            itemView.paramDiff.text = param.diffText
            itemView.lineChart.isThumbnail = true

            // The color comes from the position, not the param, so an item that moves can be drawn
            // in a different color.
            val paramColor = Utils.getParamColor(itemView.context, adapterPosition)
            itemView.lineChart.setData(param, paramColor)

            if (param.entries.isNotEmpty()) {
                itemView.setOnClickListener { listener(param, itemView.lineChart, paramColor) }
            } else {
                // Cleared explicitly so a recycled view does not keep the previous item's click
                // handler; params without entries are not clickable.
                itemView.setOnClickListener(null)
            }
        }
    }
}
