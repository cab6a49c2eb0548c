/*
 * Checks the launcher's dynamic shortcuts and the Google Pay flow from the cabinet's WebView. Both
 * tests start MainActivity on account 100200 with a second account 100300 stored. The shortcut
 * test delivers each shortcut's intent with newIntent and then clicks the matching drawer entries,
 * comparing the loaded URLs. The Google Pay test feeds hand-built WebResourceRequests to the
 * page's WebViewClient, then answers the started sheet with activity results and reads the
 * JavaScript evaluated in the WebView.
 */
package my.tenet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wallet.PaySheetActivity;
import com.google.android.gms.wallet.PaymentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher shortcuts and Google Pay from the cabinet. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsGooglePayTest {

    private static ActivityController<MainActivity> twoAccountsOn(String ls) {
        ProfilesList.get().addProfile("Ivan", "100200", "hashIvan");
        ProfilesList.get().addProfile("Olena", "100300", "hashOlena");
        // The intent for the given LS makes that account current at start.
        return Robolectric.buildActivity(MainActivity.class, MainActivity.getIntentForLS(ls)).setup();
    }

    private static String url(WebView wv) { return shadowOf(wv).getLastLoadedUrl(); }

    @Test
    public void shortcutsOpenTheirAccountOrPage() {
        ActivityController<MainActivity> main = twoAccountsOn("100200");
        WebView wv = main.get().getFragmentView().getWebView();
        Map<String, Intent> shortcuts = new TreeMap<>();
        for (ShortcutInfo s : App.get().getSystemService(ShortcutManager.class).getDynamicShortcuts())
            shortcuts.put(s.getId(), s.getIntent());
        // The TreeMap sorts the ids; only p100300 appears among the per-account shortcuts, so the
        // current account 100200 gets none.
        assertEquals("[PAYMENT, PAYMENTS, SUBSCRIBE, p100300]", shortcuts.keySet().toString());

        // The account shortcut switches the current profile to 100300 and loads its cabinet start
        // page.
        main.newIntent(shortcuts.get("p100300"));
        assertEquals("100300", ProfilesList.get().getCurrent().getEmail().toString());
        assertEquals(App.makeUrl(R.string.url_site_dev), url(wv));
        main.newIntent(shortcuts.get("PAYMENT"));
        assertEquals(App.makeUrl(R.string.url_payment), url(wv));
        main.newIntent(shortcuts.get("SUBSCRIBE"));
        // Subscribe opens page 15 with the current account 100300 in both the LS and hash
        // parameters.
        assertTrue(url(wv), url(wv).contains("f?p=2635:15:0::NO::P10_LS,P10_PAY_HASH:100300,"));
        main.newIntent(shortcuts.get("PAYMENTS"));
        assertTrue(url(wv), url(wv).contains("f?p=2635:11:"));

        // the drawer's entries open the same pages
        clickDrawer(main.get(), R.string.drawer_item_payment);
        assertEquals(App.makeUrl(R.string.url_payment), url(wv));
        clickDrawer(main.get(), R.string.drawer_item_subscribe);
        assertTrue(url(wv), url(wv).contains("f?p=2635:15:"));
        clickDrawer(main.get(), R.string.drawer_item_pay);
        assertTrue(url(wv), url(wv).contains("f?p=2635:11:"));
    }

    private static void clickDrawer(MainActivity main, int name) {
        DrawerLayout layout = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        // Opening without animation and idling the looper makes the drawer's rows laid out and
        // searchable at once.
        layout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        layout.findViewsWithText(found, App.str(name), View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws if no view shows that text, which fails the test.
        View item = found.get(0);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        // The loop above climbs to the RecyclerView's direct child, the row view that receives the
        // click.
        item.performClick();
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET request with a user gesture and no headers, enough for
        // shouldOverrideUrlLoading to inspect the URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void googlePayUrlOpensSheetAndPaidResultReachesPage() throws Exception {
        ActivityController<MainActivity> main = twoAccountsOn("100200");
        WebView wv = main.get().getFragmentView().getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String page = url(wv);
        client.onPageFinished(wv, page);
        ShadowActivity activity = shadowOf(main.get());
        // The __WA__ fragment holds URL-encoded JSON whose "args" object becomes the sheet's
        // request.
        String pay = "https://pay.google.com/gp/p/ui/pay?hl=uk#__WA__=" + URLEncoder.encode(
                "{\"args\":{\"apiVersion\":2,\"i\":{\"x\":1},\"environment\":\"TEST\",\"merchantInfo\":{}}}", "UTF-8");

        // Returning true means the WebView does not load the address itself; the app starts the
        // sheet instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, request(pay)));
        ShadowActivity.IntentForResult sheet = activity.getNextStartedActivityForResult();
        // The sheet is started for a result under GooglePay's request code, so its answer comes
        // back to MainActivity.
        assertEquals(GooglePay.LOAD_PAYMENT_DATA_REQUEST_CODE, sheet.requestCode);
        assertEquals(PaySheetActivity.class.getName(), sheet.intent.getComponent().getClassName());
        // the request without the keys GooglePay drops
        assertEquals("{\"apiVersion\":2,\"merchantInfo\":{}}",
                sheet.intent.getStringExtra("com.google.android.gms.wallet.stub.REQUEST_JSON"));

        // unpaid: the page stays as it was, also when the activity comes back
        main.pause();
        // A cancelled result delivered while paused, then resume, must neither run JavaScript nor
        // reload or change the page.
        activity.receiveResult(sheet.intent, Activity.RESULT_CANCELED, null);
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        assertEquals(page, url(wv));
        assertEquals(0, shadowOf(wv).getReloadInvocations());

        assertTrue(client.shouldOverrideUrlLoading(wv, request(pay)));
        sheet = activity.getNextStartedActivityForResult();
        // RESULT_OK without PaymentData extras must run no JavaScript.
        activity.receiveResult(sheet.intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        // The token is itself a JSON string inside tokenizationData; it is inserted as an object
        // literal and passed to the page's ajaxCommandPay.
        activity.receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra(PaymentData.EXTRA_KEY,
                "{\"paymentMethodData\":{\"tokenizationData\":{\"token\":\"{\\\"a\\\":1}\"}}}"));
        assertEquals("var obj = {\"a\":1}; var str = JSON.stringify(obj); ajaxCommandPay(str);",
                shadowOf(wv).getLastEvaluatedJavascript());

        // other addresses are not Google Pay's; one off the provider's host opens in the browser
        assertFalse(client.shouldOverrideUrlLoading(wv, request(page)));
        // The fragment is not valid JSON, so no sheet request can be built from it.
        String bad = "https://pay.google.com/gp/p/ui/pay#__WA__=%7Bbad";
        assertTrue(client.shouldOverrideUrlLoading(wv, request(bad)));
        sheet = activity.getNextStartedActivityForResult();
        assertEquals(-1, sheet.requestCode); // no sheet: a plain start
        // The URL itself is handed on as the started intent's data.
        assertEquals(bad, sheet.intent.getDataString());
    }
}
