/*
 * Schedules CheckEmptyParamsJobService through FirebaseJobDispatcher, choosing one of two
 * execution windows from the caller's time code. Because the tag is fixed and setReplaceCurrent is
 * set, each call replaces any pending job of that tag instead of adding another. The job's extras
 * carry a boolean under SCHEDULE_ONE_DAY for the service to read.
 */
package com.dalnedex.trackmyprogress.util

import android.content.Context
import android.os.Bundle
import com.dalnedex.trackmyprogress.service.CheckEmptyParamsJobService
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Trigger

internal object AddParamNotificationHelper {

    // Execution windows, in seconds
    private const val ONE_DAY_MIN = 86200
    private const val ONE_DAY_MAX = 86400
    private const val TWO_HOURS_MIN = 7200
    private const val TWO_HOURS_MAX = 7400

    const val SCHEDULE_ONE_DAY = "schedule_one_day"
    const val TIME_2_HOURS = 0
    const val TIME_ONE_DAY = 1

    /**
     * Only TIME_2_HOURS picks the 7200–7400 second window; TIME_ONE_DAY and any other value get
     * 86200–86400. The extra is true only in the two-hour case, so time 0 gives window 7200–7400
     * and flag true.
     */
    fun scheduleReminderNotification(context: Context, time: Int) {
        val taskMin: Int
        val taskMax: Int

        if (time == TIME_2_HOURS) {
            taskMin = TWO_HOURS_MIN
            taskMax = TWO_HOURS_MAX
        } else {
            taskMin = ONE_DAY_MIN
            taskMax = ONE_DAY_MAX
        }

        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
        val jobBuilder = dispatcher.newJobBuilder()
                .setService(CheckEmptyParamsJobService::class.java)
                .setTag(CheckEmptyParamsJobService.TAG)
                .setTrigger(Trigger.executionWindow(taskMin, taskMax))
        val bundle = Bundle()
        bundle.putBoolean(SCHEDULE_ONE_DAY, time == TIME_2_HOURS)

        val job = jobBuilder.setExtras(bundle).setReplaceCurrent(true).build()
        dispatcher.schedule(job)
    }
}
