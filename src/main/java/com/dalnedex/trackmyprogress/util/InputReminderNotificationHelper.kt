/*
 * Schedules ReminderNotificationJobService for an execution window of 604800–605000 seconds. With
 * a fixed tag and setReplaceCurrent, rescheduling restarts the window instead of stacking jobs. A
 * separate flag in the default shared preferences reports whether a first-time job check has
 * happened yet.
 */
package com.dalnedex.trackmyprogress.util

import android.content.Context
import com.dalnedex.trackmyprogress.service.ReminderNotificationJobService
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Trigger
import org.jetbrains.anko.defaultSharedPreferences

internal object InputReminderNotificationHelper {

    // Execution window, in seconds
    private const val REMINDER_NOTIFICATION_TIME_MIN = 604800
    private const val REMINDER_NOTIFICATION_TIME_MAX = 605000
    private const val FIRST_TIME_JOB = "first_time_job"

    fun scheduleReminderNotification(context: Context) {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
        val job = dispatcher.newJobBuilder()
                .setService(ReminderNotificationJobService::class.java)
                .setTag(ReminderNotificationJobService.TAG)
                .setTrigger(Trigger.executionWindow(REMINDER_NOTIFICATION_TIME_MIN,
                        REMINDER_NOTIFICATION_TIME_MAX))
                .setReplaceCurrent(true)
                .build()

        dispatcher.schedule(job)
    }

    /**
     * Reading consumes the flag: the first call returns true and stores false, and every later
     * call returns false. apply writes asynchronously but updates the in-memory preferences at
     * once, so a second call sees false immediately.
     */
    fun isFirstTimeJob(context: Context): Boolean {
        val defaultPreferences = context.defaultSharedPreferences
        val isFirstTimeJob = defaultPreferences.getBoolean(FIRST_TIME_JOB, true)
        defaultPreferences.edit().putBoolean(FIRST_TIME_JOB, false).apply()
        return isFirstTimeJob
    }
}
