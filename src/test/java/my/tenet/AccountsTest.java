/*
 * Robolectric tests that seed ProfilesList with accounts signed in at a BackendStub from
 * TestSupport and then launch MainActivity. They drive the drawer's account list by finding rows
 * by their text and clicking them. Before each test the push token is set to "tok", and the stub's
 * recorded token calls and the cached balances are cleared, so each test sees only its own calls.
 * Assertions check ProfilesList's current account, the header, the WebView's last URL and the
 * recorded token calls. Some tests run ProfilesList.init again to check what survives a restart.
 */
package my.tenet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;
import my.tenet.tasks.UpdateWidgetSaldoTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accounts in the drawer: balances, switching, renaming, logging out, adding; push-token calls. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /** The stand-in's accounts: login, password, LS, person. */
    private static final List<String[]> ACCOUNTS = Arrays.asList(new String[] {"ivan", "secret1", "100200", "Ivan Petrenko"},
            new String[] {"olena", "secret2", "100300", "Olena Koval"}, new String[] {"admin", "secret3", "100400", "Admin User"});
    /**
     * Set by start, the activity under test.
     */
    private MainActivity main;
    /**
     * Records the token calls and answers sign-ins and balances.
     */
    private backend.BackendStub backend;

    @Before
    public void pushToken() throws Exception {
        // Every registration then carries this token, which is why calls read "register <LS> tok".
        App.get().setAppToken("tok");
        backend = TestSupport.backend();
        backend.tokenCalls.clear();
        // Balances cached by an earlier test would otherwise show at once and hide a missing
        // fetch.
        UpdateWidgetSaldoTask.lsSaldo.clear();
    }

    /** Signs in each login at the stand-in, stores the accounts (the last is current) and starts MainActivity. */
    private void start(String... logins) throws Exception {
        // A login that is not in ACCOUNTS is skipped without adding anything.
        for (String login : logins)
            for (String[] a : ACCOUNTS)
                if (a[0].equals(login)) ProfilesList.get().addProfile(a[3], a[2], TestSupport.signIn(a[0], a[1]));
        main = StartTest.launch().get();
        TestSupport.waitFor(() -> true);
    }

    /** The drawer opened on its list of accounts. */
    private void openAccounts() {
        DrawerLayout layout = main.findViewById(R.id.material_drawer_layout);
        layout.openDrawer(GravityCompat.START, false);
        // Toggles only when the list is hidden, since toggling an open list would close it.
        if (!main.getAccountHeader().isSelectionListShown()) main.getAccountHeader().toggleSelectionList(main);
        TestSupport.waitFor(() -> true);
    }

    /** The drawer's row that shows this text (an account's LS, or the add-account item), or null. */
    private View row(String text) {
        openAccounts();
        RecyclerView list = main.findViewById(R.id.material_drawer_recycler_view);
        // Measuring and laying out the list at a fixed 800 by 3000 makes the RecyclerView create
        // its rows, so getChildAt can find them; 3000 is tall enough for every row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[] {R.id.material_drawer_email, R.id.material_drawer_name}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
            }
        return null;
    }

    private TextView view(String row, int id) {
        return row(row).findViewById(id);
    }

    private static String current() {
        return ProfilesList.get().getCurrent().getEmail().toString();
    }

    private String shownCabinet() {
        return shadowOf(main.getFragmentView().getWebView()).getLastLoadedUrl();
    }

    private List<String> tokenCalls() {
        List<String> calls = new ArrayList<>();
        // Each recorded call is joined with spaces; for example, {"unregister", "100200", "tok"}
        // becomes "unregister 100200 tok".
        for (String[] c : backend.tokenCalls) calls.add(String.join(" ", c));
        return calls;
    }

    /** Taps the logout icon on the account's row and waits for its token to be unregistered. */
    private void logout(String ls) {
        // Cleared first, so the wait below can match only this logout's call.
        backend.tokenCalls.clear();
        row(ls).findViewById(R.id.material_drawer_icon_logout).performClick();
        TestSupport.waitFor(() -> tokenCalls().contains("unregister " + ls + " tok"));
        // The account must be gone from both the stored list and the drawer.
        assertNull(ProfilesList.get().getProfileByEmail(ls));
        assertNull(row(ls));
    }

    /** Taps "add account" in the drawer and signs in there. */
    private void addAccount(String login, String password) throws Exception {
        // Cleared so that a later wait sees only the registration from this sign-in.
        backend.tokenCalls.clear();
        row(App.str(R.string.drawer_item_add_account)).performClick();
        LoginTest.signIn(LoginTest.loginStartedBy(main), login, password);
    }

    @Test
    public void balancesShowOnOpeningAndAnotherAccountCanBeChosen() throws Exception {
        start("ivan", "olena");
        // Each stored account registers the token before the balance checks start.
        TestSupport.waitFor(() -> tokenCalls().containsAll(Arrays.asList("register 100200 tok", "register 100300 tok")));
        assertEquals("100300", current());
        // the widgets' refresh after the adds fetched them too: forget them, the drawer fetches them again
        TestSupport.waitFor(() -> UpdateWidgetSaldoTask.lsSaldo.size() == 2);
        // Emptied so the wait below passes only on balances fetched when the drawer opens.
        UpdateWidgetSaldoTask.lsSaldo.clear();
        openAccounts();
        TestSupport.waitFor(() -> "150.25".equals(view("100200", R.id.balance).getText().toString())
                && "-42.10".equals(view("100300", R.id.balance).getText().toString()));
        // A positive balance shows in opaque green (0xFF008800) and a negative one in Color.RED.
        assertEquals(0xFF008800, view("100200", R.id.balance).getCurrentTextColor());
        assertEquals(Color.RED, view("100300", R.id.balance).getCurrentTextColor());

        // Tapping a non-current row switches the account and reloads the cabinet.
        row("100200").performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("100200", current());
        assertEquals("100200", MainActivity.mLS);
        assertEquals(ProfilesList.get().getCurrent(), main.getAccountHeader().getActiveProfile());
        // The loaded URL is the site URL built for the now-current account and carries its LS as
        // ":100200,".
        assertEquals(App.makeUrl(R.string.url_site_dev), shownCabinet());
        assertTrue(shownCabinet().contains(":100200,"));
        // a row without an LS binds with no balance
        ProfileDrawerItemHash bare = new ProfileDrawerItemHash().withName("Ivan");
        ProfileDrawerItemHash.ViewHolder holder = bare.getViewHolder(new FrameLayout(main));
        bare.bindView(holder, new ArrayList<>());
        // A profile without an email binds an empty balance instead of failing.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void aRenamedAccountKeepsItsNameAfterARestart() throws Exception {
        start("ivan", "olena");
        // Tapping the temporary-name view opens the rename dialog with an EditText.
        view("100200", R.id.temp_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Дім");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("Дім", view("100200", R.id.temp_name).getText().toString());
        IProfile shown = main.getAccountHeader().getProfiles().get(0);
        // The header shows the temporary name, " - ", then the stored name.
        assertEquals("Дім - Ivan Petrenko", shown.getName().toString());

        // Re-reading the profiles must give back the new temporary name, the unchanged name and
        // the same current account.
        ProfilesList.init();
        ProfileDrawerItemHash ivan = (ProfileDrawerItemHash) ProfilesList.get().getProfileByEmail("100200");
        assertEquals("Дім", ivan.tempName.toString());
        assertEquals("Ivan Petrenko", ivan.name.toString());
        assertEquals("100300", current());
    }

    @Test
    public void loggingOutUnregistersTheTokenAndKeepsTheCurrentAccount() throws Exception {
        // a listener before MainActivity's that leaves on its call skips no other
        Object once = new Object();
        // Tagged with once, so unregisterTag removes only this listener while the logout is being
        // dispatched.
        ProfilesList.get().listenersLogout.registerTag(once, hash -> ProfilesList.get().listenersLogout.unregisterTag(once));
        start("ivan", "olena", "admin");
        // The logged-out account is not current, so 100400, the last one started, stays current.
        logout("100200");
        assertEquals("100400", current());
        // The removal and the current account must both survive a fresh read of the profiles.
        ProfilesList.init();
        assertEquals(2, ProfilesList.get().size());
        assertEquals("100400", current());
    }

    @Test
    public void loggingOutTheCurrentAccountShowsAnotherThenTheSignIn() throws Exception {
        start("ivan", "olena");
        // Removing the current account hands over to the first remaining one, whose cabinet loads.
        logout("100300");
        assertEquals("100200", current());
        assertTrue(shownCabinet().contains(":100200,"));
        // Removing the last account empties the list and starts the sign-in from MainActivity.
        logout("100200");
        assertTrue(ProfilesList.get().isEmpty());
        assertNotNull(LoginTest.loginStartedBy(main));
    }

    @Test
    public void anAccountAddedAfterALogoutCanBeLoggedOut() throws Exception {
        start("ivan", "olena");
        logout("100200");
        // Signing in again must register the token for the LS and make it current, while 100300
        // stays listed.
        addAccount("ivan", "secret1");
        TestSupport.waitFor(() -> tokenCalls().contains("register 100200 tok"));
        assertEquals("100200", current());
        assertNotNull(row("100300"));
        // Once this account is logged out again, the other stored account takes over and its
        // cabinet shows.
        logout("100200");
        assertEquals("100300", current());
        assertTrue(shownCabinet().contains(":100300,"));
    }

    @Test
    public void anAccountSignedInAgainCanBeLoggedOut() throws Exception {
        start("ivan", "olena");
        // Signing in again for a stored LS goes through storeLogin's existing-row branch, so no
        // second row appears and the stored hash is replaced.
        addAccount("ivan", "secret1");
        assertEquals(2, ProfilesList.get().size());
        // The current profile now holds the hash the backend issued for this LS.
        assertEquals(backend.hashOf("100200"), ((ProfileDrawerItemHash) ProfilesList.get().getCurrent()).getHash().toString());
        view("100200", R.id.temp_name).performClick(); // the rename dialog opens for it
        logout("100200");
        // After the re-signed account logs out, the other account is current.
        assertEquals("100300", current());
    }
}
