/*
 * Checks the home-screen balance widget: binding it to an account, the update job and its alarm,
 * taps into MainActivity, opacity and deletion. Robolectric's AppWidgetManager acts as the host,
 * and balances come from BackendStub through accounts signed in with TestSupport.signIn. Every
 * AsyncTask is routed through an executor that counts running tasks, so settle() can wait until
 * all have ended and then read the delay until the next widget alarm. The count is also drained
 * after each test so no task runs into the next one.
 */
package my.tenet;

import android.app.AlarmManager;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import my.tenet.activity.*;
import my.tenet.model.*;
import my.tenet.profiles.ProfilesList;
import my.tenet.tasks.UpdateWidgetSaldoTask;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The balance widget, Robolectric's AppWidgetManager as its host, balances from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Static because the executor lambda outlives the test instance; it is back at zero after each
     * test through letTasksEnd.
     */
    private static final AtomicInteger tasks = new AtomicInteger();

    /** Counts the app's background tasks (still run on AsyncTask's pool). */
    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Incremented on submission, not when the task starts, so a queued task already counts
            // as unfinished.
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // The decrement sits in finally so a task that throws still lowers the count and
                // settle() does not wait the full 15 s.
                try { r.run(); } finally { tasks.decrementAndGet(); }
            });
        });
    }

    /** Tasks end here, not in the next test. */
    @After
    public void letTasksEnd() {
        settle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm updateAlarm() {
        // The first scheduled alarm whose PendingIntent targets a class ending in
        // UpdateWidgetsBroadcast; get() throws if none is scheduled.
        return alarms().getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent()
                .getComponent().getClassName().endsWith("UpdateWidgetsBroadcast")).findFirst().get();
    }

    /** Lets the tasks end and their results arrive; ms until the widget job's alarm (the clock may move a little). */
    private static long settle() {
        TestSupport.waitFor(() -> tasks.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The remaining time is measured against elapsedRealtime, so callers compare it with a
        // 1000 ms tolerance.
        return updateAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    /** A view of the widget as drawn by the host. */
    private static View view(int id, int viewId) {
        // Reads the view the host last drew for this widget id, so it reflects the latest update
        // pushed to the widget.
        return shadowOf(App.getWidgetManager()).getViewFor(id).findViewById(viewId);
    }

    private static String str(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    private static int color(int id, int viewId) {
        return ((TextView) view(id, viewId)).getCurrentTextColor();
    }

    private static IProfile account(String login, String password, String ls) throws Exception {
        return ProfilesList.get().addProfile(login, ls, TestSupport.signIn(login, password));
    }

    private static int newWidget(String ls) {
        int id = shadowOf(App.getWidgetManager()).createWidget(MyWidgetProvider.class, R.layout.widget_layoutsimple);
        // A null LS leaves the widget unbound, which is what the configuration tests need.
        if (ls != null) WidgetList.get().addNewWidget(id, ls);
        return id;
    }

    private static String boundLs(int id) {
        WidgetItem item = WidgetList.get().getWidgetById(id);
        // null when the widget has no entry in WidgetList, either never bound or deleted.
        return item == null ? null : item.getLs();
    }

    private static ConfigActivity configure(int id) {
        return Robolectric.buildActivity(ConfigActivity.class, new Intent().putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** Taps a view of the drawn widget and returns the activity start it leads to. */
    private static Intent tap(int id, int viewId) {
        view(id, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The widget's PendingIntent starts the activity from the application context, so the
        // application shadow records it.
        return shadowOf(App.get()).getNextStartedActivity();
    }

    private static String openedUrl(Intent started) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        return shadowOf(main.getFragmentView().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void configureBindsTheWidgetToAnAccount() throws Exception {
        TestSupport.backend();
        // no account: sign-in first (request 7), then the new account is bound
        int first = newWidget(null);
        ConfigActivity config = configure(first);
        ShadowActivity.IntentForResult forLogin = shadowOf(config).getNextStartedActivityForResult();
        // With no account, the configuration screen asks for a sign-in under request code 7.
        assertEquals(7, forLogin.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("ivan");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The sign-in runs in a background task; the activity finishing marks that it has set its
        // result.
        TestSupport.waitFor(login::isFinishing);
        // Passing the login's result to ConfigActivity completes the binding for the signed-in
        // account.
        shadowOf(config).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("100200", boundLs(first));
        assertEquals(ConfigActivity.RESULT_OK, shadowOf(config).getResultCode());
        // one account: bound at once
        int second = newWidget(null);
        // With exactly one account, the configuration finishes during setup, without showing a
        // list.
        assertTrue(configure(second).isFinishing());
        assertEquals("100200", boundLs(second));
        // several: a list of their LS, a tap binds one
        account("olena", "secret2", "100300");
        int third = newWidget(null);
        config = configure(third);
        // Adapter position 1 holds the second account's LS, 100300.
        TextView row = (TextView) ((RecyclerView) config.findViewById(R.id.recycleLS)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("100300", row.getText().toString());
        row.performClick();
        assertEquals("100300", boundLs(third));
        assertTrue(config.isFinishing());
    }

    @Test
    public void updateJobShowsBalancesAFailedRefreshShowsTheErrorAndRetriesIn5s() throws Exception {
        IProfile ivan = account("ivan", "secret1", "100200");
        account("olena", "secret2", "100300");
        // 100400 has no stored account, which produces the signed-out display.
        int id = newWidget("100200"), negative = newWidget("100300"), signedOut = newWidget("100400");
        settle();
        alarms().fireAlarm(updateAlarm());
        // After a successful update, the next alarm is one regular interval away.
        assertEquals(AlarmJobs.INTERVAL_UPDATE_WIDGETS, settle(), 1000);
        int white = App.get().getColor(R.color.white), warning = App.get().getColor(R.color.warning);
        assertEquals(App.str(R.string.ls) + ": 100200", str(id, R.id.LS));
        // 150.25 is the balance BackendStub returns for 100200.
        assertEquals("150.25 грн", str(id, R.id.saldo));
        assertEquals(white, color(id, R.id.saldo));
        assertEquals(View.GONE, view(id, R.id.iconError).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.onPay).getVisibility());
        // The last-update text is the stored update time formatted as HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(WidgetList.get().getWidgetById(id).getDate())),
                str(id, R.id.lastUpdate));
        // negative balance, account not signed in: warning colour
        assertEquals("-42.10 грн", str(negative, R.id.saldo));
        assertEquals(warning, color(negative, R.id.saldo));
        assertEquals(App.str(R.string.widget_not_authorized), str(signedOut, R.id.saldo));
        assertEquals(warning, color(signedOut, R.id.saldo));
        assertEquals(View.GONE, view(signedOut, R.id.onPay).getVisibility());
        // the drawer's fetch of a missing balance leaves every widget without a spinner
        UpdateWidgetSaldoTask.lsSaldo.remove("100200");
        // Removing a cached balance gives loadEmptySaldos something to fetch, so it returns true.
        assertTrue(UpdateWidgetSaldoTask.loadEmptySaldos());
        settle();
        // Once that fetch has settled, even widgets it did not refresh show no progress spinner.
        assertEquals(View.INVISIBLE, view(negative, R.id.progressRefresh).getVisibility());

        // the stand-in no longer knows the hash (404): the refresh button's update fails
        ProfilesList.get().setHash(ivan, "0123456789abcdef");
        // With a hash that BackendStub does not know, the refresh button's update fails.
        view(id, R.id.layRefresh).performClick();
        // A failed update schedules the next alarm at the shorter retry interval.
        assertEquals(AlarmJobs.INTERVAL_UPDATE_WIDGETS_ON_INET_CONNECTION, settle(), 1000);
        assertEquals(View.VISIBLE, view(id, R.id.iconError).getVisibility());
        // The error icon and a warning-coloured time mark the failed refresh.
        assertEquals(warning, color(id, R.id.lastUpdate));
    }

    @Test
    public void tapsOpenTheAccountAndItsPaymentOpacityRedrawsDeletionForgets() throws Exception {
        account("ivan", "secret1", "100200");
        IProfile olena = account("olena", "secret2", "100300");
        int id = newWidget("100200"), other = newWidget(null);
        // widget 10 (times this one's id) to another account: its pay tap is not this widget's open tap
        while (other < 10 * id) other = newWidget(null);
        // Bound only after the loop, so just this one of the extra widgets belongs to 100300.
        WidgetList.get().addNewWidget(other, "100300");
        // Redraws every widget so the host holds views for both bound widgets before any taps.
        MyWidgetProvider.refreshAllWidgets();
        String url = openedUrl(tap(id, R.id.layoutWidget));
        assertEquals("100200", ProfilesList.get().getCurrent().getEmail().getText());
        assertEquals(App.makeUrl(R.string.url_site_dev), url);
        // Making 100300 current shows that the pay tap switches back to the widget's own account.
        ProfilesList.get().setCurrent(olena);
        url = openedUrl(tap(id, R.id.onPay));
        assertEquals("100200", ProfilesList.get().getCurrent().getEmail().getText());
        assertEquals(App.makeUrl(R.string.url_payment), url);

        Intent started = tap(id, R.id.opacity_config);
        int blue = App.get().getColor(R.color.TenetBlue);
        OpacityConfigActivity opacity = Robolectric.buildActivity(OpacityConfigActivity.class, started).setup().get();
        ((SeekBar) opacity.findViewById(R.id.opacitySeek)).setProgress(30);
        // Confirming stores the opacity setting and redraws the widget background.
        opacity.findViewById(R.id.opacityOk).performClick();
        assertEquals(30, MyWidgetProvider.getWidgetOpacity());
        // Alpha 178 is 70% of 255 rounded down, matching the saved setting of 30.
        assertEquals(Color.argb(178, Color.red(blue), Color.green(blue), Color.blue(blue)),
                ((ColorDrawable) view(id, R.id.layoutWidget).getBackground()).getColor());

        // the host deletes the widget
        App.get().sendBroadcast(new Intent(ACTION_APPWIDGET_DELETED)
                .setClass(App.get(), MyWidgetProvider.class).putExtra(EXTRA_APPWIDGET_ID, id));
        // The broadcast is delivered when the main looper runs, so the forget happens here.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(boundLs(id));
        // Reloading WidgetList from preferences proves the removal was saved, not just dropped
        // from memory.
        WidgetList.init(App.prefs());
        assertNull(boundLs(id));
    }
}
