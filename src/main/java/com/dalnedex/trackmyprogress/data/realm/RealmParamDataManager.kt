/*
 * Stores Param objects in the local Realm through the RealmDataManager helpers. The activity and
 * uid arguments go unused here. Reads return detached copies, so entry changes are made on a copy
 * and the whole Param is written back through saveParam. Listeners are called synchronously,
 * before the method returns.
 */
package com.dalnedex.trackmyprogress.data.realm

import android.app.Activity
import com.dalnedex.trackmyprogress.data.ParamDatabase
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.Param

object RealmParamDataManager: RealmDataManager(), ParamDatabase {

    override fun getAllParams(activity: Activity, uid: String?, listener: (params: List<Param>) -> Unit) {
        ArrayList(readListFromRealm<Param> {
            // Sorting on position hands listeners the params in their stored order.
            it.findAll().sort("position")
        }).run {
            forEach {
                it.unit = it.unit!!.copy()
                it.entries.sort()
            }
            listener(this)
        }
    }

    override fun getParam(activity: Activity, uid: String?, paramId: String, listener: (param: Param) -> Unit) {
        readFromRealm<Param> {
            // findFirst gives null when no Param has this id, and the !! then throws.
            it.equalTo("id", paramId).findFirst()!!
        }.run{
            entries.sort()
            listener(this)
        }
    }

    override fun saveParam(uid: String?, param: Param) {
        saveToRealm {
            it.insertOrUpdate(param)
        }
    }

    override fun deleteParam(uid: String?, param: Param) {
        deleteFromRealm<Param>{
            it.equalTo("id", param.id)
        }
    }

    override fun addEntry(activity: Activity, uid: String?, paramId: String, entry: Entry) {
        getParam(activity, uid, paramId) {
            // An entry is keyed by param name and day, so a new input replaces that day's entry.
            it.entries.removeAll { e -> e.paramDate == entry.paramDate }
            // With the duplicates removed first, each paramDate holds at most one entry in the
            // list.
            it.entries.add(entry)
            saveParam(uid, it)
        }
    }

    override fun editParam(uid: String?, param: Param) {
        // Only name, unit and position are taken from the argument. The stored entries are kept,
        // so editing a param never drops its history.
        readFromRealm<Param> {
            it.equalTo("id", param.id).findFirst()!!
        }.run {
            name = param.name
            unit = param.unit
            position = param.position
            saveParam(uid, this)
        }
    }

    override fun deleteEntry(activity: Activity, uid: String?, paramId: String, entry: Entry) {
        getParam(activity, uid, paramId) {
            // Every entry with the same paramDate is removed, whatever its other fields hold.
            it.entries.removeAll { e -> e.paramDate == entry.paramDate }
            saveParam(uid, it)
        }
    }

    fun deleteAllParams(){
        deleteAllFromRealm<Param>()
    }

    override fun setShareParamLinkEnabled(uid: String?, paramId: String, enabled: Boolean) {
        // No-op for local storage
    }
}
