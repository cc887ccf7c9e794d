/*
 * Drives the param detail screen from the main list. A Weight param is stored with three entries
 * out of date order and opened from its card. The tests check its chart points, summary texts,
 * entry rows, deleting, CSV export with its permission flow, comparing with a second param, and
 * LineChart.setData alone. Helpers turn chart data and list rows into "date value" strings, so
 * each check is one list comparison.
 */
package com.dalnedex.trackmyprogress.ui.detail

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.app
import com.dalnedex.trackmyprogress.click
import com.dalnedex.trackmyprogress.clickMenu
import com.dalnedex.trackmyprogress.idle
import com.dalnedex.trackmyprogress.latestDialog
import com.dalnedex.trackmyprogress.launchApp
import com.dalnedex.trackmyprogress.message
import com.dalnedex.trackmyprogress.next
import com.dalnedex.trackmyprogress.param
import com.dalnedex.trackmyprogress.store
import com.dalnedex.trackmyprogress.storedParams
import com.dalnedex.trackmyprogress.string
import com.dalnedex.trackmyprogress.ui.detail.compare.CompareParamsActivity
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import com.dalnedex.trackmyprogress.util.Utils
import com.dalnedex.trackmyprogress.widget.LineChart
import kotlinx.android.synthetic.main.activity_param_detail.*
import kotlinx.android.synthetic.main.entry_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ParamDetailJobsTest {

    /** Midnight of a March 2024 day, as an input is saved for that day. */
    private fun day(d: Int) = Calendar.getInstance().apply { set(2024, 2, d, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * The text formatDate gives for that day, as the entry rows, marker and CSV show it.
     */
    private fun fmt(d: Int) = Utils.formatDate(app, day(d))

    private lateinit var main: MainActivity

    /**
     * Taps the main list's child view at that index. It reads main, so openWeight or another
     * launch must set main first.
     */
    private fun card(position: Int) = main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position).performClick()

    /** Weight, stored out of date order, and the detail opened from its card. */
    private fun openWeight(): ParamDetailActivity {
        // Entries go in as the 12th, 10th and 11th; every check below expects the order 10, 11,
        // 12.
        store(param("Weight", "kg", 0, day(12) to 72.0, day(10) to 70.5, day(11) to 73.0))
        main = launchApp()
        card(0)
        // next takes the detail intent the card started and builds that activity on top of main.
        return next(main)
    }

    /**
     * Each point of a data set as LineChart.toDate(x) then y; that date is compared with day(n),
     * as in "<day(10)> 70.5".
     */
    private fun LineChart.points(set: Int = 0) = data.dataSets[set].run {
        (0 until entryCount).map { getEntryForIndex(it).run { "${LineChart.toDate(x)} $y" } }
    }

    private fun ParamDetailActivity.delete(position: Int, answer: Int) {
        recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.delete.performClick()
        latestDialog().run {
            assertEquals(string(R.string.are_you_sure), message)
            click(answer)
        }
        // Gives posted work a second of test clock after the dialog answer, before the store and
        // views are read.
        idle(1000)
    }

    private val ParamDetailActivity.rows get() = (0 until recyclerView.adapter!!.itemCount).map {
        // Each adapter position's date and value texts. A row with no view holder would throw
        // here, so all rows must be laid out.
        recyclerView.findViewHolderForAdapterPosition(it)!!.itemView.run { "${date.text} ${value.text}" }
    }

    @Test
    fun aCardWithEntriesOpensTheDetailAndOneWithoutNothing() {
        store(param("Waist", "cm", 1))
        val detail = openWeight()
        assertEquals("Weight (kg)", detail.title)
        assertEquals(listOf("${day(10)} 70.5", "${day(11)} 73.0", "${day(12)} 72.0"), detail.lineChart.points())
        // The average is (70.5 + 73 + 72) / 3 = 71.83 to two decimals. The diff is the latest
        // entry minus the one before it: 72 − 73 = −1.
        assertEquals(listOf(string(R.string.num_entries, "3"), string(R.string.average, "71.83", "kg"), "-1 kg"),
                listOf(detail.paramEntries, detail.paramAverage, detail.paramDiff).map { it.text.toString() })
        // Rows go through formatFloat, so 73.0 shows as 73, while the chart keeps 73.0.
        assertEquals(listOf("${fmt(10)} 70.5", "${fmt(11)} 73", "${fmt(12)} 72"), detail.rows)

        val sheet = BottomSheetBehavior.from(detail.bottomSheet)
        // The first tap on the title expands the sheet and the second collapses it.
        for (state in listOf(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED)) {
            detail.seeEntriesTitle.performClick()
            idle(1000)
            assertEquals(state, sheet.state)
        }

        shadowOf(main).clearNextStartedActivities()
        card(1)
        // Waist has no entries, so its card starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun tappingAPointShowsItsValueUnitAndDayInTheMarker() {
        val chart = openWeight().lineChart
        // The earliest entry is the lowest, at the bottom left
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A tap at x 0 and the chart's full height hits its bottom left corner.
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, chart.height.toFloat(), 0))
        }
        // The marker text is read only after a draw pass over the chart.
        chart.draw(Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)))
        assertEquals("70.5 kg - ${fmt(10)}", chart.marker.findViewById<TextView>(R.id.tvContent).text.toString())
    }

    @Test
    fun deletingAnEntryAsksFirstThenLeavesStoreChartAndList() {
        val detail = openWeight()
        detail.delete(1, BUTTON_NEGATIVE)
        // Answering no keeps all three stored entries.
        assertEquals(3, storedParams(detail)[0].entries.size)

        detail.delete(1, BUTTON_POSITIVE)
        // Position 1 is day 11, value 73.0, because the rows are in date order.
        assertEquals(listOf(70.5, 72.0), storedParams(detail)[0].entries.map { it.value })
        assertEquals(listOf("${day(10)} 70.5", "${day(12)} 72.0"), detail.lineChart.points())
        assertEquals(listOf("${fmt(10)} 70.5", "${fmt(12)} 72"), detail.rows)
        // With two entries left, the average is (70.5 + 72) / 2 = 71.25. The diff is 72 − 70.5 =
        // 1.5, shown with a plus sign.
        assertEquals(listOf(string(R.string.num_entries, "2"), string(R.string.average, "71.25", "kg"), "+1.5 kg"),
                listOf(detail.paramEntries, detail.paramAverage, detail.paramDiff).map { it.text.toString() })
    }

    @Test
    fun exportAsksThePermissionAndLeadsToSettingsOrWritesTheFile() {
        val detail = openWeight()
        detail.clickMenu(R.id.action_export)
        val request = shadowOf(detail).lastRequestedPermission
        // Exporting without the permission asks for write storage and nothing else.
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // The device's settings app
        val settings = ComponentName("com.android.settings", "AppDetails")
        // Registered so that an application details intent with a package URI resolves to an
        // activity.
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        }
        latestDialog().run {
            assertEquals(string(R.string.write_permission_not_granted_message), message)
            click(BUTTON_POSITIVE)
        }
        // The dialog's positive button opens this app's details page, addressed as package:<app
        // package>.
        assertEquals("package:${app.packageName}", shadowOf(detail).nextStartedActivity.dataString)

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        // Once granted, the CSV goes to <external storage>/<app name>/Weight-<today>.csv, with
        // today formatted like the entry dates.
        val file = File(Environment.getExternalStorageDirectory(), "${string(R.string.app_name)}/Weight-${Utils.formatDate(app, System.currentTimeMillis())}.csv")
        assertEquals(string(R.string.csv_saved, file.path), latestDialog().message)
        // One header line plus the three entry rows.
        assertEquals(4, file.readLines().size)
    }

    @Test
    fun compareNeedsAnotherParamThenDrawsBothOnTheirAxes() {
        val detail = openWeight()
        detail.clickMenu(R.id.action_compare_chart)
        // With Weight the only param, compare shows a message instead of a list.
        assertEquals(string(R.string.select_compare_chart_not_enough), latestDialog().message)

        store(param("Waist", "cm", 1, day(10) to 80.0), param("Hips", "cm", 2))
        detail.clickMenu(R.id.action_compare_chart)
        val list = latestDialog().listView
        // The choice lists the other params in position order and leaves Weight out.
        assertEquals(listOf("Waist", "Hips"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 0, 0)
        idle()

        val compare = next<CompareParamsActivity>(detail)
        assertEquals("Weight (kg) - Waist (cm)", compare.title.trim())
        val chart = compare.findViewById<LineChart>(R.id.lineChart)
        val colors = app.resources.getIntArray(R.array.param_colors)
        // Weight goes on the left axis in the first param colour and Waist on the right in the
        // second.
        assertEquals(listOf("LEFT ${colors[0]}", "RIGHT ${colors[1]}"), chart.data.dataSets.map { "${it.axisDependency} ${it.color}" })
        // Data set 1 holds Waist's single entry.
        assertEquals(listOf("${day(10)} 80.0"), chart.points(1))
    }

    @Test
    fun csvHasAHeaderThenOneRowAnEntryInDateOrderAndFollowsDeletions() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val detail = openWeight()
        detail.clickMenu(R.id.action_export)
        // The path is cut out of the saved message by dropping the message text that comes before
        // it.
        val file = File(latestDialog().message.removePrefix(string(R.string.csv_saved, "")))
        // A medium date holds a comma, so it is quoted
        assertEquals(listOf("Date,Weight (kg)", "${fmt(10)},70.5", "${fmt(11)},73.0", "${fmt(12)},72.0"), file.readLines())

        detail.delete(0, BUTTON_POSITIVE)
        detail.clickMenu(R.id.action_export)
        // Exporting again on the same day rewrites the same file, now with only the two entries
        // left.
        assertEquals(listOf("Date,Weight (kg)", "${fmt(11)},73.0", "${fmt(12)},72.0"), file.readLines())
    }

    @Test
    fun chartPointsAreTheDatedEntriesInDateOrderAndAnEmptyParamClearsThem() {
        val chart = LineChart(app)
        // Signed-in stores hand the entries over unsorted
        chart.setData(param("Waist", "cm", 0, day(31) to 80.25, day(1) to 81.0, day(15) to 79.5), 0)
        // setData orders the points by date, so days 31, 1, 15 come out as 1, 15, 31.
        assertEquals(listOf("${day(1)} 81.0", "${day(15)} 79.5", "${day(31)} 80.25"), chart.points())

        chart.setData(param("Waist", "cm"), 0)
        // A param with no entries leaves the chart with no data set.
        assertEquals(0, chart.data.dataSets.size)
    }
}
