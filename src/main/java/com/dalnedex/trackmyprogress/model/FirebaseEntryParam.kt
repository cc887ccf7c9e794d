/*
 * Plain dated value with its images; the empty constructor gives a zero date and value.
 */
package com.dalnedex.trackmyprogress.model

data class FirebaseEntryParam(val date: Long, val value: Double, val images: ArrayList<String> = ArrayList()) {
    constructor(): this(0, 0.0)
}
