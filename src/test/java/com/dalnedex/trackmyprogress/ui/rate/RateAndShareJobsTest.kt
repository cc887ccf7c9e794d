/*
 * Robolectric tests for the rate prompt and the main menu's feedback and share items.
 * installHandler registers an app that can handle an Intent, because Robolectric's package manager
 * resolves none by default. chosen checks that a chooser was started and returns the Intent inside
 * it, and assertFeedbackMail checks that inner Intent's address and subject.
 */
package com.dalnedex.trackmyprogress.ui.rate

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.app
import com.dalnedex.trackmyprogress.clickMenu
import com.dalnedex.trackmyprogress.launchApp
import com.dalnedex.trackmyprogress.string
import com.dalnedex.trackmyprogress.util.Const
import kotlinx.android.synthetic.main.activity_rate_app.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateAndShareJobsTest {

    /**
     * Both tests expect this exact URL, built from the package name.
     */
    private val storePage = "http://play.google.com/store/apps/details?id=${app.packageName}"

    /** An app on the device that handles the intent. */
    private fun installHandler(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "handler"; name = "Handler" } })

    /**
     * The code wraps its Intent in a chooser, so the real request sits in EXTRA_INTENT.
     */
    private fun chosen(started: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        return started.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun assertFeedbackMail(started: Intent) = chosen(started).run {
        // The mail must have exactly one recipient, the feedback address.
        assertArrayEquals(arrayOf(Const.FEEDBACK_EMAIL), getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(string(R.string.feedback_subject), getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun ratePromptOpensTheStorePageSendsFeedbackAndCloses() {
        // The handlers are installed before the activity is built.
        installHandler(Intent(Intent.ACTION_VIEW, Uri.parse(storePage)))
        installHandler(Intent(Intent.ACTION_SEND).setType("message/rfc822"))
        val rate = Robolectric.buildActivity(RateAppActivity::class.java).setup().get()

        rate.rateButton.performClick()
        // Rating starts the VIEW Intent directly, not through a chooser.
        assertEquals(storePage, shadowOf(rate).nextStartedActivity.dataString)
        rate.feedback.performClick()
        assertFeedbackMail(shadowOf(rate).nextStartedActivity)
        rate.clear.performClick()
        assertTrue(rate.isFinishing)
    }

    @Test
    fun mainMenuSendsFeedbackAndSharesTheApp() {
        installHandler(Intent(Intent.ACTION_SEND).setType("message/rfc822"))
        installHandler(Intent(Intent.ACTION_SEND).setType("text/plain"))
        val main = launchApp()
        // This drops the activities started during launch, so the next reads see only what the
        // menu starts.
        shadowOf(main).clearNextStartedActivities()

        main.clickMenu(R.id.action_send_feedback)
        assertFeedbackMail(shadowOf(main).nextStartedActivity)
        main.clickMenu(R.id.share_app)
        // The share text is share_app_message formatted with the store page URL.
        assertEquals(string(R.string.share_app_message, storePage),
                chosen(shadowOf(main).nextStartedActivity).getStringExtra(Intent.EXTRA_TEXT))
    }
}
