/*
 * Lists one input row per Param and collects what the user types into values, a list kept in the
 * same order as params. Binding a row sets the param name as the field hint and the unit name
 * beside it. It then attaches a TextWatcher that writes the field's parsed number into values at
 * the row's current adapter position. updateData swaps the params and pads values with nulls, and
 * getMapValues reads both lists together by index.
 */
package com.dalnedex.trackmyprogress.ui.input

import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.widget.TwoDecimalEditText

class AddInputAdapter(private var params: List<Param>) : RecyclerView.Adapter<AddInputAdapter.InputViewHolder>() {

    /**
     * Starts with one null per param, so three params give [null, null, null]. A slot stays null
     * until that row's text changes.
     */
    val values = ArrayList<Double?>(params.map { null })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InputViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.param_input_layout, parent, false)

        return InputViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: InputViewHolder, position: Int) {
        holder.bind(params[position])
    }

    override fun getItemCount() = params.size

    fun updateData(params: List<Param>) {
        this.params = params
        // Only grows values: going from 2 slots to 4 params appends two nulls. A shorter list
        // keeps the old slots, which getMapValues skips because it walks params.
        while (values.size < params.size) values.add(null)
        notifyDataSetChanged()
    }

    /**
     * Pairs each param with the value at the same index. Params at indexes past the end of values
     * are left out.
     */
    fun getMapValues() : Map<Param, Double?> {

        val map = HashMap<Param, Double?>()
        params.forEachIndexed { i, param ->
            if (i < values.size) {
                map[param] = values[i]
            }
        }

        return map
    }


    inner class InputViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Kept so the next bind of this holder can remove it.
         */
        private var valueWatcher: TextWatcher? = null

        fun bind(param: Param) {
            val nameLayout = itemView.findViewById<TextInputLayout>(R.id.paramNameLayout)
            nameLayout.hint = param.name

            val unit = itemView.findViewById<TextView>(R.id.paramUnit)
            unit.text = param.unit!!.name

            // A rebound holder drops the watcher it added before, so each field has one.
            itemView.findViewById<TwoDecimalEditText>(R.id.paramName).removeTextChangedListener(valueWatcher)
            valueWatcher = object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // Uses adapterPosition at edit time, not the position at bind time, so
                            // the number lands in the slot of the param this row shows now.
                            values[adapterPosition] = itemView.findViewById<TwoDecimalEditText>(R.id.paramName).getDoubleValue()
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }
                    }
            itemView.findViewById<TwoDecimalEditText>(R.id.paramName).addTextChangedListener(valueWatcher)

        }
    }
}
