/*
 * Supplies unit choices to a spinner. The closed view reuses ArrayAdapter's own dropdown row with
 * the name centered. Each row in the open list inflates a custom layout, which shades the last row
 * grey. For deletable units, that row shows a clear icon that passes the unit name to
 * deleteUnitListener.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.ParamUnit

class ParamUnitsAdapter(ctx: Context, private val units: List<ParamUnit>, private val deleteUnitListener: (String) -> Unit):
    ArrayAdapter<ParamUnit>(ctx, android.R.layout.simple_spinner_dropdown_item, units) {

    /**
     * Calls the superclass dropdown view rather than the override below, so the closed spinner
     * gets the plain text layout; the text is set from the name instead of ParamUnit's toString.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = super.getDropDownView(position, convertView, parent)

        if (v is TextView) {
            v.text = units[position].name
            v.gravity = Gravity.CENTER
        }

        return v
    }

    @SuppressLint("InflateParams")
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v:View = convertView ?: LayoutInflater.from(context).inflate(R.layout.dropdown_spinner_unit, null)

        // Only the final position is grey: with 3 units, only position 2.
        v.setBackgroundResource(if (position == units.size - 1) {
            R.color.light_grey
        } else {
            android.R.color.white
        })

        v.findViewById<TextView>(R.id.unit_text).also {
            it.text = units[position].name
            it.gravity = Gravity.CENTER
        }

        val unitClear = v.findViewById<ImageView>(R.id.unit_clear)
        if (units[position].deletable) {
            unitClear.visibility = View.VISIBLE
            // Set on every bind, so a reused row reports its current unit and not an earlier one.
            unitClear.setOnClickListener { deleteUnitListener.invoke(units[position].name) }
        } else {
            unitClear.visibility = View.GONE
        }

        return v
    }
}
