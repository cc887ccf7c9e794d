/*
 * Shows one tracked param on its own screen. It loads the param by the id in the launching intent
 * through ParamDataManager, then fills a chart, the stats texts and an entry list that sits in a
 * collapsible bottom sheet. Deleting an entry updates storage, the in-memory list, the chart, the
 * adapter and the stats, in that order. Menu actions export the entries to a CSV file, pick
 * another param to compare against, or share a link whose availability a checkbox toggles. CSV
 * export asks for write permission first and runs again from onRequestPermissionsResult once it is
 * granted.
 */
package com.dalnedex.trackmyprogress.ui.detail

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.LinearLayout
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.ui.base.BaseActivity
import com.dalnedex.trackmyprogress.ui.detail.compare.CompareParamsActivity
import com.dalnedex.trackmyprogress.util.FileUtils
import com.dalnedex.trackmyprogress.util.PermissionUtils
import com.dalnedex.trackmyprogress.util.Utils
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_param_detail.*
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class ParamDetailActivity : BaseActivity() {

    companion object {
        private const val COLOR = "ParamDetailActivity:color"
        private const val PARAM_ID = "ParamDetailActivity:id"
        private const val WRITE_PERMISSION_REQUEST_ID = 1

        /**
         * Builds the launch intent; the two extras it writes under PARAM_ID and COLOR are the ones
         * read back in onCreate and by the color property.
         */
        fun newIntent(context: Context, paramId: String, color: Int) =
            Intent(context, ParamDetailActivity::class.java).apply {
                putExtra(PARAM_ID, paramId)
                putExtra(COLOR, color)
            }
    }

    private lateinit var param: Param
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Resolved on first read and then cached; falls back to Color.RED when the extra is missing,
     * but the !! throws if the intent carries no extras at all.
     */
    val color by lazy { intent.extras!!.getInt(COLOR, Color.RED) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_param_detail)

        // The param field is lateinit and is assigned only inside this callback, so any code that
        // reads param before the callback has run throws UninitializedPropertyAccessException.
        val paramId = intent.extras!!.getString(PARAM_ID)
        ParamDataManager.getParam(this, paramId) {
            param = it
            bindParam()
            // The !! on unit throws if the loaded param has no unit, so the title expects every
            // param to carry one.
            title = "${param.name} (${param.unit!!.name})"
        }

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The up arrow matches the collapsed state that the sheet is given below, so the icon and
        // the state start out in agreement.
        seeEntriesTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
        // The listener refers to bottomSheetBehavior before that field is assigned further down.
        // This is fine because the lambda only runs on a click, which happens after onCreate has
        // finished.
        seeEntriesTitle.setOnClickListener {
            // Toggles between the two states and swaps the arrow to point the way the next tap
            // will move the sheet. Any state other than expanded counts as collapsed and expands
            // the sheet.
            bottomSheetBehavior.state = if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                seeEntriesTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                BottomSheetBehavior.STATE_COLLAPSED
            } else {
                seeEntriesTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                BottomSheetBehavior.STATE_EXPANDED
            }
        }

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet).apply {
            peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_entries_collapsed)
            state = BottomSheetBehavior.STATE_COLLAPSED
            // Not hideable, so the peek height stays visible and the title can always be tapped to
            // reopen the list.
            isHideable = false
        }

        Answers.getInstance().logCustom(CustomEvent("Ad Shown"))
    }

    private fun bindParam() {
        lineChart.setData(param, color)
        bindStats()

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The click callback receives an adapter position, which is used directly as an index into
        // param.entries. This works because the adapter is built from that same list.
        recyclerView.adapter = ParamAdapter(param.entries, { position ->
            showDeleteEntryDialog(position)
        })
    }

    private fun showDeleteEntryDialog(position: Int) {
        AlertDialog.Builder(this)
                .setTitle(R.string.delete_entry)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(android.R.string.yes, { _, _ ->
                    ParamDataManager.deleteEntry(this, param.id, param.entries[position]!!)
                    // The entry is read at position and handed to deleteEntry before removeAt
                    // runs, because after the removal that index points to a different entry or is
                    // out of range.
                    param.entries.removeAt(position)
                    lineChart.setData(param, color)
                    lineChart.invalidate()
                    (recyclerView.adapter as ParamAdapter).removeEntryPosition(position)
                    // Stats are recomputed last, so the counts and the average reflect the list
                    // after the removal.
                    bindStats()
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun bindStats() {
        paramEntries.text = param.getEntriesText(this)
        paramAverage.text = param.getAverageText(this)
        paramDiff.text = param.diffText
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_param_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                lineChart.isThumbnail = true
                // Uses back navigation rather than an up intent, so the user returns to whichever
                // screen started this activity.
                super.onBackPressed()
            }
            R.id.action_export -> exportParamToCSV()
            R.id.action_compare_chart -> selectChartToCompare()
            R.id.action_share_chart -> {
                Answers.getInstance().logCustom(CustomEvent("ShareParamButtonClick"))
                if (Utils.isUserLoggedIn()) {
                    showShareChartDialog()
                } else {
                    showNoLoggedInShareMessage()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every branch except else is reported as handled.
        return true
    }

    private fun showShareChartDialog() {
        Answers.getInstance().logCustom(CustomEvent("ShareParamStart"))
        // Captured before the checkbox listener exists, so the dialog's initial state comes from
        // the stored value.
        val startShareLinkEnabled = param.shareLinkEnabled
        val view = LayoutInflater.from(this).inflate(R.layout.share_chart_dialog, null)
        val checkBox = view.findViewById<CheckBox>(R.id.enabled)
        // getButton is chained after show() because the dialog's buttons exist only once it has
        // been shown.
        val positiveButton = AlertDialog.Builder(this)
                .setTitle(R.string.share_chart)
                .setView(view)
                .setPositiveButton(R.string.share_link, { _, _ ->
                    Answers.getInstance().logCustom(CustomEvent("ShareParamShare"))
                    val shareText = Intent(Intent.ACTION_SEND)
                    shareText.type = "text/plain"
                    // The !! relies on this dialog being opened only after Utils.isUserLoggedIn()
                    // returned true.
                    val uid = FirebaseAuth.getInstance().currentUser!!.uid
                    shareText.putExtra(Intent.EXTRA_TEXT, Utils.getShareParamLink(this, uid, param.id, param.name))
                    startActivity(Intent.createChooser(shareText, resources.getString(R.string.share_using)))
                })
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)

        // Sharing is only possible while the share link is enabled
        with (checkBox) {
            setOnCheckedChangeListener { _, isChecked ->
                positiveButton?.isEnabled = isChecked
                param.shareLinkEnabled = isChecked
                // Each toggle is written through to storage immediately, with no confirmation
                // step.
                ParamDataManager.setShareParamLinkEnabled(param.id, isChecked)
            }
        }

        positiveButton?.isEnabled = startShareLinkEnabled
        // The listener is attached before this assignment, so if the checkbox's current state
        // differs from the stored value, setting it fires the listener, which writes that same
        // value back.
        checkBox.isChecked = startShareLinkEnabled
    }

    private fun showNoLoggedInShareMessage() {
        AlertDialog.Builder(this)
                .setMessage(R.string.share_chart_not_logged_in)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    private fun selectChartToCompare() {
        Answers.getInstance().logCustom(CustomEvent("CompareStart"))
        ParamDataManager.getAllParams(this) { params ->
            if (params.size > 1) {
                // The check on size > 1 assumes the current param is in the list, so at least one
                // other param remains. For example, 3 params give 2 choices. The which index from
                // the dialog maps into filtered because items was built from it in the same order.
                val filtered = params.filter { it.id != param.id }
                val items = filtered.map { it.name }.toTypedArray()
                AlertDialog.Builder(this)
                        .setTitle(R.string.select_compare_chart)
                        .setItems(items, { _, which ->
                            startActivity(CompareParamsActivity.newIntent(this, param.id, color, filtered[which].id, Utils.getNextParamColor(this, color)))
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            } else {
                AlertDialog.Builder(this)
                        .setTitle(R.string.select_compare_chart)
                        .setMessage(R.string.select_compare_chart_not_enough)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }
    }

    private fun exportParamToCSV() {
        if (PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val file = FileUtils.getParamCSVFile(this, param)
            // createNewFile returns false when the file already exists. FileOutputStream then
            // truncates it, so exporting again overwrites the previous export.
            file.createNewFile()
            val stream = FileOutputStream(file)
            val writer = OutputStreamWriter(stream)
            with (writer) {
                // Header row: date column and param column with its unit
                append("${getString(R.string.date)},${param.name} (${param.unit!!.name})").appendln()
                for (entry in param.entries) {
                    // One row per entry. A null date is formatted as 0 and a null value is written
                    // as 0, so a row with no value reads "<date>,0". Names containing commas are
                    // not quoted.
                    append("${Utils.formatDate(this@ParamDetailActivity, entry.date ?: 0)},${entry.value ?: 0}").appendln()
                }
                // Closing the writer flushes the buffered text into the stream, so the file is
                // complete before the dialog reports it.
                close()
            }
            stream.close()
            showCSVCreatedDialog(file)
        } else {
            // No export happens on this path. It resumes in onRequestPermissionsResult if the user
            // grants the permission.
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_PERMISSION_REQUEST_ID)
        }
    }

    private fun showCSVCreatedDialog(file: File) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.csv_saved, file.path))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.open, DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Opens the export's parent directory with the "resource/folder" type. The
                    // resolveActivity check below skips startActivity when no installed app
                    // handles that type, which avoids ActivityNotFoundException.
                    intent.setDataAndType(Uri.parse(file.parent), "resource/folder")

                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }
                })
                .setCancelable(false)
                .show()
    }

    private fun showWritePermissionNotGrantedDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.write_permission_not_granted_message)
                .setPositiveButton(android.R.string.ok, { _, _ ->
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName))
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // Sends the user to this app's system settings page, where the denied
                    // permission can be granted by hand.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            WRITE_PERMISSION_REQUEST_ID -> {
                // grantResults can be empty when the request is interrupted, so the size check
                // comes before indexing. Only the first result matters because a single permission
                // was requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calling exportParamToCSV again rechecks the permission, so the export now
                    // takes the write branch.
                    exportParamToCSV()
                } else {
                    showWritePermissionNotGrantedDialog()
                }
            }
        }
    }

}
