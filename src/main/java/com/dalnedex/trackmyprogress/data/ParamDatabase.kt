/*
 * Contract shared by the Firebase and Realm back ends that ParamDataManager chooses between. Every
 * method takes the uid, which is null for anonymous users, and the read methods deliver their
 * results through a listener callback instead of a return value.
 */
package com.dalnedex.trackmyprogress.data

import android.app.Activity
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.Param

interface ParamDatabase {

    fun getAllParams(activity: Activity, uid: String?, listener: (List<Param>) -> Unit)
    fun getParam(activity: Activity, uid: String?, paramId: String, listener: (Param) -> Unit)
    fun saveParam(uid: String?, param: Param)
    fun deleteParam(uid: String?, param: Param)
    fun addEntry(activity: Activity, uid: String?, paramId: String, entry: Entry)
    fun deleteEntry(activity: Activity, uid: String?, paramId: String, entry: Entry)
    fun editParam(uid: String?, param: Param)
    fun setShareParamLinkEnabled(uid: String?, paramId: String, enabled: Boolean)

}
