/*
 * Backs a list of editable params in a RecyclerView that ends with one extra row for adding
 * another param, and supports drag reordering and deletion. paramsAux holds every row, including
 * the trailing add row, while savedParamNames holds each loaded row's original name at the same
 * index. Moves and deletions change both lists together so that names stay aligned with rows
 * during binding and validation. Callers read the edited result through getParams and
 * checkValidParams.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.model.ParamUnit
import com.dalnedex.trackmyprogress.util.Utils
import com.dalnedex.trackmyprogress.widget.ParamInputView

import java.util.ArrayList
import java.util.Collections

class EditParamAdapter(
  params: List<Param>, private var paramUnits: List<ParamUnit>,
  private val onDragListener: OnDragListener, private val addNewUnitListener: (String, Boolean) -> Unit
) : RecyclerView.Adapter<EditParamAdapter.ViewHolder>(), ItemTouchHelperAdapter {

  /**
   * Names as first loaded, indexed by list position and moved with their rows. A newly added row
   * has a null saved name, also when it is past its size.
   */
  private var savedParamNames: MutableList<String?> = params.map { it.name }.toMutableList()
  /**
   * Working copy of the rows; its last element is always the placeholder behind the add row.
   */
  val paramsAux = ArrayList<Param>(params)

  init {
    // An empty list still shows one blank param; the last item is always the "add param" row
    if (paramsAux.isEmpty()) paramsAux.add(Param())
    paramsAux.add(Param())
  }

  override fun getItemViewType(position: Int): Int {
    // With two params plus the placeholder, size is 3, so only position 2 is the add row.
    return if (position == paramsAux.size - 1) VIEW_ADD_PARAM else VIEW_PARAM
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return if (viewType == VIEW_PARAM) {
      val paramView = ParamInputView(parent.context).apply {
        // Unit selection changes are forwarded unchanged to the listener given to the constructor.
        setUnitsChangedListener { name, isChecked ->
          addNewUnitListener(name, isChecked)
        }
      }
      ParamViewHolder(paramView)
    } else {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.edit_param_add_new_param_layout, parent, false)
      val addParamText: TextView? = view.findViewById(R.id.addParamsTextView)
      // Puts the grey add icon at the start of the label; a missing label view is skipped.
      addParamText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_grey, 0, 0, 0)
      AddParamViewHolder(view)
    }
  }

  override fun getItemCount(): Int {
    return paramsAux.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bind(paramsAux[position])
  }

  fun addNewParam() {
    paramsAux.add(Param())
    // Rows are interchangeable blank Params, so the old placeholder becomes an ordinary row and
    // the new one becomes the add row. Going from size 3 to 4, position 2 is reported as the
    // inserted row.
    notifyItemInserted(paramsAux.size - 2)
  }

  fun updateParamsUnits(paramUnits: List<ParamUnit>) {
    this.paramUnits = paramUnits
    // Rebinds every row so that each one shows the new unit list.
    notifyDataSetChanged()
  }

  fun getParams(): List<Param> {
    // Positions are numbered before blank rows are filtered out, so gaps remain. Rows "A", "", "B"
    // plus the add row give A position 0 and B position 2.
    paramsAux.forEachIndexed { index, p -> p.position = index }
    return paramsAux.filterNot { it.name.isBlank() }
  }

  fun showDeleteParamDialog(param: Param) {
    // Removes the param immediately through deleteParamFromList.
    deleteParamFromList(param)
  }

  private fun deleteParamFromList(param: Param) {
    val index = paramsAux.indexOf(param)
    paramsAux.removeAt(index)
    // A saved row's name is at its position; a newly added row has none.
    if (index < savedParamNames.size) savedParamNames.removeAt(index)
    notifyItemRemoved(index)
  }

  fun checkValidParams(): Boolean {
    // True only when each row with a saved name has a non-blank name. savedParamNames.size must
    // not exceed paramsAux.size or subList throws.
    return paramsAux.subList(0, savedParamNames.size).filterIndexed { i, p -> p.name.isNotBlank() || savedParamNames[i] == null }.size == savedParamNames.size
  }

  override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
    Collections.swap(paramsAux, fromPosition, toPosition)
    // Pads with nulls so both indices exist before the swap; a new row dragged from position 4
    // over a list of three saved names gets null.
    while (savedParamNames.size <= maxOf(fromPosition, toPosition)) savedParamNames.add(null)
    Collections.swap(savedParamNames, fromPosition, toPosition)
    notifyItemMoved(fromPosition, toPosition)
    return true
  }

  inner class ParamViewHolder(paramView: ParamInputView) : ViewHolder(paramView),
    ItemTouchHelperViewHolder {

    override fun bind(param: Param) {
      if (itemView is ParamInputView) {
        // Rows past the saved names are new and are bound without an original name.
        val paramName = if (savedParamNames.size > adapterPosition) savedParamNames[adapterPosition] else null
        (itemView as ParamInputView).bindData(paramUnits, param, paramName)
        (itemView as ParamInputView).setUnitsSelectedListener { selectedUnitName ->
          param.unit!!.name = selectedUnitName
        }
        itemView.findViewById<AppCompatImageView>(R.id.deleteParam).setOnClickListener {
          // Skips clicks that arrive while the row is detached or being removed.
          if (adapterPosition != RecyclerView.NO_POSITION) {
            if (param.name.isNotBlank()) showDeleteParamDialog(paramsAux[adapterPosition])
            else deleteParamFromList(param)
          }
        }
      }
      // This listener is set on every param row, whether or not its view is a ParamInputView; only
      // ACTION_DOWN starts a drag.
      itemView.findViewById<AppCompatImageView>(R.id.dragParam).setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) onDragListener.onStartDrag(this)
        // Consumes every touch on the handle so it never reaches the row beneath it.
        true
      }
    }

    /**
     * The item has been picked up for dragging
     */
    override fun onItemSelected() {
      itemView.findViewById<CardView>(R.id.cardView).apply {
        setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE))
        // Raises the card 4 dp on a white background for as long as it is held.
        cardElevation = Utils.convertDpToPixel(4)
      }
    }

    /**
     * The item has been released after dragging
     */
    override fun onItemClear() {
      itemView.findViewById<CardView>(R.id.cardView).apply {
        setCardBackgroundColor(ColorStateList.valueOf(Color.TRANSPARENT))
        // Restores the flat, transparent card that onItemSelected changed.
        cardElevation = 0F
      }
    }

  }

  abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(param: Param)
  }

  inner class AddParamViewHolder(itemView: View) : ViewHolder(itemView) {
    override fun bind(param: Param) {
      // The placeholder param is ignored; a click simply appends another row.
      itemView.setOnClickListener { addNewParam() }
    }
  }

  companion object {
    private const val VIEW_PARAM = 0
    private const val VIEW_ADD_PARAM = 1
  }
}
