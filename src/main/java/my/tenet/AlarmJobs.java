/*
 * Schedules two self-repeating background jobs with AlarmManager: refreshing widgets and sending
 * GPS points. Factory.init builds a singleton around the system alarm service and runs each job
 * once at once. Each job is a BroadcastReceiver whose PendingIntent targets its own class, so a
 * fired alarm calls onReceive, which calls startJob again. Alarms are one-shot, so every run must
 * re-arm: the GPS job always waits 30 s, while the widget job is re-armed through onWidgetsUpdate.
 * startJob reads Factory.get(), so init must run before any job starts or receives a broadcast.
 */
package my.tenet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import tenet.lib.base.MyLog;

public interface AlarmJobs {
    String JOB_SEND_GPS          = "SendGps";
    String JOB_UPDATE_WIDGETS    = "UpdateWidgets";

    /**
     * All intervals are in milliseconds, e.g. 30 s gives 30000 and 3 hours gives 10800000.
     */
    long INTERVAL_SEND_GPS_POINTS = TimeUnit.SECONDS.toMillis(30);
    long INTERVAL_UPDATE_WIDGETS = TimeUnit.HOURS.toMillis(3);
    long INTERVAL_UPDATE_WIDGETS_ON_INET_CONNECTION = TimeUnit.SECONDS.toMillis(5);

    class Factory {
        /**
         * Set only by init; get() returns null until then.
         */
        private static Factory INST_FACTORY;

        public static Factory get() {
            return INST_FACTORY;
        }

        /**
         * Kept so that onWidgetsUpdate can cancel and re-arm the same PendingIntent the job was
         * built with.
         */
        private JobUpdateWidgetsBroadcast mUpdateWidgets;
        AlarmManager mAm;

        private Factory(AlarmManager am) {
            mAm = am;
        }

        private void registerJobs(Context context) {
            mUpdateWidgets = new JobUpdateWidgetsBroadcast();
            mUpdateWidgets.startJob(context);
            new JobSendGpsBroadcast().startJob(context);
        }
        /**
         * ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
         * For example, interval 30000 at elapsed time 100000 fires at 130000.
         */
        void runAfter(long interval, PendingIntent pendingIntent) {
            long triggerAtMillis = SystemClock.elapsedRealtime() + interval;
            mAm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent );
        }

        /**
         * Starts true, so before any update has finished it reports success.
         */
        boolean mLastWidgetUpdSuccess = true;

        public boolean isLastWidgetUpdateSuccess() {
            return mLastWidgetUpdSuccess;
        }

        /**
         * Cancels the pending widget alarm before re-arming it. If cancelling throws, it logs the
         * error and returns without changing the flag or scheduling another run.
         */
        public void onWidgetsUpdate(boolean success) {
            try {
                Factory.get().mAm.cancel(mUpdateWidgets.mPendingIntent);
            } catch (Throwable err) {
                MyLog.err(err);
                return;
            }
            mLastWidgetUpdSuccess = success;
            // Success re-arms in 3 hours; failure retries in 5 s.
            runAfter(success ? INTERVAL_UPDATE_WIDGETS : INTERVAL_UPDATE_WIDGETS_ON_INET_CONNECTION,
                    mUpdateWidgets.mPendingIntent);
        }

        public static void init(Context context) {
            INST_FACTORY = new Factory((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            INST_FACTORY.registerJobs(context);
        }
    }

    abstract class JobBroadcast extends BroadcastReceiver {
        PendingIntent mPendingIntent;

        public JobBroadcast() {
            super();
            // Also runs for the instance the system creates for each broadcast. The same request
            // code and intent give a PendingIntent matching the one the alarm holds, so cancel in
            // startJob reaches it.
            mPendingIntent = createPendingIntent(App.get());
        }

        PendingIntent createPendingIntent(Context context) {
            return PendingIntent.getBroadcast(context, getRequestCode(),
                    new Intent(context, getClass()), MyWidgetProvider.broadcastFlag());
        }

        public abstract String getTag();

        /**
         * Derived from the tag, so each job keeps one stable request code across instances,
         * distinct from the other job.
         */
        public  int getRequestCode() {
            return getTag().hashCode();
        }

        /**
         * Cancels any pending alarm first, so a run started early does not leave a second alarm
         * queued.
         */
        void startJob(Context context) {
            Factory.get().mAm.cancel(mPendingIntent);
            Log.d(getTag(), "----");
            doJob(context);
        }

        abstract void doJob(Context context);

        @Override
        public void onReceive(Context context, Intent intent) {
            startJob(context);
        }
    }

    /**
     * Update widget in {@link AlarmJobs#INTERVAL_UPDATE_WIDGETS}.
     * If connection available otherwise retry in {@link AlarmJobs#INTERVAL_UPDATE_WIDGETS_ON_INET_CONNECTION}.
     */
    class JobUpdateWidgetsBroadcast extends JobBroadcast {
        @Override
        public String getTag() {
            return JOB_UPDATE_WIDGETS;
        }

        @Override
        void doJob(Context context) {
            // When offline, widgets are only refreshed and a retry is scheduled through
            // onWidgetsUpdate(false). The connected path leaves re-arming to whoever later calls
            // onWidgetsUpdate.
            if (ConnManager.get().isConnected()) {
                MyWidgetProvider.updateWidgets();
            } else {
                MyWidgetProvider.refreshAllWidgets();

                Factory.get().onWidgetsUpdate(false);
            }
        }
    }

    class JobSendGpsBroadcast extends JobBroadcast {
        @Override
        public String getTag() {
            return JOB_SEND_GPS;
        }

        @Override
        void doJob(Context context) {
            // Re-arms after every send, whatever the send's outcome.
            GpsPointsSender.sendGPSTask();
            Factory.get().runAfter(getUpdInterval(), mPendingIntent);
        }

        long getUpdInterval() {
            return INTERVAL_SEND_GPS_POINTS;
        }
    }
}
