/*
 * Robolectric tests of the PIN and fingerprint lock over MainActivity, and of the security
 * settings that drawer item 5 opens in the overlay view. launch resets the authentication time,
 * adds one account and keeps the lock and overlay views. type taps keypad buttons by resource id
 * and reads the subtitle. assertLocked checks that the lock view's visibility and the drawer's
 * locked-closed mode both match the expected state.
 */
package my.tenet;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;
import my.tenet.view.SecureView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The PIN / fingerprint lock over MainActivity and its security settings. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    ActivityController<MainActivity> ac;
    MainActivity main;
    View lock, overlay;

    void launch() {
        Security.resetAuthTime();
        ProfilesList.get().addProfile("Ivan", "100200", "h1");
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        main = ac.get();
        lock = main.findViewById(R.id.secureView);
        overlay = main.findViewById(R.id.overlay);
    }

    /** Opens the drawer and taps its entry (also used by SettingsTest). */
    static void drawerItem(MainActivity main, long id) {
        DrawerLayout dl = main.findViewById(R.id.material_drawer_layout);
        // Opening without animation lets a single idle settle the drawer before its list is read.
        dl.openDrawer(dl.getChildAt(1), false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(R.id.material_drawer_recycler_view);
        int at = 0;
        while (rv.getAdapter().getItemId(at) != id) at++;
        rv.findViewHolderForAdapterPosition(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps PIN keys: digits, '.' for apply; returns the subtitle. */
    String type(View in, String keys) {
        for (char k : keys.toCharArray())
            in.findViewById(k == '.' ? R.id.but_apply : main.getResources().getIdentifier("but_" + k, "id", "my.tenet")).performClick();
        TextView subtitle = in.findViewById(R.id.mSubtitle);
        // A view without a subtitle gives null.
        return subtitle == null ? null : subtitle.getText().toString();
    }

    void assertLocked(boolean locked) {
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout dl = main.findViewById(R.id.material_drawer_layout);
        // The lock counts as on only when both signs agree: the lock view is visible and the
        // drawer is locked closed.
        assertEquals(locked, lock.getVisibility() == View.VISIBLE);
        assertEquals(locked, dl.getDrawerLockMode(dl.getChildAt(1)) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Test
    public void pinSetInSettingsLocksOnResume() {
        launch();
        assertLocked(false);
        drawerItem(main, 5);
        // The fingerprint feature is not set in this test, so that option is disabled.
        assertFalse(overlay.findViewById(Security.Type.FINGER.id).isEnabled());
        overlay.findViewById(Security.Type.PIN.id).performClick();
        overlay.findViewById(R.id.mSecurityTypeNext).performClick();
        // Three digits are refused as too short. The digits stay, so adding 4 and applying sets
        // the PIN 1234 used below.
        assertEquals(App.str(R.string.security_new_pin_bad_length), type(overlay, "123."));
        type(overlay, "4.");
        // The PIN pad is gone once the new PIN is saved.
        assertNull(overlay.findViewById(R.id.mPinCode));
        ac.pause().resume();
        // With a PIN set, resuming shows the lock.
        assertLocked(true);
        // a page finishing under the lock leaves the drawer locked
        shadowOf(main.getFragmentView().getWebView()).getWebViewClient().onPageFinished(main.getFragmentView().getWebView(), "x");
        assertLocked(true);
        assertEquals(App.str(R.string.security_enter_pin_error), type(lock, "9999."));
        // Unlocking needs no apply key: the fourth correct digit opens the lock.
        type(lock, "1234");
        assertLocked(false);
        ac.pause().resume();
        // Right after unlocking, a pause and resume does not lock again.
        assertLocked(false);
    }

    @Test
    public void fingerprintUnlocksWithGraceAndFallsBackToPinOnError() {
        shadowOf(App.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fp = Shadow.extract(App.get().getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        Security.setPinCode("1234");
        Security.Type.setCurrent(Security.Type.FINGER);
        launch();
        assertLocked(true);
        fp.authenticationSucceeds();
        // A fingerprint success unlocks. The next two cycles stay unlocked until the
        // authentication time is reset.
        assertLocked(false);
        ac.pause().resume();
        ac.pause().resume();
        assertLocked(false);
        Security.resetAuthTime();
        ac.pause().resume();
        ac.pause().resume();
        assertLocked(true);
        // the system cancels the check (the app went to the background): the next resume starts another
        FingerprintManager.AuthenticationCallback cancelled = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        cancelled.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        ac.pause().resume();
        FingerprintManager.AuthenticationCallback cb = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A different callback proves the resume started a new fingerprint check.
        assertNotSame(cancelled, cb);
        cb.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Locked out");
        // Empty keys only read the subtitle. A lockout shows the system's message, and the PIN pad
        // takes over.
        assertEquals("Locked out", type(lock, ""));
        type(lock, "1234");
        assertLocked(false);
    }

    @Test
    public void settingsAfterFirstSignInAndPinChange() {
        launch();
        // newLogin with an added account opens the security settings with the first-run message;
        // back closes them.
        main.newLogin(new ProfileDrawerItemHash().withName("Olena").withEmail("100300").withHash("h2"));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.mSecurityFirstRunMsg).getVisibility());
        main.onBackPressed();
        assertNull(overlay.findViewById(R.id.mSecurityFirstRunMsg));
        Security.setPinCode("1234");
        Security.Type.setCurrent(Security.Type.PIN);
        drawerItem(main, 5);
        overlay.findViewById(R.id.mChangePin).performClick();
        // Backing out of the first change-PIN screen leaves the settings open, so its entry can be
        // tapped again.
        main.onBackPressed();
        overlay.findViewById(R.id.mChangePin).performClick();
        // The old PIN 1234 is accepted on its fourth digit, and the subtitle turns to the new-PIN
        // prompt.
        assertEquals(App.str(R.string.security_new_pin_finger_msg), type(overlay, "1234"));
        type(overlay, "5678.");
        assertEquals("5678", Security.getPinCode());
        // Saving the new PIN closes the settings.
        assertNull(overlay.findViewById(R.id.mSecurityType));
        // dropping the lock asks for the PIN; backing out of that keeps the lock
        drawerItem(main, 5);
        overlay.findViewById(Security.Type.NONE.id).performClick();
        overlay.findViewById(R.id.mSecurityTypeNext).performClick();
        main.onBackPressed();
        // NONE is not applied until the PIN is confirmed.
        assertEquals(Security.Type.PIN, Security.Type.current());
    }

    @Test
    public void newPinEntryStartsEmptyAndEndsOnlyOnApply() {
        launch();
        Security.setPinCode("1234");
        SecureView view = new SecureView(main);
        List<Boolean> ends = new ArrayList<>();
        view.setOnEndAuthListener(ends::add);
        // OLD_PIN mode ends with true on the fourth matching digit, without the apply key.
        view.setMode(SecureView.Mode.OLD_PIN);
        type(view, "1234");
        view.setMode(SecureView.Mode.NEW_PIN);
        // Switching to NEW_PIN clears the digits typed in OLD_PIN mode.
        assertEquals("", ((TextView) view.findViewById(R.id.pinCode)).getText().toString());
        type(view, "12345.");
        // Five digits and apply give exactly one more end, so no end fired at the fourth digit of
        // the new PIN.
        assertEquals(Arrays.asList(true, true), ends);
        assertEquals("12345", Security.getPinCode());
    }
}
