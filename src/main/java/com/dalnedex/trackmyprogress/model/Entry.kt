/*
 * Realm record of one dated value for a named parameter, whose primary key paramDate is rebuilt
 * whenever the date or the name is set, so the key always follows both fields; entries sort by
 * date.
 */
package com.dalnedex.trackmyprogress.model

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Entry(): RealmObject(), Comparable<Entry> {
    @PrimaryKey var paramDate: String? = null
    var date: Long? = null
        set(value) {
            field = value
            updateParamDate()
        }
    var paramName: String? = null
        set(value) {
            field = value
            updateParamDate()
        }
    var value: Double? = null
    /**
     * Not stored by Realm, so the image list is lost once the object is persisted and read back.
     */
    @Ignore var images: ArrayList<String> = ArrayList()

    constructor(date: Long, paramName: String, value: Double): this() {
        this.date = date
        this.paramName = paramName
        this.value = value
    }

    constructor(date: Long, paramName: String, value: Double, images: ArrayList<String>): this(date, paramName, value) {
        this.images = images
    }

    private fun updateParamDate() {
        // A name of "Weight" and a date of 1000 give "Weight1000"; a part that is still null
        // appears as "null".
        paramDate = this.paramName + this.date
    }

    // An entry without a date is treated as equal to any other
    override fun compareTo(other: Entry): Int {
        // A null date on the other entry counts as 0.
        return date?.let { if (it < other.date ?: 0L) -1 else if (it == other.date ?: 0L) 0 else 1 } ?: 0
    }
}
