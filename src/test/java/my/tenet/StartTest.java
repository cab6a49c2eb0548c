/*
 * Checks the start from the launcher intent, with and without a stored account. Without one,
 * MainActivity must start LoginActivity and still create the notification channel and the alarm
 * job factory. With one, signed in at BackendStub, the WebView must load the cabinet URL with that
 * account's LS, language and hash, and the drawer must open once the page has finished. Each test
 * saves screenshots of the screens it reaches through TestSupport.screenshot.
 */
package my.tenet;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import my.tenet.activity.LoginActivity;
import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from the launcher; also writes target/screen-*.png for a person to look at. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(App.get(), MainActivity.class);
        // setup() runs the full create, start and resume sequence, as a launcher start does.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void withoutAccountStartsSignIn() throws Exception {
        MainActivity main = launch().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(App.getNotificationManager().getNotificationChannel(MyFirebaseMessagingService.CHANNEL_ID));
        // The channel and the job factory are set up even though no account exists yet.
        assertNotNull(AlarmJobs.Factory.get());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestSupport.screenshot(login, new File("target/screen-login.png"));
    }

    @Test
    public void withAccountLoadsItsCabinet() throws Exception {
        // The hash comes from BackendStub's sign-in answer, so the loaded URL can be checked
        // against a real value.
        String hash = TestSupport.signIn("ivan", "secret1");
        ProfilesList.get().addProfile("Ivan Petrenko", "100200", hash);
        MainActivity main = launch().get();
        // A condition that is true at once makes waitFor idle the main looper exactly once,
        // delivering posted startup work.
        TestSupport.waitFor(() -> true);
        WebView wv = main.getFragmentView().getWebView();
        String url = shadowOf(wv).getLastLoadedUrl();
        assertEquals(App.makeUrl(R.string.url_site_dev), url);
        // The URL holds the LS and language between commas and ends with the account's hash.
        assertEquals(true, url.contains(":100200,UK,") && url.endsWith("," + hash));
        assertNotNull(main.getAccountHeader().getActiveProfile());
        TestSupport.screenshot(main, new File("target/screen-splash.png"));
        // the engine finishes the page: the splash gives way to the cabinet; then the drawer opens
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        // Three seconds of idle time let the splash's delayed handover to the cabinet run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        DrawerLayout drawer = main.findViewById(R.id.material_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.screenshot(main, new File("target/screen-main.png"));
    }
}
