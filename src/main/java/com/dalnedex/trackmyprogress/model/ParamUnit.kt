/*
 * Realm unit keyed by name with a deletable flag; copy builds a new instance and replaces the
 * chosen fields.
 */
package com.dalnedex.trackmyprogress.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ParamUnit(): RealmObject() {
    @PrimaryKey var name: String = ""
    var deletable: Boolean = true

    /**
     * Runs before the secondary constructor's body, which then overwrites both fields.
     */
    init {
        name = ""
        deletable = true
    }

    constructor(name: String, deletable: Boolean = true): this() {
        this.name = name
        this.deletable = deletable
    }

    fun copy(name: String = this.name, deletable: Boolean = this.deletable): ParamUnit {
        return ParamUnit(name, deletable)
    }

}
