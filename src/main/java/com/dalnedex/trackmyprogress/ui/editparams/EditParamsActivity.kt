/*
 * Lets the user edit the list of params and their units, then saves the changes. In onCreate the
 * params arrive through a ParamDataManager callback, which builds the adapter, wires its drag and
 * unit callbacks and attaches the touch helper; until that callback runs, mAdapter is
 * uninitialized. Saving compares the adapter's list with the loaded list to get delete, edit and
 * create lists, and asks for confirmation when anything would be deleted. It then applies the
 * changes through ParamDataManager and finishes with RESULT_OK after a short delay.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.data.ParamUnitsDataManager
import com.dalnedex.trackmyprogress.data.SharedPreferencesManager
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.ui.base.BaseActivity
import com.dalnedex.trackmyprogress.util.Const
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import org.jetbrains.anko.toast

class EditParamsActivity : BaseActivity() {

    private lateinit var mAdapter: EditParamAdapter
    /**
     * The list as loaded; on save, anything missing from the adapter's list counts as deleted and
     * anything not in this list counts as created.
     */
    private lateinit var previousParams: List<Param>
    /**
     * Created once the params have loaded, not in onCreate, because it needs mAdapter. It is
     * attached to the list then, before any touch, so it sees the touch that starts the first drag.
     */
    private val itemTouchHelper by lazy {
        val callback = SimpleItemTouchHelperCallback(mAdapter)
        ItemTouchHelper(callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_params)
        ParamDataManager.getAllParams(this) { params ->
            previousParams = params
            // The trailing lambda receives a unit name and whether to add or delete it, and
            // forwards both to addParamUnit.
            mAdapter = EditParamAdapter(previousParams, ParamUnitsDataManager.getUnits(this), object : OnDragListener {
                override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
                    // Starts a drag of the given row through the same touch helper that is
                    // attached to the list below.
                    itemTouchHelper.startDrag(viewHolder)
                }

                override fun onEndDrag() {
                }
            }) {unitName, add ->
                addParamUnit(unitName, add)
            }
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = mAdapter
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_clear_black_24dp)
        }

        // Logged on every onCreate, including when the activity is recreated.
        Answers.getInstance().logCustom(CustomEvent("Ad Shown"))

        // A missing intent or a missing extra counts as false.
        val fromNotification = intent?.getBooleanExtra("FromNotification", false) ?: false
        if (fromNotification) {
            Answers.getInstance().logCustom(CustomEvent("EmptyParamsNotificationOpen"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_params, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save_params -> {
                // Before the params load there is no adapter, so save does nothing but still
                // consumes the menu item.
                if (::mAdapter.isInitialized) {
                    val params = mAdapter.getParams()

                    // An empty list is rejected before names are checked, so the empty-list toast
                    // takes precedence.
                    when {
                        params.isEmpty() -> toast(R.string.one_param_added)
                        mAdapter.checkValidParams() -> saveParamsAndFinish(params)
                        else -> toast(R.string.param_empty_name_error)
                    }
                }
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves or deletes the unit, then reloads all units and passes the new list to the adapter, so
     * the rows offer the units as stored.
     */
    internal fun addParamUnit(unitName: String, add: Boolean) {
        if (add)
            ParamUnitsDataManager.saveUnit(unitName)
        else
            ParamUnitsDataManager.deleteUnit(unitName)

        mAdapter.updateParamsUnits(ParamUnitsDataManager.getUnits(this))
    }

    private fun saveParamsAndFinish(params: List<Param>) {
        // List minus drops every element that equals one in the other list. Example: loaded [A, B,
        // C] and current [A, C, D] give delete [B], edit [A, C] and create [D]; the edit list
        // holds the loaded instances.
        val deleteParams = previousParams.minus(params)
        val editParams = previousParams.minus(deleteParams)
        val createParams = params.minus(previousParams)

        if (deleteParams.isNotEmpty()) {
            // we may delete param so we must ask the user for confirmation
            showDeleteParamsDialog(deleteParams, editParams, createParams)
        } else {
            performChangeParams(deleteParams, editParams, createParams)
        }
    }

    private fun showDeleteParamsDialog(deleteParams:List<Param>, editParams: List<Param>, createdParams: List<Param>) {
        // Choosing no dismisses the dialog and applies nothing, so the screen stays open for more
        // edits.
        AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.delete_param_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    performChangeParams(deleteParams, editParams, createdParams)
                }
                .setNegativeButton(R.string.no, null)
                .show()
    }

    /**
     * Deletes run first, then edits, then creates, with one data manager call per param.
     */
    private fun performChangeParams(deleteParams:List<Param>, editParams: List<Param>, createdParams: List<Param>) {
        deleteParams(deleteParams)
        editParams(editParams)
        saveParams(createdParams)
        // A save is refused without params, so it always leaves some.
        SharedPreferencesManager.setAnyParamAdded(this)

        Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinatorLayout), R.string.save_ok, Snackbar.LENGTH_LONG).show()
        // The delay keeps the snackbar visible before the screen closes; the Handler is created on
        // the UI thread, so its runnable already runs there.
        Handler().postDelayed({
            runOnUiThread {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }, Const.CLOSE_ACTIVITY_TIME)
    }

    private fun deleteParams(params: List<Param>) {
        params.forEach {
            ParamDataManager.deleteParam(it)
        }
    }

    private fun editParams(params: List<Param>) {
        params.forEach {
            ParamDataManager.editParam(it)
        }
    }

    private fun saveParams(params: List<Param>) {
        params.forEach {
            ParamDataManager.saveParam(it)
        }
    }
}
