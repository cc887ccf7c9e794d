package com.dalnedex.trackmyprogress.model

import android.content.Context
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.util.Utils
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Param(): RealmObject() {
    @PrimaryKey var id: String = ""
    var name: String = ""
    var unit: ParamUnit? = null
    var entries: RealmList<Entry> = RealmList()
    var position: Int = 0
    var shareLinkEnabled: Boolean = false

    init {
        // Every new Param gets a unique id; Params made in the same millisecond, such as the
        // editor's first row and its add row, must not share one. It has no dash, since share links
        // join it to the user id with one.
        id = UUID.randomUUID().toString().replace("-", "")
        name = ""
        unit = ParamUnit()
        entries = RealmList()
    }

    fun getAverageText(context: Context): String? {
        val avg = if (entries.isNotEmpty()) {
            // Entries with a null value are skipped; if all are null, average() returns NaN.
            entries.mapNotNull { it.value }
            .average()
        } else {
            null
        }
        val avgFormatted = avg?.let { Utils.formatFloat(avg.toFloat()) } ?: ""

        return if (avgFormatted.isNotBlank()) {
            // Throws if unit is null.
            context.getString(R.string.average, avgFormatted, unit!!.name)
        } else {
            ""
        }
    }

    val diffText: String? get() {
        val diff = if (entries.size > 1) {
            // Difference between the last two entries in list order, e.g. 70.0 then 72.5 gives
            // 2.5.
            entries.last().value!! - entries[entries.size -2].value!!
        } else {
            null
        }
        // Only positive differences get a "+"; negatives carry their own sign and zero gets none.
        val diffFormatted = diff?.let { "${if (it > 0) "+" else ""}${Utils.formatFloat(diff.toFloat())}" } ?: ""

        return if (diffFormatted.isNotBlank()) {
            "$diffFormatted ${unit!!.name}"
        } else {
            ""
        }
    }

    fun getEntriesText(context: Context): String {
        return context.getString(R.string.num_entries, entries.size.toString())
    }

}
