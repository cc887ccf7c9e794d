/*
 * Covers the input screen opened from the main FAB: one value field per stored param, the day
 * picker, saving, and the stats on the main cards. It also checks how the picked day survives
 * time-zone changes, the two-decimal limit and the rate prompt. addInput runs the whole round
 * trip, from the FAB through the optional day pick, typing and the save menu, to handing the
 * result back, so the main screen's cards are refreshed before the next call reads them. Rows and
 * cards are found by the same recycler-view id on both screens and read by child index, so only
 * laid-out rows are seen.
 */
package com.dalnedex.trackmyprogress.ui.input

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.clickMenu
import com.dalnedex.trackmyprogress.describeScreen
import com.dalnedex.trackmyprogress.idle
import com.dalnedex.trackmyprogress.latestToast
import com.dalnedex.trackmyprogress.launchApp
import com.dalnedex.trackmyprogress.next
import com.dalnedex.trackmyprogress.param
import com.dalnedex.trackmyprogress.returnResult
import com.dalnedex.trackmyprogress.store
import com.dalnedex.trackmyprogress.storedParams
import com.dalnedex.trackmyprogress.string
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import com.dalnedex.trackmyprogress.ui.rate.RateAppActivity
import com.dalnedex.trackmyprogress.util.Utils
import com.dalnedex.trackmyprogress.widget.TwoDecimalEditText
import kotlinx.android.synthetic.main.activity_add_input.dateText
import kotlinx.android.synthetic.main.activity_main.fabButton
import kotlinx.android.synthetic.main.activity_rate_app.rateButton
import kotlinx.android.synthetic.main.param_chart_thumbnail_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AddInputJobsTest {

    private val Activity.rows get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val Activity.cards get() = rows

    /**
     * The value field carries the paramName id, and the row index is a child index in the list.
     */
    private fun AddInputActivity.field(row: Int) =
            rows.getChildAt(row).findViewById<TwoDecimalEditText>(R.id.paramName)

    /** The local day, as the user reads it in the date picker. */
    private fun localDay(daysAgo: Long = 0) = DateTimeFormatter.ofPattern("d MMM yyyy").format(LocalDate.now().minusDays(daysAgo))

    /** Opens the input screen from the main FAB, picks the day if given, types the values (null leaves a row empty) and saves. */
    private fun MainActivity.addInput(vararg values: String?, day: LocalDate? = null): AddInputActivity {
        fabButton.performClick()
        val input = next<AddInputActivity>(this)
        if (day != null) {
            input.dateText.performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                // DatePickerDialog months start at 0, so the LocalDate month is lowered by one.
                updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
        }
        // A null value skips its row, leaving that param without a new entry.
        values.forEachIndexed { row, value -> value?.let { input.field(row).setText(it) } }
        input.clickMenu(R.id.action_save_input)
        idle(1300)
        returnResult(input, this)
        return input
    }

    private fun MainActivity.card(row: Int) = cards.getChildAt(row).run {
        // The three stats texts are joined with " | "; an empty diff leaves the string ending in
        // the separator.
        listOf(paramEntries, paramAverage, paramDiff).joinToString(" | ") { it.text }
    }

    @Test
    fun inputsAddOneEntryPerValueAndTheCardsShowTheirStats() {
        store(param("Weight", "kg", 0), param("Waist", "cm", 1))
        val main = launchApp()
        main.fabButton.performClick()
        val input = next<AddInputActivity>(main)
        assertEquals(listOf("Weight kg", "Waist cm"), (0..1).map {
            input.rows.getChildAt(it).run {
                "${findViewById<TextInputLayout>(R.id.paramNameLayout).hint} ${findViewById<TextView>(R.id.paramUnit).text}"
            }
        })
        assertEquals(localDay(), input.dateText.text.toString())
        input.dateText.performClick()
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // maxDate must lie within the last minute, so it is set from the clock when the picker
        // opens.
        assertTrue(picker.maxDate <= System.currentTimeMillis() && picker.maxDate > System.currentTimeMillis() - 60000)

        val first = main.addInput("72.5", "80", day = LocalDate.now().minusDays(2))
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        assertTrue(describeScreen(first).contains(string(R.string.save_ok)))
        assertEquals(listOf("Weight 72.5 ${localDay(2)}", "Waist 80.0 ${localDay(2)}"),
                storedParams(main).map { p -> p.entries.joinToString { "${p.name} ${it.value} ${Utils.formatDate(main, it.date!!)}" } })
        // Worked: a single 72.5 kg entry gives one entry, an average of 72.5 kg and no diff.
        assertEquals("${string(R.string.num_entries, "1")} | ${string(R.string.average, "72.5", "kg")} | ", main.card(0))

        main.addInput("71", null)
        // Worked: entries of 72.5 then 71 average (72.5 + 71) / 2 = 71.75 kg and differ by 71 -
        // 72.5 = -1.5 kg. Waist was left empty, so it still has one entry.
        assertEquals("${string(R.string.num_entries, "2")} | ${string(R.string.average, "71.75", "kg")} | -1.5 kg", main.card(0))
        assertEquals(string(R.string.num_entries, "1"), main.cards.getChildAt(1).paramEntries.text.toString())

        // The same input again that day replaces its entry
        main.addInput(null, "79.5", day = LocalDate.now().minusDays(2))
        // Waist's 80 from two days ago is replaced by 79.5, not joined by it.
        assertEquals("Waist [79.5]", storedParams(main)[1].run { "$name ${entries.map { it.value }}" })
    }

    @Test
    fun thePickedDayIsTheDayStoredAndShownInEveryZone() {
        store(param("Weight", "kg"))
        val main = launchApp()
        val hostZone = TimeZone.getDefault()
        try {
            for (zone in listOf("America/New_York", "Europe/Berlin")) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone))
                main.fabButton.performClick()
                assertEquals(localDay(), next<AddInputActivity>(main).dateText.text.toString())
                val input = main.addInput("70", day = LocalDate.of(2026, 7, 4))
                assertEquals("4 Jul 2026", input.dateText.text.toString())
                // The same day is picked in both zones, so each pass replaces the single entry.
                val entry = storedParams(main).single().entries.single()
                assertEquals("2026-07-04T00:00:00Z 4 Jul 2026", "${Instant.ofEpochMilli(entry.date!!)} ${Utils.formatDate(main, entry.date!!)}")
            }
        } finally {
            TimeZone.setDefault(hostZone)
        }
    }

    @Test
    fun savingWithoutValuesIsRefusedAndValuesTakeTwoDecimalsAtMost() {
        store(param("Weight", "kg"))
        val main = launchApp()
        main.fabButton.performClick()
        val input = next<AddInputActivity>(main)
        input.clickMenu(R.id.action_save_input)
        assertEquals(string(R.string.one_value_added), latestToast())
        assertTrue(storedParams(main).single().entries.isEmpty())

        "72.555".forEach { input.field(0).text!!.append(it) }
        // Typed one character at a time, the third decimal is refused, so 72.555 stays 72.55 and
        // parses to 72.55.
        assertEquals("72.55", input.field(0).text.toString())
        assertEquals(72.55, input.field(0).getDoubleValue()!!, 0.0)
    }

    @Test
    fun everyThirdInputOpensTheRatePromptUntilItsRateButtonIsClicked() {
        store(param("Weight", "kg"))
        val main = launchApp()
        shadowOf(main).clearNextStartedActivities()
        val started = (1..3).map { main.addInput("70"); shadowOf(main).nextStartedActivity }
        assertEquals(listOf(null, null, RateAppActivity::class.java.name), started.map { it?.component?.className })

        // The rate screen is built from the intent the main screen started. Its button shows
        // google_play_not_installed here, and once it is clicked the next three inputs start
        // nothing.
        val rate = Robolectric.buildActivity(RateAppActivity::class.java, started[2]).setup().get()
        rate.rateButton.performClick()
        assertEquals(string(R.string.google_play_not_installed), latestToast())
        repeat(3) {
            main.addInput("70")
            assertNull(shadowOf(main).nextStartedActivity)
        }
    }
}
