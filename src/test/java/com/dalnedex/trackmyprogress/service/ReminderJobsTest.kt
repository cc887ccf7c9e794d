/*
 * Runs the two reminder JobServices through Robolectric's alarm and notification shadows. alarms()
 * turns each pending alarm into a short line of tag, delay and extra, and goOff fires one by
 * taking it off the queue and starting its service. The tests compare these lines after launches,
 * inputs and taps on notifications. The test clock moves only through idle, so a delay shrinks
 * exactly by the time idled.
 */
package com.dalnedex.trackmyprogress.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.app
import com.dalnedex.trackmyprogress.clickMenu
import com.dalnedex.trackmyprogress.idle
import com.dalnedex.trackmyprogress.launchApp
import com.dalnedex.trackmyprogress.next
import com.dalnedex.trackmyprogress.param
import com.dalnedex.trackmyprogress.store
import com.dalnedex.trackmyprogress.string
import com.dalnedex.trackmyprogress.ui.editparams.EditParamsActivity
import com.dalnedex.trackmyprogress.ui.input.AddInputActivity
import com.dalnedex.trackmyprogress.widget.ParamInputView
import com.dalnedex.trackmyprogress.widget.TwoDecimalEditText
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.param_input_view.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {

    private val CHECK = CheckEmptyParamsJobService.TAG
    private val REMINDER = ReminderNotificationJobService.TAG
    /**
     * One hour in milliseconds, the step by which the tests move the clock.
     */
    private val HOUR = 3_600_000L
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val notificationManager = app.getSystemService(NotificationManager::class.java)

    /**
     * Each pending alarm: its tag, its delay in seconds (to ten seconds, as the test clock moves on a
     * little while screens open) and its schedule_one_day extra if any.
     */
    private fun alarms() = shadowOf(alarmManager).scheduledAlarms.map {
        val intent = shadowOf(it.operation).savedIntent
        // The delay is rounded to tens of seconds: 7,195,000 ms left is 719.5 tens, Math.round
        // gives 720, and times 10 gives 7200. listOfNotNull drops a missing extra, so a reminder
        // line has two parts.
        listOfNotNull(intent.action, Math.round((it.triggerAtTime - SystemClock.elapsedRealtime()) / 10000.0) * 10,
                intent.extras?.get("schedule_one_day")).joinToString(" ")
    }.sorted()

    /** The alarm of this tag goes off: it leaves the queue and starts its JobService. */
    private fun goOff(tag: String): Intent {
        val alarm = shadowOf(alarmManager).scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == tag }
        // Cancelling first makes the fired alarm gone, so a service that schedules itself again
        // shows up as a fresh alarm in alarms().
        alarmManager.cancel(alarm.operation)
        return shadowOf(alarm.operation).savedIntent.also { start(it) }
    }

    /**
     * create() runs onCreate, then startCommand runs onStartCommand with no flags and start id 1;
     * idle then runs what the service posted.
     */
    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        idle()
    }

    private fun notification(id: Int) = shadowOf(notificationManager).getNotification(id)

    private fun Notification.texts() = listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))

    /**
     * The class of the activity a tap would open, plus its FromNotification extra, which reads
     * false when absent.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.run { "${component!!.className} ${getBooleanExtra("FromNotification", false)}" }

    private fun inputFromNotification() = Robolectric.buildActivity(AddInputActivity::class.java,
            shadowOf(notification(ReminderNotificationJobService.NOTIFICATION_ID).contentIntent).savedIntent).setup().get()

    @Test
    fun firstStartSchedulesBothOnceAndSavingAnInputSchedulesTheReminderAnew() {
        store(param("Weight", "kg"))
        launchApp()
        // On first launch the check is due in two hours with the extra true, and the reminder in
        // one week, 7 × 86400 = 604800 s.
        assertEquals(listOf("$CHECK 7200 true", "$REMINDER 604800"), alarms())
        idle(HOUR)
        val main = launchApp()
        // A second launch an hour later leaves both alarms as they were, so each is an hour
        // closer: 7200 − 3600 = 3600 and 604800 − 3600 = 601200.
        assertEquals(listOf("$CHECK 3600 true", "$REMINDER 601200"), alarms())

        main.fabButton.performClick()
        next<AddInputActivity>(main).run {
            findViewById<TwoDecimalEditText>(R.id.paramName).setText("70.5")
            clickMenu(R.id.action_save_input)
        }
        // Saving an input sets the reminder back to a full week and leaves the check alone.
        assertEquals(listOf("$CHECK 3600 true", "$REMINDER 604800"), alarms())
    }

    @Test
    fun emptyParamsCheckPostsItsNotificationAndSchedulesItselfForADay() {
        launchApp()
        goOff(CHECK)
        notification(546).run {
            assertEquals(listOf(string(R.string.empty_params_notification_title), string(R.string.empty_params_notification_message)), texts())
            assertEquals("${EditParamsActivity::class.java.name} true", opens())
        }
        // The check schedules itself again, now with the extra false; the reminder is untouched.
        assertEquals(listOf("$CHECK 86200 false", "$REMINDER 604800"), alarms())

        // Params saved in the editor that the notification opens silence the next day's check
        val editor = Robolectric.buildActivity(EditParamsActivity::class.java, shadowOf(notification(546).contentIntent).savedIntent).setup().get()
        // Runs queued main-looper work before the first row is read.
        idle()
        (editor.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0) as ParamInputView).nameText.setText("Shoulders")
        editor.clickMenu(R.id.action_save_params)
        // Clearing first means any notification counted after the next run can only come from that
        // run.
        notificationManager.cancelAll()
        goOff(CHECK)
        assertEquals(0, shadowOf(notificationManager).size())
    }

    @Test
    fun weeklyReminderPostsItsNotificationAndSchedulesItselfAgain() {
        launchApp()
        goOff(REMINDER)
        notification(ReminderNotificationJobService.NOTIFICATION_ID).run {
            assertEquals(listOf(string(R.string.reminder_notification_title), string(R.string.reminder_notification_message)), texts())
            assertEquals("${AddInputActivity::class.java.name} true", opens())
        }
        assertEquals(listOf("$CHECK 7200 true", "$REMINDER 604800"), alarms())

        idle(HOUR)
        val input = inputFromNotification()
        // Opening the input screen from the notification removes that notification.
        assertNull(notification(ReminderNotificationJobService.NOTIFICATION_ID))
        input.onBackPressed()
        // Leaving that screen resets the reminder to a week, while the check just counts down to
        // 3600.
        assertEquals(listOf("$CHECK 3600 true", "$REMINDER 604800"), alarms())
    }

    @Test
    fun theCheckStopsAfterItsDayRunAndPostsNothingOnceAParamWasAdded() {
        launchApp()
        goOff(CHECK)
        notificationManager.cancelAll()
        val dayRun = goOff(CHECK)
        // The day run posts once more.
        assertEquals(1, shadowOf(notificationManager).size())
        // It doesn't schedule the check again, so only the reminder is left.
        assertEquals(listOf("$REMINDER 604800"), alarms())

        // The main list marks a param as added; the check then stays silent.
        notificationManager.cancelAll()
        store(param("Weight", "kg"))
        launchApp()
        // The day run's saved intent is started directly, since no check alarm is left to fire.
        start(dayRun)
        assertEquals(0, shadowOf(notificationManager).size())
    }

    @Test
    fun leavingTheInputScreenSchedulesTheReminderOnlyWhenItCameFromTheNotification() {
        store(param("Weight", "kg"))
        val main = launchApp()
        goOff(REMINDER)
        idle(HOUR)
        // Leaving through the up button from the notification resets the reminder, which stood at
        // 601200 after the hour, to 604800.
        inputFromNotification().clickMenu(android.R.id.home)
        assertEquals(listOf("$CHECK 3600 true", "$REMINDER 604800"), alarms())

        idle(HOUR / 2)
        main.fabButton.performClick()
        next<AddInputActivity>(main).onBackPressed()
        // Opened from the fab, leaving changes nothing: half an hour later both are simply
        // shorter, 3600 − 1800 = 1800 and 604800 − 1800 = 603000.
        assertEquals(listOf("$CHECK 1800 true", "$REMINDER 603000"), alarms())
    }
}
