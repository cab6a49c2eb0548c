/*
 * Checks the settings overlay that MainActivity shows from drawer item 4. Changing the language
 * spinner must recreate the activity with the other strings, and the stored choice must survive a
 * simulated restart. A tap outside the overlay must close it, and the notifications entry must
 * load page 6. The launch helper adds one account (100200) and starts MainActivity, and
 * assertLanguage checks both a translated string and the language segment of the loaded URL.
 */
package my.tenet;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings over MainActivity: language and the notifications page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static ActivityController<MainActivity> launch() {
        ProfilesList.get().addProfile("Ivan", "100200", "h1");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void assertLanguage(MainActivity main, String settings, String lang) {
        assertEquals(settings, main.getString(R.string.drawer_item_settings));
        // The cabinet URL carries the language between commas, e.g. ",UK,".
        assertTrue(shadowOf(main.getFragmentView().getWebView()).getLastLoadedUrl().contains("," + lang + ","));
    }

    @Test
    public void otherLanguageRecreatesTheScreenAndSurvivesRestart() {
        ActivityController<MainActivity> ac = launch();
        MainActivity uk = ac.get();
        assertLanguage(uk, "Налаштування", "UK");
        LockTest.drawerItem(uk, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Spinner spinner = uk.findViewById(R.id.mLangSpinner);
        // Position 1 is the Ukrainian entry shown by default; position 0 switches to Russian.
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A different activity instance proves the screen was recreated, not just relabelled.
        assertNotSame(uk, ac.get());
        assertLanguage(ac.get(), "Настройки", "RU");
        ac.pause().stop().destroy();
        // a new process starts in the device's language, then App.onCreate applies the stored one
        App.setContextLocale(App.get(), "en");
        // Reapplies the stored locale over the forced "en", which is what a fresh process does at
        // start; Russian must come back.
        App.get().setLocale(App.get().getCurLocale(), false);
        assertLanguage(Robolectric.buildActivity(MainActivity.class).setup().get(), "Настройки", "RU");
    }

    @Test
    public void tapOutsideClosesSettingsAndNotificationsOpenPage6() {
        MainActivity main = launch().get();
        ViewGroup overlay = main.findViewById(R.id.overlay);
        LockTest.drawerItem(main, 4);
        // Child 0 of the overlay is the area outside the settings panel.
        overlay.getChildAt(0).performClick();
        assertEquals(0, overlay.getChildCount());
        LockTest.drawerItem(main, 4);
        overlay.findViewById(R.id.mSetNotifs).performClick();
        assertEquals(0, overlay.getChildCount());
        String url = shadowOf(main.getFragmentView().getWebView()).getLastLoadedUrl();
        // Page 6 is the dev site URL with its ":1:0:" page segment replaced by ":6:0:".
        assertEquals(App.makeUrl(R.string.url_site_dev).replace(":1:0:", ":6:0:"), url);
    }
}
