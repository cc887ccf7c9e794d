/*
 * Plain copy of a parameter with its entries; the empty constructor fills in empty strings, zero
 * and false.
 */
package com.dalnedex.trackmyprogress.model

data class FirebaseParam(val id: String, val name: String, val unit: String, val position: Int, val entries: List<FirebaseEntryParam>, val shareLinkEnabled: Boolean) {
    constructor(): this("", "", "", 0, emptyList(), false)
}
