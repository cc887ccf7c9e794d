/*
 * Job that, on every run, posts a high-importance notification leading to AddInputActivity with a
 * FromNotification extra, logs an Answers event, and schedules the next run through
 * InputReminderNotificationHelper. The reminder therefore keeps recurring because each run
 * schedules its successor. On Android O and later the notification channel is created before
 * building, and earlier versions get an empty channel id. The work is synchronous, so the job ends
 * when onStartJob returns.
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
import com.dalnedex.trackmyprogress.ui.input.AddInputActivity
import com.dalnedex.trackmyprogress.util.InputReminderNotificationHelper
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

class ReminderNotificationJobService: JobService() {

    companion object {
        const val TAG = "reminder_notification_job"
        /**
         * Fixed id, so a new reminder replaces one that is still shown.
         */
        const val NOTIFICATION_ID = 945
    }

    override fun onStartJob(params: JobParameters?): Boolean {

        val intent = Intent(this, AddInputActivity::class.java)
        intent.putExtra("FromNotification", true)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationChannelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel() else ""
        // Unlike the empty-params notification, no auto-cancel is set, so tapping it leaves it in
        // place.
        val notification = NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle(getString(R.string.reminder_notification_title))
            .setContentText(getString(R.string.reminder_notification_message))
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentIntent(pendingIntent)
            .build()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, notification)

        Answers.getInstance().logCustom(CustomEvent("ReminderNotificationShown"))

        // Scheduled unconditionally, keeping the chain of reminders alive after every run.
        InputReminderNotificationHelper.scheduleReminderNotification(this)

        return false
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val name = getString(R.string.reminder_notification)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannelId = "reminder_notification"
        val mChannel = NotificationChannel(notificationChannelId, name, importance)
        mChannel.lightColor = Color.BLUE
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
        return notificationChannelId
    }

    /**
     * False means a stopped run is not retried.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
