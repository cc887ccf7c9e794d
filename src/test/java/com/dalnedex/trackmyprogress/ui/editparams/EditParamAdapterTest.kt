/*
 * Checks EditParamAdapter on its own under Robolectric. Two saved params and one added row are
 * validated, reordered through onItemMove and read back with getParams. The test expects the
 * adapter to see later changes to the saved param objects, so blanking a name after the moves
 * fails validation and drops that row from the result.
 */
package com.dalnedex.trackmyprogress.ui.editparams

import android.support.v7.widget.RecyclerView
import com.dalnedex.trackmyprogress.param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditParamAdapterTest {

    private val noDrag = object : OnDragListener {
        override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {}
        override fun onEndDrag() {}
    }

    @Test
    fun savedRowsMustKeepANameAndPositionsFollowTheWholeList() {
        val weight = param("Weight", "kg")
        val waist = param("Waist", "cm")
        val adapter = EditParamAdapter(listOf(weight, waist), emptyList(), noDrag) { _, _ -> }
        adapter.addNewParam()
        adapter.paramsAux[2].name = "Hips"
        assertTrue(adapter.checkValidParams())

        // Weight dragged below Waist, then the new Hips between them: saved names follow their rows
        adapter.onItemMove(0, 1)
        // The first move gives Waist, Weight, Hips. This one moves Hips up, giving Waist, Hips,
        // Weight, so the expected positions are Waist 0 and Hips 1.
        adapter.onItemMove(2, 1)
        weight.name = ""
        assertFalse(adapter.checkValidParams())
        assertEquals(listOf("Waist" to 0, "Hips" to 1), adapter.getParams().map { it.name to it.position })
    }
}
