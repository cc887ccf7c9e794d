/*
 * Routes every param and entry operation to one of two ParamDatabase back ends, depending on
 * whether a Firebase user is signed in. Each public method reads the current uid at call time,
 * picks the back end from it, and passes that same uid on, so a null uid reaches the Realm
 * implementation. Nothing is cached, so signing in or out between two calls changes which store
 * the next call uses.
 */
package com.dalnedex.trackmyprogress.data

import android.app.Activity
import com.dalnedex.trackmyprogress.data.firebase.FirebaseParamDataManager
import com.dalnedex.trackmyprogress.data.realm.RealmParamDataManager
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.Param
import com.google.firebase.auth.FirebaseAuth

object ParamDataManager {

    fun getAllParams(activity: Activity, listener: (List<Param>) -> Unit) {
        val uid = getUid()
        getDataManager(uid).getAllParams(activity, uid, listener)
    }

    fun getParam(activity: Activity, paramId: String, listener: (Param) -> Unit) {
        val uid = getUid()
        getDataManager(uid).getParam(activity, uid, paramId, listener)
    }

    /**
     * The back end is chosen from the given userId, not from the signed-in user. Because userId is
     * non-null, this call always goes to Firebase, even when nobody is signed in.
     */
    fun getUserParam(activity: Activity, userId: String, paramId: String, listener: (Param) -> Unit) {
        getDataManager(userId).getParam(activity, userId, paramId, listener)
    }

    fun saveParam(param: Param) {
        val uid = getUid()
        getDataManager(uid).saveParam(uid, param)
    }

    fun deleteParam(param: Param) {
        val uid = getUid()
        getDataManager(uid).deleteParam(uid, param)
    }

    fun addEntry(activity: Activity, paramId: String, entry: Entry) {
        val uid = getUid()
        getDataManager(uid).addEntry(activity, uid, paramId, entry)
    }

    fun deleteEntry(activity: Activity, paramId: String, entry: Entry) {
        val uid = getUid()
        getDataManager(uid).deleteEntry(activity, uid, paramId, entry)
    }

    fun editParam(param: Param) {
        val uid = getUid()
        getDataManager(uid).editParam(uid, param)
    }

    fun setShareParamLinkEnabled(paramId: String, enabled: Boolean) {
        val uid = getUid()
        getDataManager(uid).setShareParamLinkEnabled(uid, paramId, enabled)
    }

    // Signed-in users are stored in Firebase, anonymous ones locally in Realm
    private fun getDataManager(uid: String?): ParamDatabase =
            if (uid != null) FirebaseParamDataManager else RealmParamDataManager

    /**
     * Null when no user is signed in, which makes getDataManager pick Realm.
     */
    private fun getUid() = FirebaseAuth.getInstance().currentUser?.uid

}
