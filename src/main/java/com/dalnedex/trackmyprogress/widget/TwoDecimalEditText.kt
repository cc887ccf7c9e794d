package com.dalnedex.trackmyprogress.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet

/**
 * Takes a positive number with at most two decimals, such as "72.55"; an edit that would break that
 * is refused.
 */
class TwoDecimalEditText : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.replaceRange(dstart, dend, source.subSequence(start, end))
            if (TWO_DECIMALS.matches(result)) null else ""
        })
    }

    /**
     * Null while the field holds no number.
     */
    fun getDoubleValue(): Double? = text.toString().toDoubleOrNull()

    companion object {
        private val TWO_DECIMALS = Regex("\\d*(\\.\\d{0,2})?")
    }
}
