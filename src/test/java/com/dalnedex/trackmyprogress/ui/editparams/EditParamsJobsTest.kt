/*
 * Drives the intro, the main screen and the params editor as a user would, under Robolectric.
 * Shared helpers launch the app, follow each started activity with next, run pending work with
 * idle, answer the latest dialog, and read or seed stored params. The private extensions reach
 * into the editor's RecyclerView, whose rows are ParamInputView widgets and whose last item adds a
 * row. Through them the tests type names, pick or add units in the unit spinner, and save from the
 * menu. Each editor test ends by checking the stored params and then, after handing the editor's
 * result back to the main screen, the cards it lists.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.clickMenu
import com.dalnedex.trackmyprogress.click
import com.dalnedex.trackmyprogress.idle
import com.dalnedex.trackmyprogress.latestDialog
import com.dalnedex.trackmyprogress.latestToast
import com.dalnedex.trackmyprogress.launchApp
import com.dalnedex.trackmyprogress.message
import com.dalnedex.trackmyprogress.model.ParamUnit
import com.dalnedex.trackmyprogress.next
import com.dalnedex.trackmyprogress.param
import com.dalnedex.trackmyprogress.returnResult
import com.dalnedex.trackmyprogress.store
import com.dalnedex.trackmyprogress.storedParams
import com.dalnedex.trackmyprogress.string
import com.dalnedex.trackmyprogress.ui.intro.IntroActivity
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import com.dalnedex.trackmyprogress.widget.ParamInputView
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.param_chart_thumbnail_layout.view.*
import kotlinx.android.synthetic.main.param_input_view.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.github.paolorotolo.appintro.R as IntroR

@RunWith(RobolectricTestRunner::class)
class EditParamsJobsTest {

    private val EditParamsActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * The holder is looked up by adapter position, so the row must already be laid out; otherwise
     * the !! fails the test.
     */
    private fun EditParamsActivity.row(position: Int) =
            list.findViewHolderForAdapterPosition(position)!!.itemView as ParamInputView

    /**
     * The list's last item is the add control; idle lets the list bind the new row before row(n)
     * reads it.
     */
    private fun EditParamsActivity.addRow() {
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        idle()
    }

    /**
     * Unit names in spinner order. As the unit checks below show, the last entry is the add-new
     * item, not a real unit.
     */
    private val ParamInputView.units get() = (0 until unitSpinner.count).map { (unitSpinner.getItemAtPosition(it) as ParamUnit).name }

    private fun ParamInputView.selectUnit(name: String) {
        unitSpinner.setSelection(units.indexOf(name))
        idle()
    }

    /**
     * Picking the spinner's last item opens a dialog whose custom frame holds an EditText as its
     * first child. The typed name is confirmed with the positive button.
     */
    private fun ParamInputView.addUnit(name: String) {
        unitSpinner.setSelection(unitSpinner.count - 1)
        idle()
        latestDialog().run {
            (findViewById<FrameLayout>(android.support.v7.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(name)
            click(DialogInterface.BUTTON_POSITIVE)
        }
    }

    private fun EditParamsActivity.save() {
        clickMenu(R.id.action_save_params)
    }

    /**
     * Only the children attached to the main list are read, each as "name unit entries".
     */
    private fun MainActivity.cards() = (0 until recyclerView.childCount).map {
        recyclerView.getChildAt(it).run { "${paramName.text} ${paramUnit.text} ${paramEntries.text}" }
    }

    @Test
    fun introShowsThreeSlidesAndDoneClosesIt() {
        val intro = next<IntroActivity>(launchApp())
        val pager = intro.findViewById<ViewPager>(IntroR.id.view_pager)
        val colors = intro.resources.getIntArray(R.array.intro_colors)
        assertEquals(3, pager.adapter!!.count)
        for (page in 0..2) {
            pager.currentItem = page
            idle()
            val slide = (pager.adapter!!.instantiateItem(pager, page) as Fragment).view!!
            assertEquals(string(listOf(R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3)[page]),
                    slide.findViewById<TextView>(IntroR.id.title).text.toString())
            assertEquals(string(listOf(R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3)[page]),
                    slide.findViewById<TextView>(IntroR.id.description).text.toString())
            assertTrue(slide.findViewById<ImageView>(IntroR.id.image).drawable != null)
            assertEquals(colors[page], (slide.findViewById<View>(IntroR.id.main).background as ColorDrawable).color)
        }
        // The done button must end the intro.
        intro.findViewById<View>(IntroR.id.done).performClick()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun withoutParamsTheFabAndTheEmptyViewOpenTheEditor() {
        val main = launchApp()
        main.fabButton.performClick()
        latestDialog().run {
            assertEquals(string(R.string.params_no_added_dialog_message), message)
            click(DialogInterface.BUTTON_POSITIVE)
        }
        next<EditParamsActivity>(main)
        main.addParamsTextView.performClick()
        next<EditParamsActivity>(main)
    }

    @Test
    fun definingParamsStoresThemInOrderAndListsThem() {
        val main = launchApp()
        main.addParamsTextView.performClick()
        val editor = next<EditParamsActivity>(main)

        editor.row(0).nameText.setText("Weight")
        editor.addRow()
        editor.row(1).nameText.setText("Waist")
        editor.row(1).selectUnit("cm")
        editor.addRow()
        editor.row(2).nameText.setText("Hips")
        editor.row(2).addUnit("stone")
        editor.row(2).addUnit("cubit")
        editor.row(2).selectUnit("stone")
        editor.row(2).unitSpinner.run {
            // The drop-down row is built directly by the spinner's adapter, with no popup open, so
            // its clear button can be clicked.
            adapter.getDropDownView(editor.row(2).units.indexOf("cubit"), null, this).findViewById<View>(R.id.unit_clear).performClick()
        }
        idle()
        // Worked: the spinner starts with kg, lb, cm, in and %. Stone and cubit are appended
        // before the add-new item, and clearing cubit from its drop-down row leaves only stone
        // added.
        assertEquals(listOf("kg", "lb", "cm", "in", "%", "stone", string(R.string.add_new)), editor.row(2).units)
        editor.addRow()
        // A fourth, empty row is added and removed, so only three rows reach the save.
        editor.row(3).deleteParam.performClick()
        idle()

        // Drag Weight by its handle below Waist
        val handle = editor.row(0).dragParam
        // Coordinates are in the list's frame: the handle's centre plus the row's top. Ten moves
        // of rowHeight / 8 carry the touch 1.25 rows down, and the release lands there too, past
        // Waist's row.
        val rowHeight = editor.row(0).height.toFloat()
        val x = handle.left + handle.width / 2f
        val y = editor.row(0).top + handle.top + handle.height / 2f
        val time = SystemClock.uptimeMillis()
        editor.list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..10) {
            editor.list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y + step * rowHeight / 8, 0))
            idle()
        }
        editor.list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y + rowHeight * 1.25f, 0))
        idle(1000)

        editor.save()
        idle(1300)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(editor.isFinishing)
        // Positions are stored in the new order, Waist 0, Weight 1, Hips 2, each with its row's
        // chosen unit.
        assertEquals(listOf("Waist cm 0", "Weight kg 1", "Hips stone 2"),
                storedParams(main).map { "${it.name} ${it.unit!!.name} ${it.position}" })

        // Once the result reaches the main screen, its cards show the same order, each with zero
        // entries.
        returnResult(editor, main)
        assertEquals(listOf("Waist cm ${string(R.string.num_entries, "0")}", "Weight kg ${string(R.string.num_entries, "0")}",
                "Hips stone ${string(R.string.num_entries, "0")}"), main.cards())
    }

    @Test
    fun renamingAndDeletingParamsAsksFirstAndKeepsTheRenamedEntries() {
        store(param("Weight", "kg", 0, 1000L to 72.5, 2000L to 71.0), param("Waist", "cm", 1),
                param("Waist", "cm", 2).apply { id = "Waist2" }, param("Thigh", "cm", 3))
        val main = launchApp()
        main.clickMenu(R.id.action_edit_params)
        val editor = next<EditParamsActivity>(main)
        editor.row(0).nameText.setText("Body weight")
        // A row renamed and then deleted, and one of two params of one name
        editor.row(3).nameText.setText("Upper thigh")
        editor.row(3).deleteParam.performClick()
        idle()
        // Deleting row 1 removes the first Waist, leaving the one with id Waist2.
        editor.row(1).deleteParam.performClick()
        idle()

        editor.save()
        // Declining the confirmation stores nothing, so the four params stay as they were.
        latestDialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Weight", "Waist", "Waist", "Thigh"), storedParams(main).map { it.name })

        editor.save()
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        idle(1300)
        // Accepting keeps the rename along with Weight's two entries. It drops the
        // renamed-then-deleted Thigh and the first Waist, and keeps the other Waist with no
        // entries.
        assertEquals(listOf("Body weight kg 2", "Waist cm 0"), storedParams(main).map { "${it.name} ${it.unit!!.name} ${it.entries.size}" })
        returnResult(editor, main)
        assertEquals(listOf("Body weight kg ${string(R.string.num_entries, "2")}", "Waist cm ${string(R.string.num_entries, "0")}"), main.cards())
    }

    @Test
    fun savingWithoutNamesIsRefusedAndStoresNothing() {
        val main = launchApp()
        val empty = next<EditParamsActivity>(main.apply { addParamsTextView.performClick() })
        // An editor with no named rows refuses to save and shows the one_param_added toast.
        empty.save()
        assertEquals(string(R.string.one_param_added), latestToast())
        assertTrue(storedParams(main).isEmpty())

        store(param("Weight", "kg"))
        val editor = next<EditParamsActivity>(main.apply { clickMenu(R.id.action_edit_params) })
        // A name of a single space counts as empty. The whole save is refused even though the
        // second row is valid, and the stored Weight is untouched.
        editor.row(0).nameText.setText(" ")
        editor.addRow()
        editor.row(1).nameText.setText("Waist")
        editor.save()
        assertEquals(string(R.string.param_empty_name_error), latestToast())
        assertEquals(listOf("Weight"), storedParams(main).map { it.name })
    }
}
