/*
 * Job run by Firebase JobDispatcher that checks SharedPreferencesManager and, only when no
 * parameter was ever added, logs an Answers event and posts a high-importance notification opening
 * EditParamsActivity with a FromNotification extra. On Android O and later the channel is created
 * first and its id passed to the builder, while earlier versions get an empty channel id. After
 * notifying, it schedules another reminder one day ahead through AddParamNotificationHelper unless
 * the job extras turn that off. All work is synchronous, so the job reports itself finished at
 * once and is not retried if stopped.
 */
package com.dalnedex.trackmyprogress.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.SharedPreferencesManager
import com.dalnedex.trackmyprogress.ui.editparams.EditParamsActivity
import com.dalnedex.trackmyprogress.util.AddParamNotificationHelper
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

/**
 * This [JobService] checks if there is any parameter configured in the app and, if there isn't,
 * shows a notification to remind the user to add a new parameter.
 */
class CheckEmptyParamsJobService : JobService() {

    companion object {
        const val TAG = "check_empty_params"
        /**
         * Fixed id, so a later post replaces a still-visible reminder instead of adding a second
         * one.
         */
        private const val NOTIFICATION_ID = 546
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (!SharedPreferencesManager.wasAnyParamAdded(this)) {
            Answers.getInstance().logCustom(CustomEvent("EmptyParamsNotificationShown"))

            val intent = Intent(this, EditParamsActivity::class.java)
            intent.putExtra("FromNotification", true)
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is
            // reused and its extras are refreshed.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Below Android O the builder ignores the channel id, so the empty string only fills
            // the parameter.
            val notificationChannelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel() else ""
            val notification = NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(getString(R.string.empty_params_notification_title))
                .setContentText(getString(R.string.empty_params_notification_message))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, notification)

            // With no extras bundle the check is null == true, which is false, so nothing is
            // scheduled; a bundle lacking the key falls back to true and schedules the follow-up.
            if (params?.extras?.getBoolean(AddParamNotificationHelper.SCHEDULE_ONE_DAY, true) == true)
                AddParamNotificationHelper.scheduleReminderNotification(this, AddParamNotificationHelper.TIME_ONE_DAY)
        }
        // False tells the dispatcher nothing is still running in the background.
        return false
    }

    /**
     * Called only on Android O or later; re-creating a channel with an existing id does not make a
     * duplicate.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val name = getString(R.string.empty_params_notification)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannelId = "add_param_notification"
        val mChannel = NotificationChannel(notificationChannelId, name, importance)
        mChannel.lightColor = Color.BLUE
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
        return notificationChannelId
    }

    /**
     * False means an interrupted run is dropped rather than rescheduled.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
