/*
 * Opens a chart that another user shared, identified by the last path segment of the incoming
 * link. onCreate parses that segment into userId and paramId, then either loads the chart at once
 * or, for a logged-out user, offers a login. After a successful login, onActivityResult reuses the
 * stored ids to load it. Invalid links log an event, show a toast and close the screen.
 */
package com.dalnedex.trackmyprogress.ui.sharedparam

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Toast

import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.ui.login.LoginActivity
import com.dalnedex.trackmyprogress.util.Utils
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import kotlinx.android.synthetic.main.activity_compare_params.*

import org.jetbrains.anko.startActivityForResult

class SharedParamActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the login result.
         */
        private const val REQUEST_LOGIN = 1
    }

    /**
     * Set in onCreate only when the link parses, then read again after login.
     */
    private lateinit var userId: String
    private lateinit var paramId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_params)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val uri = intent.data

        if (uri != null && uri.pathSegments.size > 0) {
            // The last path segment has the form "<userId>-<paramId>"
            val ids = uri.pathSegments[uri.pathSegments.size - 1]
            if (ids.isEmpty() || !ids.contains("-")) {
                showInvalidUrl()
                return
            }

            // Only the first two hyphen-separated parts are used: "abc-def" gives userId "abc" and
            // paramId "def", while "a-b-c" gives "a" and "b" and drops "c".
            val split = ids.split("-")
            userId = split[0]
            paramId = split[1]

            if (Utils.isUserLoggedIn()) {
                seeSharedChart(userId, paramId)
            } else {
                showNoLoggedInShareMessage()
            }
        } else {
            showInvalidUrl()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The up arrow acts like the back key rather than navigating to a parent activity.
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showInvalidUrl() {
        Answers.getInstance().logCustom(CustomEvent("SharedParamInvalidUrl"))
        Toast.makeText(this, R.string.invalid_shared_param_url, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun seeSharedChart(userId: String, paramId: String) {
        Answers.getInstance().logCustom(CustomEvent("SharedParamSeen"))

        // The chart is filled in this callback once ParamDataManager delivers the param; the title
        // shows its name with the unit in brackets.
        ParamDataManager.getUserParam(this, userId, paramId) { param ->
            title = "${param.name} (${param.unit!!.name})"

            // The fixed index 1 gives every shared chart the same color.
            lineChart.setData(param, Utils.getParamColor(this, 1))
            lineChart.picturesEnabled = false
            // Requests a redraw so the new data and the disabled pictures show.
            lineChart.invalidate()
        }
    }

    private fun showNoLoggedInShareMessage() {
        Answers.getInstance().logCustom(CustomEvent("SharedParamNotLoggedIn"))

        AlertDialog.Builder(this)
                .setMessage(R.string.see_shared_chart_not_logged_in)
                .setPositiveButton(R.string.log_in, DialogInterface.OnClickListener { dialogInterface, i ->
                    startActivityForResult<LoginActivity>(REQUEST_LOGIN)
                })
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The login state is checked again, not only the result code, before loading with the ids
        // kept from onCreate.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && Utils.isUserLoggedIn()) {
            Answers.getInstance().logCustom(CustomEvent("SharedParamNotLoginSuccess"))
            seeSharedChart(userId, paramId)
        }
    }
}
