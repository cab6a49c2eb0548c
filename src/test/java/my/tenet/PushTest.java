/*
 * Checks how MyFirebaseMessagingService turns push messages into notifications and how those
 * notifications lead back into MainActivity. Each test drives it through receive(), which builds a
 * RemoteMessage and calls onMessageReceived on a freshly created service, then inspects
 * Robolectric's notification shadow. Accounts 100200 and 100300 are added before every test, so an
 * LS is "stored" only if it is one of these or one added in the test itself. The intent and
 * statistics test relies on BackendStub, which is shared across tests, so it clears the recorded
 * calls first.
 */
package my.tenet;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: notifications per stored LS, opening the app from them, a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A notification payload with one "pay" button whose extParams carry sum 99.50; the "[LS]"
     * placeholder in url is expected to be replaced by the account's LS when the notification is
     * opened.
     */
    private static final String NOTIF = "{\"title\":\"Tenet\",\"text\":\"Pay now\",\"bigtext\":\"Your balance is low\","
            + "\"url\":\"https://localhost:18443/cabinet/f?p=2635:5:0::NO::P5_LS:[LS]\",\"buttons\":[{\"command\":\"pay\",\"label\":\"Pay\","
            + "\"extParams\":[{\"sum\":\"99.50\"}]}]}";
    private ShadowNotificationManager notifications;

    @Before
    public void accounts() {
        ProfilesList.get().addProfile("Ivan", "100200", "hashIvan");
        ProfilesList.get().addProfile("Olena", "100300", "hashOlena");
        // Taken after the profiles are added, from the same NotificationManager the service posts
        // to, so every test reads the notifications it caused.
        notifications = shadowOf((NotificationManager) App.get().getSystemService(App.NOTIFICATION_SERVICE));
    }

    private static void receive(String ls, String notif) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm");
        // With ls null the message carries no data at all, which is how the test sends an empty
        // message; otherwise every message has stat_id 77, the value later read back as the statId
        // extra and in the statistics calls.
        if (ls != null) message.addData("ls", ls).addData("notif", notif).addData("stat_id", "77");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /** The stand-in's recorded calls, each joined with "/", sorted (background tasks finish in any order). */
    private static String sorted(java.util.List<String[]> calls) {
        java.util.Set<String> joined = new java.util.TreeSet<>();
        // The TreeSet drops duplicates, so two identical calls compare as one entry; the size
        // checks made before this use the list itself.
        for (String[] c : calls) joined.add(String.join("/", c));
        return joined.toString();
    }

    @Test
    public void messageShowsOneNotificationPerStoredLs() {
        // Resolving the FCM action first proves the manifest routes push events to this service
        // rather than only calling it directly.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(App.get().getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                App.get().getPackageManager().resolveService(event, 0).serviceInfo.name);
        // Of the two LS in the array, only 100200 is stored, so exactly one notification is
        // expected, under id 100200.
        receive("[\"100200\",\"555000\"]", NOTIF);
        assertEquals(1, notifications.getAllNotifications().size());
        Notification n = notifications.getNotification(100200);
        // " +more" is added when there is more than one action, so the expected text also proves
        // the button list held exactly one entry.
        assertEquals("Tenet Pay now Your balance is low Pay", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                + " " + n.actions[0].title + (n.actions.length == 1 ? "" : " +more"));
    }

    @Test
    public void openingNotificationAndPayButtonLandOnTheAccount() throws Exception {
        // BackendStub is started once and shared, so earlier tests' statistics calls are removed
        // before counting.
        backend.BackendStub stub = TestSupport.backend();
        stub.statCalls.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView wv = main.get().getFragmentView().getWebView();
        // Before the push, the page is loaded for 100300, the last added account, so switching to
        // 100200 below is observable.
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains(":100300,"));
        receive("100200", NOTIF);
        Notification n = notifications.getNotification(100200);

        // Delivering the pay button's saved intent must switch the account to 100200 and load page
        // 10 for it.
        main.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals("100200", ProfilesList.get().getCurrent().getEmail().toString());
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.contains("f?p=2635:10:") && url.contains(":100200,"));
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        // The 600 ms idle lets delayed work after onPageFinished fill the sum field from the
        // button's extParams (99.50).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("document.getElementById('P10_PAY_SUM').value = '99.50'", shadowOf(wv).getLastEvaluatedJavascript());

        // Switching back to 100300 first makes the content intent's own account switch visible.
        main.newIntent(MainActivity.getIntentForLS("100300"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("77", open.getStringExtra("statId"));
        main.newIntent(open);
        assertEquals("100200", ProfilesList.get().getCurrent().getEmail().toString());
        // The notification's url with "[LS]" replaced by 100200.
        assertEquals("https://localhost:18443/cabinet/f?p=2635:5:0::NO::P5_LS:100200", shadowOf(wv).getLastLoadedUrl());
        // both openings were reported to the statistics stand-in (reached as the JVM's HTTP proxy)
        TestSupport.waitFor(() -> stub.statCalls.size() >= 2);
        // The plain opening reports "77" with an empty second part; the pay button reports
        // "77/PUSH_PAY".
        assertEquals("[77/, 77/PUSH_PAY]", sorted(stub.statCalls));
    }

    @Test
    public void newTokenRegistersEveryAccount() throws Exception {
        backend.BackendStub stub = TestSupport.backend();
        stub.tokenCalls.clear();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok");
        // onNewToken must store the token before any registration call is counted.
        assertEquals("tok", App.get().getAppToken());
        TestSupport.waitFor(() -> stub.tokenCalls.size() >= 2);
        // One register call per stored account, each with the new token.
        assertEquals("[register/100200/tok, register/100300/tok]", sorted(stub.tokenCalls));
    }

    @Test
    public void unknownLsBadJsonAndArrayBranches() {
        // Each of these five messages must produce nothing: no data, an unknown LS, an
        // unterminated JSON array, invalid notif JSON, and an empty notif.
        receive(null, null);
        receive("555000", NOTIF);
        receive("[\"100200\"", NOTIF);
        receive("100200", "{not json");
        receive("100200", "");
        assertEquals(0, notifications.getAllNotifications().size());
        // two stored LS, two buttons: every notification and button keeps its own live intent
        receive("[\"100200\",\"100300\"]", "{\"title\":\"T\",\"buttons\":[{\"command\":\"pay\",\"label\":\"Pay\","
                + "\"extParams\":[]},{\"command\":\"something\",\"label\":\"More\"}]}");
        assertEquals(2, notifications.getAllNotifications().size());
        for (Notification n : notifications.getAllNotifications()) {
            // A later notification's PendingIntents must not cancel the earlier one's, for both
            // the content intent and every button.
            assertFalse(shadowOf(n.contentIntent).isCanceled());
            for (Notification.Action a : n.actions) assertFalse(a.title + "", shadowOf(a.actionIntent).isCanceled());
        }
        ProfilesList.get().addProfile("Firm", "F-1", "hashFirm");
        receive("F-1", NOTIF);
        // For the LS "F-1", the notification is looked up under id 1.
        assertEquals("Tenet", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
