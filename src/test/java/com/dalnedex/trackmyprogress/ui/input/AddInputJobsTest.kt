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
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AddInputJobsTest {

    private val Activity.rows get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val Activity.cards get() = rows

    private fun AddInputActivity.field(row: Int) =
            rows.getChildAt(row).findViewById<TwoDecimalEditText>(R.id.paramName)

    /** Opens the input screen from the main FAB, types the values (null leaves a row empty) and saves. */
    private fun MainActivity.addInput(vararg values: String?, daysAgo: Int = 0): AddInputActivity {
        fabButton.performClick()
        val input = next<AddInputActivity>(this)
        if (daysAgo > 0) {
            input.dateText.performClick()
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
        }
        values.forEachIndexed { row, value -> value?.let { input.field(row).setText(it) } }
        input.clickMenu(R.id.action_save_input)
        idle(1300)
        returnResult(input, this)
        return input
    }

    private fun MainActivity.card(row: Int) = cards.getChildAt(row).run {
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
        assertEquals(Utils.formatDate(input, System.currentTimeMillis()), input.dateText.text.toString())
        input.dateText.performClick()
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        assertTrue(picker.maxDate <= System.currentTimeMillis() && picker.maxDate > System.currentTimeMillis() - 60000)

        val first = main.addInput("72.5", "80", daysAgo = 2)
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        assertTrue(describeScreen(first).contains(string(R.string.save_ok)))
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2) }.timeInMillis
        assertEquals(listOf("Weight 72.5 ${Utils.formatDate(main, twoDaysAgo)}", "Waist 80.0 ${Utils.formatDate(main, twoDaysAgo)}"),
                storedParams(main).map { p -> p.entries.joinToString { "${p.name} ${it.value} ${Utils.formatDate(main, it.date!!)}" } })
        assertEquals("${string(R.string.num_entries, "1")} | ${string(R.string.average, "72.5", "kg")} | ", main.card(0))

        main.addInput("71", null)
        assertEquals("${string(R.string.num_entries, "2")} | ${string(R.string.average, "71.75", "kg")} | -1.5 kg", main.card(0))
        assertEquals(string(R.string.num_entries, "1"), main.cards.getChildAt(1).paramEntries.text.toString())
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

        val rate = Robolectric.buildActivity(RateAppActivity::class.java, started[2]).setup().get()
        rate.rateButton.performClick()
        assertEquals(string(R.string.google_play_not_installed), latestToast())
        repeat(3) {
            main.addInput("70")
            assertNull(shadowOf(main).nextStartedActivity)
        }
    }
}
