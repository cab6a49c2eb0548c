/*
 * Robolectric tests of the cabinet page inside MainActivity. open stores one account, builds the
 * activity and keeps its WebView, that WebView's shadow and the WebViewClient the activity
 * installed; the other helpers and every test use those fields, so open must run first. Tests call
 * the client's callbacks directly in place of a real engine, then read what the shadow recorded
 * (last loaded URL, reload and goBack counts, last evaluated script) or what the activity showed
 * or started.
 */
package my.tenet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.webkit.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;
import my.tenet.tasks.UpdateWidgetSaldoTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cabinet page in MainActivity; its WebViewClient driven as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class CabinetTest {
    ActivityController<MainActivity> ac;
    MainActivity main;
    WebView wv;
    ShadowWebView sw;
    WebViewClient c;

    void open(Intent intent) {
        // The account with LS 100200 exists before the activity is built, so the activity starts
        // on it; the redirect and logout tests look for this LS.
        ProfilesList.get().addProfile("Ivan", "100200", "h1");
        ac = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = ac.get();
        wv = main.getFragmentView().getWebView();
        sw = shadowOf(wv);
        c = sw.getWebViewClient();
    }

    String url() {
        return sw.getLastLoadedUrl();
    }

    void finished() {
        c.onPageFinished(wv, wv.getUrl());
        // Advances the main looper clock by one second, so work posted from onPageFinished,
        // delayed posts included, runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    String error(int code) {
        // Reports the error through the int-code overload against the last loaded URL, then
        // returns the text the activity put into mErrorDesc.
        c.onReceivedError(wv, code, "x", url());
        return ((TextView) main.findViewById(R.id.mErrorDesc)).getText().toString();
    }

    @Test
    public void loadErrorsShowAndRetryOnceWhenBackOnline() {
        open(new Intent());
        finished();
        assertEquals(App.str(R.string.err_server_connect), error(WebViewClient.ERROR_HOST_LOOKUP));
        // A timeout maps to the generic text followed by a space and its code, -8 for
        // ERROR_TIMEOUT.
        assertEquals(App.str(R.string.err_web_code) + " -8", error(WebViewClient.ERROR_TIMEOUT));
        main.findViewById(R.id.mErrorRefresh).performClick();
        ConnectivityManager cm = App.get().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A connect failure while no network is active reads as no internet.
        assertEquals(App.str(R.string.err_no_internet), error(WebViewClient.ERROR_CONNECT));
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast goes out twice, yet the test expects two reloads in all, the
        // refresh tap included; this shows the back-online retry runs once, as the test's name
        // says.
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        finished();
        assertEquals(2, sw.getReloadInvocations());
    }

    @Test
    public void redirectLoopSignsInTheAccountAgain() {
        open(new Intent());
        // Fifteen navigations in a row, each to the last loaded URL with the step number appended;
        // only the fifteenth is overridden, and the activity treats it as a redirect loop.
        for (int i = 1; i <= 15; i++) {
            Uri to = Uri.parse(url() + i);
            Object redirect = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                    (p, m, a) -> m.getName().equals("getUrl") ? to : true);
            assertEquals(i == 15, c.shouldOverrideUrlLoading(wv, (WebResourceRequest) redirect));
        }
        // Overriding the fifteenth navigation starts LoginActivity with the current account's LS,
        // so that account signs in again.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("LoginActivity"));
        assertEquals("100200", next.getStringExtra("LS"));
    }

    @Test
    public void backGoesThroughHistoryThenLeavesOnFirstPage() {
        open(new Intent());
        sw.pushEntryToHistory(url());
        sw.pushEntryToHistory(url() + "2");
        finished();
        // With two history entries, back returns to the previous page and the activity stays open.
        main.onBackPressed();
        assertEquals(url(), wv.getUrl());
        assertFalse(main.isFinishing());
        sw.pushEntryToHistory(App.str(R.string.title_firstpage)); // Robolectric: title = URL
        finished();
        // The current entry now matches title_firstpage, so back leaves the activity instead of
        // calling goBack, whose count stays at one.
        main.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pagesAndResume() {
        open(new Intent());
        main.gotoPage("6");
        // The page number replaces the :1: field of the default cabinet URL; page 6 gives :6:0:.
        assertEquals(App.makeUrl(R.string.url_site_dev).replace(":1:0:", ":6:0:"), url());
        finished();
        ac.pause().resume();
        // From here on noRefreshOnResume is set, and the three pause/resume cycles together may
        // add only one reload.
        main.getFragmentView().noRefreshOnResume = true;
        ac.pause().resume();
        main.getFragmentView().gotoPayment();
        assertEquals(App.makeUrl(R.string.url_payment), url());
        ac.pause().resume();
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test
    public void pushPaySumFilledOnceOnItsPage() {
        open(new Intent().putExtra("ACTION", "PUSH_PAY").putExtra("SUM", "12.50"));
        finished(); // the first page; the pay page follows
        assertTrue(url().contains("f?p=2635:10:"));
        assertNull(sw.getLastEvaluatedJavascript());
        finished();
        // Finishing the pay page writes the pushed sum into its P10_PAY_SUM field.
        assertEquals("document.getElementById('P10_PAY_SUM').value = '12.50'", sw.getLastEvaluatedJavascript());
        // An empty script resets the shadow's record, so the last check proves that a further page
        // finish does not fill the sum again.
        wv.evaluateJavascript("", null);
        finished();
        assertEquals("", sw.getLastEvaluatedJavascript());
    }

    @Test
    public void thirdLaunchOffersRating() {
        // Two earlier launches are recorded, so this launch counts as the third.
        App.prefs().edit().putInt("LaunchCount", 2).apply();
        open(new Intent());
        finished();
        finished();
        // The rating dialog shows once the pages finish; its positive button marks the store as
        // visited and opens the app's store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finished();
        assertTrue(App.prefs().getBoolean("IsPlayVisited", false));
        assertEquals("market://details?id=my.tenet", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void jsGoodDayRefetchesBalancesAndLogoutDropsAccount() throws Exception {
        ProfilesList.get().addProfile("Olena", "100300", "h2");
        open(new Intent());
        boolean[] fetched = {false};
        UpdateWidgetSaldoTask.listenersSaldo.registerTag(this, () -> fetched[0] = true);
        Object js = sw.getJavascriptInterface("javaint");
        Method goodDay = js.getClass().getMethod("goodDay");
        goodDay.setAccessible(true); // the bridge's class is package-private
        // goodDay, called as page script would call it through the javaint bridge, must start a
        // balance fetch, which the listener registered above reports.
        goodDay.invoke(js);
        TestSupport.waitFor(() -> fetched[0]);
        // Logout drops the current account 100200; after the next page finish, the cabinet URL
        // carries the remaining account's LS.
        main.getFragmentView().logout();
        finished();
        assertNull(ProfilesList.get().getProfileByEmail("100200"));
        assertTrue(url().contains(":100300,UK,"));
    }
}
