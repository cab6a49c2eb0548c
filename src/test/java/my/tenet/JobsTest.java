/*
 * Robolectric tests of the alarm-driven GPS job and of the boot receiver. runGpsJob fires the
 * scheduled alarm whose intent targets SendGpsBroadcast and idles the main looper so its receiver
 * runs. It then checks that the next alarm is set one interval ahead and reports whether a send
 * task started. The main test calls it under changing conditions and counts the calls the backend
 * stub records.
 */
package my.tenet;

import android.app.AlarmManager;
import android.content.*;
import android.net.*;
import android.os.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendStub;

import my.tenet.profiles.ProfilesList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm job sending a GPS point on a new IP, and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static ShadowAlarmManager.ScheduledAlarm gpsAlarm(ShadowAlarmManager am) {
        // get() fails the test when no such alarm is scheduled.
        return am.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent()
                .getComponent().getClassName().endsWith("SendGpsBroadcast")).findFirst().get();
    }

    /** Delivers the GPS job's alarm; checks the next comes 30 s later; returns whether a send started. */
    private static boolean runGpsJob() {
        ShadowAlarmManager am = shadowOf((AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE));
        am.fireAlarm(gpsAlarm(am));
        shadowOf(Looper.getMainLooper()).idle();
        // The rescheduled trigger must lie INTERVAL_SEND_GPS_POINTS after now, within a 1000 ms
        // tolerance.
        assertEquals(AlarmJobs.INTERVAL_SEND_GPS_POINTS, gpsAlarm(am).triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        return GpsPointsSender.mSendGpsTask != null;
    }

    @Test
    public void gpsJobSendsOnePointPerNewIpOnceTheTokenArrives() throws Exception {
        BackendStub backend = TestSupport.backend();
        // Both account hashes come from sign-ins against the backend stub.
        ProfilesList.get().addProfile("ivan", "100200", TestSupport.signIn("ivan", "secret1"));
        ProfilesList.get().addProfile("olena", "100300", TestSupport.signIn("olena", "secret2"));
        GpsPointsSender.lastIP = "0.0.0.0"; // as a sign-in leaves it
        int sent = backend.gpsCalls.size();
        // Without an app token nothing is sent, even though the IP is new.
        assertFalse("no app token yet", runGpsJob());

        // onNewToken on a created messaging service supplies the token the job needs.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("gps-token");
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse("offline", runGpsJob());
        shadowOf(cm).setActiveNetworkInfo(online);

        assertTrue(runGpsJob());
        TestSupport.waitFor(() -> GpsPointsSender.mSendGpsTask == null);
        assertEquals(sent + 1, backend.gpsCalls.size());
        // Each recorded call holds the token first and the parameters second; lss lists both
        // accounts' LS values joined by a comma.
        assertEquals("gps-token", backend.gpsCalls.get(sent)[0]);
        String params = backend.gpsCalls.get(sent)[1];
        assertTrue(params, params.contains("\"lss\":\"100200,100300\""));
        // The IP now matches the one already sent, so the job does not send again.
        assertFalse("same IP", runGpsJob());
        assertEquals(sent + 1, backend.gpsCalls.size());
        // tasks end here, not in the next test
        TestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootCompletedReachesBootBroadcast() {
        // Setting the package limits the query to this app's receivers; the first match must be
        // BootBroadcast.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(App.get().getPackageName());
        assertEquals(BootBroadcast.class.getName(),
                App.get().getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
    }
}
