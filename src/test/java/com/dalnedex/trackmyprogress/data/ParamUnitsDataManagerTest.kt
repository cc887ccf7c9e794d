/*
 * Checks the unit list that ParamUnitsDataManager.getUnits builds: its order and which units may
 * be deleted.
 */
package com.dalnedex.trackmyprogress.data

import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.app
import com.dalnedex.trackmyprogress.string
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParamUnitsDataManagerTest {

    @Test
    fun unitsAreTheFixedDefaultsThenStoredUnitsThenAddNew() {
        ParamUnitsDataManager.saveUnit("stone")
        // A blank name is saved too, yet the expected list leaves it out. Deleting cubit removes
        // it, so only stone sits between the defaults and add new.
        ParamUnitsDataManager.saveUnit(" ")
        ParamUnitsDataManager.saveUnit("cubit")
        ParamUnitsDataManager.deleteUnit("cubit")

        val units = ParamUnitsDataManager.getUnits(app)
        assertEquals(listOf("kg", "lb", "cm", "in", "%", "stone", string(R.string.add_new)), units.map { it.name })
        // The five defaults can't be deleted; stone and the add new item are marked deletable.
        assertEquals(listOf(false, false, false, false, false, true, true), units.map { it.deletable })
    }
}
