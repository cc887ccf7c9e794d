/*
 * Stores and streams a user's tracked params and their dated entries in Cloud Firestore, under
 * paths rooted at the uid. Writes (save, share flag, delete, entry add and delete) are
 * fire-and-forget: the success callbacks are empty, and failures are only sent to Crashlytics and
 * printed. Reads attach snapshot listeners scoped to the given Activity. A params listener opens
 * one nested entries listener per param, and results reach the caller through callbacks that can
 * fire many times as the data changes.
 */
package com.dalnedex.trackmyprogress.data.firebase

import android.app.Activity
import com.dalnedex.trackmyprogress.data.ParamDatabase
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.FirebaseEntryParam
import com.dalnedex.trackmyprogress.model.FirebaseParam
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.model.ParamUnit
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import io.realm.RealmList

/**
 * Holds no state between calls; each method rebuilds its Firestore reference from the uid and ids
 * passed in.
 */
object FirebaseParamDataManager: ParamDatabase {

    override fun saveParam(uid: String?, param: Param) {
        // A null unit throws here, before anything is written. The entries field is always written
        // empty because entries live in their own subcollection, keyed by date.
        val firebaseParam = FirebaseParam(
            id = param.id,
            name = param.name,
            unit = param.unit!!.name,
            position = param.position,
            entries = emptyList(),
            shareLinkEnabled = param.shareLinkEnabled
        )

        // set() replaces the whole param document, so any field FirebaseParam does not carry is
        // dropped.
        getParamDocument(uid, param.id)
            .set(firebaseParam)
            .addOnSuccessListener {

            }.addOnFailureListener { exception ->
                Crashlytics.logException(exception)
                exception.printStackTrace()
            }
    }

    override fun setShareParamLinkEnabled(uid: String?, paramId: String, enabled: Boolean) {
        // update() changes only this field, and Firestore fails it when the document does not
        // exist; that failure is only logged.
        getParamDocument(uid, paramId)
            .update("shareLinkEnabled", enabled)
            .addOnSuccessListener {

            }.addOnFailureListener { exception ->
                Crashlytics.logException(exception)
                exception.printStackTrace()
            }
    }

    override fun deleteParam(uid: String?, param: Param) {
        getParamDocument(uid, param.id)
            .delete()
            .addOnSuccessListener {

            }.addOnFailureListener { exception ->
                Crashlytics.logException(exception)
                exception.printStackTrace()
            }
    }

    override fun getAllParams(activity: Activity, uid: String?,
                              listener: (List<Param>) -> Unit) {

        // Ordering by "position" on the server fixes the order of firebaseParams. The
        // activity-scoped listener is detached by Firestore when the activity stops.
        getParamsCollection(uid)
            .orderBy("position")
            .addSnapshotListener(activity, EventListener<QuerySnapshot> { snapshots, exception ->
                if (snapshots != null && !snapshots.isEmpty) {
                    val firebaseParams = snapshots.toObjects(FirebaseParam::class.java)
                    // Fixes how many params must report entries before this snapshot's list is
                    // handed on.
                    val paramsCount = firebaseParams.size
                    // Params are appended as their entries arrive and passed on in "position" order.
                    val params = ArrayList<Param>()
                    for (firebaseParam in firebaseParams) {
                        val param = Param().apply {
                            id = firebaseParam.id
                            name = firebaseParam.name
                            unit = ParamUnit(firebaseParam.unit, false)
                            position = firebaseParam.position
                            shareLinkEnabled = firebaseParam.shareLinkEnabled

                            // The listener is called once every param has received its entries,
                            // and again whenever a param's entries change.
                            getParamEntries(activity, uid, firebaseParam.id, firebaseParam.name) { entries ->
                                this.entries = entries
                                // The same Param instance reports again on every entries change,
                                // so the check keeps it from being added twice.
                                if (!params.contains(this)) params.add(this)
                                // With 3 params, the listener first fires when the third param's
                                // entries arrive. A later change to one param's entries leaves the
                                // size at 3, so the listener fires again with the updated list.
                                if (params.size == paramsCount) {
                                    listener(params.sortedBy { it.position })
                                }
                            }
                        }
                    }
                } else {
                    if (exception != null) {
                        Crashlytics.logException(exception)
                        exception.printStackTrace()
                    }
                    // Reached both on error and when the user has no params, so callers always get
                    // a result.
                    listener(emptyList())
                }
            })
    }

