/*
 * Keeps CloudService running through JobScheduler. Each start command schedules a persisted
 * periodic job with id 8 that needs any network, and scheduling the same id again replaces the
 * earlier job. Each run of the job starts CloudService again when it is not among the running
 * services.
 */
package com.ixritec.machtalk.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixritec.machtalk.util.LogUtil;

import java.util.Iterator;
import java.util.List;

@TargetApi(21)
public class JobHandleService extends JobService {
    private int jid = 8;
    
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Starts CloudService only if isServiceRunning does not find it. On Android O and later
        // this must be startForegroundService, which CloudService satisfies by calling
        // startForeground in onCreate.
        if(!isServiceRunning("com.ixritec.machtalk.service.CloudService")) {
            LogUtil.info("JobHandleService", "JobHandle restart app Service");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(new Intent(this, CloudService.class));
            } else {
                startService(new Intent(this, CloudService.class));
            }
        }
        // false tells the scheduler that the work finished within this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // true asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleJob(buildJobInfo());

        return super.onStartCommand(intent, flags, startId);
    }

    private void scheduleJob(JobInfo jobInfo){
        LogUtil.info("JobHandleService", "JobHandle Service start");

        ((JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
    }
    private JobInfo buildJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(jid, new ComponentName(this, JobHandleService.class));

        // Persisted jobs survive a reboot, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);
        // Requests a 100 ms period; the platform enforces its own minimum period, so runs are
        // spaced at least that far apart.
        builder.setPeriodic(100L);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder.build();
    }

    /**
     * Scans up to 128 running services and compares each class name exactly with the given fully
     * qualified name, without stopping at the first match.
     */
    private boolean isServiceRunning(String className) {
        ActivityManager activityManager = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);

        List runningServices = activityManager.getRunningServices(128);
        boolean flag = false;

        Iterator iterator =  runningServices.iterator();
        while (iterator.hasNext()){
            ActivityManager.RunningServiceInfo next = (ActivityManager.RunningServiceInfo)iterator.next();
            if (next.service.getClassName().equals(className)){
                flag = true;
            }
        }

        return flag;
    }

}
