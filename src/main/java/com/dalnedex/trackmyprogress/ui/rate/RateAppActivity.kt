/*
 * Shows a rate-this-app screen with three choices: dismiss, send feedback by email, or open the
 * app's store page. Each tap logs its own Answers event before acting. The rate choice also
 * records the click through RateAppHelper before leaving for the store.
 */
package com.dalnedex.trackmyprogress.ui.rate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.Toast

import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.util.Const
import com.dalnedex.trackmyprogress.util.RateAppHelper
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import kotlinx.android.synthetic.main.activity_rate_app.*

class RateAppActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_app)

        Answers.getInstance().logCustom(CustomEvent("RateAppShown"))

        clear.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("RateAppClear"))
            finish()
        }

        feedback.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("RateAppFeedback"))
            openFeedbackEmail()
        }

        rateButton.setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("RateAppRate"))
            // Recorded before the store is opened, so the click counts even when no app can handle
            // the store intent and only the toast appears.
            RateAppHelper.setRateButtonClicked(this@RateAppActivity)
            openRateApp()
        }
    }

    private fun openRateApp() {
        // Using packageName makes the link point at whichever package is actually installed.
        val uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        // Starts the store in its own task instead of stacking it on this activity's task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (goToMarket.resolveActivity(packageManager) != null) startActivity(goToMarket) else Toast.makeText(this, R.string.google_play_not_installed, Toast.LENGTH_LONG).show()
    }

    private fun openFeedbackEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        // This MIME type narrows the chooser to email apps; if none resolves, the tap silently
        // does nothing.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(Const.FEEDBACK_EMAIL))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject))

        // Only fire an intent if it will resolve to an Activity
        if (intent.resolveActivity(packageManager) != null) startActivity(Intent.createChooser(intent, getString(R.string.send_email)))
    }
}
