/*
 * Stores user-defined measurement units in Realm and merges them with a built-in list from string
 * resources to build the unit choices. Default units are never written to Realm. getUnits returns
 * the defaults first, then the stored units, then an "add new" entry, with duplicate names
 * removed.
 */
package com.dalnedex.trackmyprogress.data

import android.content.Context
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.TrackMyProgressApp
import com.dalnedex.trackmyprogress.data.realm.RealmDataManager
import com.dalnedex.trackmyprogress.model.ParamUnit
import io.realm.Realm

object ParamUnitsDataManager : RealmDataManager() {


    fun saveUnit(unit: String) {
        val defaultUnits = DEFAULTS_UNITS.map { it.name }
        // Blank names and names already among the defaults are skipped, so only custom units reach
        // Realm.
        if (unit.isNotBlank() && !defaultUnits.contains(unit)) {
            val realm = Realm.getDefaultInstance()

            realm.beginTransaction()
            realm.insertOrUpdate(ParamUnit(unit))
            realm.commitTransaction()

            realm.close()
        }
    }

    fun deleteUnit(unit: String) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        // Removes every stored unit with exactly this name. A default unit name matches nothing
        // here, because defaults are never stored.
        realm.where(ParamUnit::class.java)
                .equalTo(ParamUnit::name.name, unit)
                .findAll()
                .deleteAllFromRealm()

        realm.commitTransaction()

        realm.close()
    }

    fun getUnits(context: Context): List<ParamUnit> {
        var units = DEFAULTS_UNITS

        val realm = Realm.getDefaultInstance()
        // copyFromRealm detaches the results, so the list stays usable after the realm is closed
        // on the next line.
        val list = realm.copyFromRealm(realm.where(ParamUnit::class.java).findAll())
        realm.close()

        units += list

        val newUnits: List<ParamUnit> = mutableListOf(*units.toTypedArray(), ParamUnit(context.getString(R.string.add_new)))

        // distinctBy keeps the first occurrence of each name, so earlier entries win. For example,
        // defaults [kg, cm] plus stored [steps] give [kg, cm, steps, add new].
        units = newUnits.distinctBy { it.name }

        return units
    }

    /**
     * Loaded on first access through the app instance, so TrackMyProgressApp.onCreate must already
     * have run.
     */
    private val DEFAULTS_UNITS: List<ParamUnit> by lazy {
        TrackMyProgressApp.instance.resources.getStringArray(R.array.default_units).map { ParamUnit(it, false) }
    }

}
