package com.dalnedex.trackmyprogress.widget

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.model.ParamUnit
import com.dalnedex.trackmyprogress.ui.editparams.ParamUnitsAdapter
import kotlinx.android.synthetic.main.param_input_view.view.*

/**
 * One row of the params editor: drag handle, name, unit and delete. The unit list ends with the
 * "add new" item, which asks for the name of a new unit.
 */
class ParamInputView(context: Context) : FrameLayout(context) {

    private var param: Param? = null
    private var savedName: String? = null
    private var units: List<ParamUnit> = emptyList()
    private var unitsChangedListener: (String, Boolean) -> Unit = { _, _ -> }
    private var unitsSelectedListener: (String) -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.param_input_view, this, true)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                param?.name = s.toString()
                showNameError()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        unitSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == units.size - 1) askNewUnit() else unitsSelectedListener(units[position].name)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * savedName is the param's name as first loaded, null for a new row; a saved param may not be
     * left without a name.
     */
    fun bindData(units: List<ParamUnit>, param: Param, savedName: String?) {
        this.param = null
        this.units = units
        this.savedName = savedName
        nameText.setText(param.name)
        this.param = param

        unitSpinner.adapter = ParamUnitsAdapter(context, units) { unitsChangedListener(it, false) }
        val selected = units.indexOfFirst { it.name == param.unit?.name }
        // A param whose unit is not in the list, such as a new one, takes the first unit
        if (selected < 0) param.unit?.name = units[0].name
        unitSpinner.setSelection(Math.max(0, selected), false)
        showNameError()
    }

    fun setUnitsChangedListener(listener: (String, Boolean) -> Unit) {
        unitsChangedListener = listener
    }

    fun setUnitsSelectedListener(listener: (String) -> Unit) {
        unitsSelectedListener = listener
    }

    private fun showNameError() {
        nameLayout.error = if (savedName != null && nameText.text.isBlank()) context.getString(R.string.param_empty_name_error) else null
    }

    /**
     * The new unit is selected for this row before it is stored, so the row keeps it when the
     * units are reloaded; cancelling goes back to the row's unit.
     */
    private fun askNewUnit() {
        val input = EditText(context)
        AlertDialog.Builder(context)
                .setTitle(R.string.new_unit)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val name = input.text.toString().trim()
                    if (name.isNotEmpty()) {
                        unitsSelectedListener(name)
                        unitsChangedListener(name, true)
                    } else {
                        selectParamUnit()
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> selectParamUnit() }
                .show()
    }

    private fun selectParamUnit() {
        unitSpinner.setSelection(Math.max(0, units.indexOfFirst { it.name == param?.unit?.name }), false)
    }
}
