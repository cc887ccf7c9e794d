// Stand-in for firebase-jobdispatcher's GooglePlayDriver (not served): instead of Google Play services it
// hands each job to Android's AlarmManager at the start of its execution window, one alarm a tag. The alarm
// starts the job's JobService with the job's tag as action and its extras.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job) {
        Intent intent = new Intent(context, job.service).setAction(job.tag);
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        // Intents that differ only in extras are the same PendingIntent, so a tag keeps one alarm.
        if (!job.replaceCurrent && PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L, operation);
    }
}
