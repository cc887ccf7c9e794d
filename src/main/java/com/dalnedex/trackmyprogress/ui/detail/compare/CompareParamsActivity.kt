/*
 * Shows two params side by side on one line chart. newIntent packs two param ids and two colours
 * into the intent extras. onCreate looks up the first param, and only inside that callback looks
 * up the second, so both are set before the title and chart data are built from them. The colours
 * are read lazily from the same extras, and the Up button marks the chart as a thumbnail before
 * going back.
 */
package com.dalnedex.trackmyprogress.ui.detail.compare

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.ui.base.BaseActivity
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import kotlinx.android.synthetic.main.activity_compare_params.*

class CompareParamsActivity : BaseActivity() {

    // Read from the launching intent on first use, falling back to Color.RED when the extra is
    // absent; the extras bundle itself must exist or this throws.
    private val color1 by lazy {
        intent.extras!!.getInt(COLOR_1, Color.RED)
    }

    private val color2 by lazy {
        intent.extras!!.getInt(COLOR_2, Color.GREEN)
    }

    // Only assigned inside the getParam callbacks, so reading either field before both callbacks
    // have run throws.
    lateinit var param1: Param
    lateinit var param2: Param

    companion object {
        private const val PARAM_ID_1 = "ParamDetailActivity:id1"
        private const val PARAM_ID_2 = "ParamDetailActivity:id2"
        private const val COLOR_1 = "ParamDetailActivity:color1"
        private const val COLOR_2 = "ParamDetailActivity:color2"


        /**
         * Ids and colours are paired by position: paramId1 is drawn in param1Color and paramId2 in
         * param2Color, matching the keys onCreate and the lazy colours read.
         */
        fun newIntent(context: Context, paramId1: String, param1Color: Int, paramId2: String, param2Color: Int): Intent {
            val intent = Intent(context, CompareParamsActivity::class.java)
            intent.putExtra(PARAM_ID_1, paramId1)
            intent.putExtra(COLOR_1, param1Color)
            intent.putExtra(PARAM_ID_2, paramId2)
            intent.putExtra(COLOR_2, param2Color)
            return intent
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_params)

        // Load both params one after the other, then draw them together
        ParamDataManager.getParam(this, intent.extras!!.getString(PARAM_ID_1)) { p1 ->
            param1 = p1

            // Started from inside the first callback, so param1 is already assigned when this
            // callback uses it for the title.
            ParamDataManager.getParam(this, intent.extras!!.getString(PARAM_ID_2)) { p2 ->
                param2 = p2
                // Both params need a non-null unit, or the !! here throws.
                title = "${param1.name} (${param1.unit!!.name}) - ${param2.name} (${param2.unit!!.name}) "

                lineChart.setData(param1, color1, param2, color2)
                lineChart.invalidate()
            }
        }

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Answers.getInstance().logCustom(CustomEvent("CompareScreen"))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // Up is handled as a back press, and the chart's thumbnail flag is set before
                // leaving.
                lineChart.isThumbnail = true
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