    /**
     * Listens to one param's entries subcollection and reports them as a RealmList, stamping each
     * Entry with paramName. It reports again on every change, and reports an empty list when the
     * snapshot is null.
     */
    private fun getParamEntries(activity: Activity, uid: String?, paramId: String,
                        paramName: String,
                        listener: (RealmList<Entry>) -> Unit) {

        getParamEntriesCollection(uid, paramId)
            .addSnapshotListener(activity, EventListener<QuerySnapshot> { snapshots, exception ->
                if (snapshots != null) {
                    val firebaseEntries = snapshots.toObjects(FirebaseEntryParam::class.java)
                    val entries = ArrayList<Entry>()
                    for (firebaseEntry in firebaseEntries) {
                        entries.add(Entry(firebaseEntry.date, paramName, firebaseEntry.value).apply {
                            this.images = firebaseEntry.images
                        })
                    }
                    // Param.entries is typed as a RealmList, so the ArrayList is copied into a
                    // new, unmanaged RealmList.
                    val realmList = RealmList<Entry>()
                    realmList.addAll(entries)
                    listener(realmList)
                } else {
                    if (exception != null) {
                        Crashlytics.logException(exception)
                        exception.printStackTrace()
                    }
                    listener(RealmList())
                }
            })
    }

    override fun getParam(activity: Activity, uid: String?,
                          paramId: String, listener: (Param) -> Unit) {

        // Unlike getAllParams, this follows a single document. A null snapshot without an
        // exception is ignored, and the listener is not called.
        getParamDocument(uid, paramId)
            .addSnapshotListener(activity, EventListener<DocumentSnapshot> { snapshot, exception ->
                if (snapshot != null) {
                    // A missing or deleted param document is passed over.
                    val firebaseParam = snapshot.toObject(FirebaseParam::class.java) ?: return@EventListener
                    Param().apply {
                        id = firebaseParam.id
                        name = firebaseParam.name
                        unit = ParamUnit(firebaseParam.unit, false)
                        shareLinkEnabled = firebaseParam.shareLinkEnabled

                        // The listener is called after the entries first arrive and again on each
                        // later entries change, with the same Param instance.
                        getParamEntries(activity, uid, paramId, firebaseParam.name) { entries ->
                            this.entries = entries
                            listener(this)
                        }
                    }
                } else if (exception != null) {
                    exception.printStackTrace()
                    Crashlytics.logException(exception)
                }
            })
    }

    override fun addEntry(activity: Activity, uid: String?, paramId: String,
                          entry: Entry) {

        // The date and value must be non-null, or this throws before any write.
        val firebaseEntry = FirebaseEntryParam(entry.date!!, entry.value!!,
            entry.images)

        // The date is the document id, so a second entry with date 42 replaces the first at
        // ".../entries/42" rather than adding a new one.
        getParamEntryDocument(uid, paramId, entry.date!!)
            .set(firebaseEntry)
            .addOnSuccessListener {

            }.addOnFailureListener { exception ->
                Crashlytics.logException(exception)
                exception.printStackTrace()
            }
    }

    override fun deleteEntry(activity: Activity, uid: String?, paramId: String,
                             entry: Entry) {

        // Only the entry's date is used to find the document; its value plays no part.
        getParamEntryDocument(uid, paramId, entry.date!!)
            .delete()
            .addOnSuccessListener {

            }.addOnFailureListener { exception ->
                Crashlytics.logException(exception)
                exception.printStackTrace()
            }
    }

    override fun editParam(uid: String?, param: Param) {
        // An edit is a full overwrite through set(), with the same empty entries field.
        saveParam(uid, param)
    }

    private fun getParamsCollection(uid: String?): CollectionReference {
        // Firestore collection paths have an odd number of segments: uid, "data", "params" makes
        // three, so the uid is a root collection and "data" a document inside it.
        return FirebaseFirestore.getInstance().collection("$uid/data/params")
    }

    private fun getParamDocument(uid: String?, paramId: String): DocumentReference {
        // Adding the param id gives four segments, which Firestore reads as a document path.
        return FirebaseFirestore.getInstance().document("$uid/data/params/$paramId")
    }

    private fun getParamEntriesCollection(uid: String?, paramId: String): CollectionReference {
        return FirebaseFirestore.getInstance().collection("$uid/data/params/$paramId/entries")
    }

    private fun getParamEntryDocument(uid: String?, paramId: String, date: Long): DocumentReference {
        return FirebaseFirestore.getInstance().document("$uid/data/params/$paramId/entries/$date")
    }
}
