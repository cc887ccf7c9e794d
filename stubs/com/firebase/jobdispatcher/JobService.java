// Stand-in for firebase-jobdispatcher's JobService (not served): the alarm set by GooglePlayDriver starts
// this service, which runs onStartJob with the job's extras; a job that reports no work left
// stops the service.
package com.firebase.jobdispatcher;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The alarm has gone off, so the tag has no pending job any more.
        PendingIntent spent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (spent != null) {
            spent.cancel();
        }
        if (!onStartJob(new JobParameters(intent.getExtras()))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
