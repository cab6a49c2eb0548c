/*
 * Builds a toolbar, a MaterialDrawer account header and a drawer, then attaches a FragmentView
 * that shows the web cabinet. The header lists the stored profiles plus an add-account entry, and
 * the drawer holds five page items. Startup is split in two. onCreate builds the views and the
 * fragment. onPostCreate hands the fragment the splash view and then either starts the sign-in (no
 * current profile), handles the launching intent (fresh start) or refreshes (recreated). Account
 * changes go through selectProfile and switchProfile, which keep ProfilesList's current profile,
 * the header's active profile and the static mLS in step. Overlay views take back presses before
 * the drawer and the WebView.
 */
package my.tenet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;

import my.tenet.App;
import my.tenet.DesktopShortcuts;
import my.tenet.GooglePay;
import my.tenet.ProfileDrawerItemHash;
import my.tenet.R;
import my.tenet.Security;
import my.tenet.fragment.FragmentView;
import my.tenet.profiles.ProfilesList;
import my.tenet.tasks.SendStatTask;
import my.tenet.tasks.UpdateWidgetSaldoTask;
import my.tenet.view.SecureView;
import my.tenet.view.SecuritySettingsView;
import my.tenet.view.SettingsView;
import my.tenet.view.SplashView;

import tenet.lib.base.utils.Listeners;

/**
 * The cabinet of the current account in FragmentView, with the accounts and the app's pages in a
 * drawer, under the lock screen.
 */
public class MainActivity extends BaseActivity {
  /**
   * LS of the current profile, or "" when there is none; setActiveProfile rewrites it, and other
   * classes read it statically.
   */
  public static String mLS = "";
  /**
   * The live instance, used by refresh(). onDestroy clears it only while it still points at that
   * activity, so an old instance's destroy does not undo a newer instance's onCreate.
   */
  private static MainActivity INST;

  /**
   * Request code that runForLogin passes to startActivityForResult.
   */
  static final int REQUEST_LOGIN = 7;
  /**
   * Page codes handed to FragmentView.gotoPage.
   */
  static final String PAGE_PAYMENT = "10", PAGE_SUBSCRIBE = "15", PAGE_PAYMENTS = "11";
  /**
   * Identifiers of the drawer items and of the header's add-account entry; onDrawerItem and the
   * header listener dispatch on them.
   */
  private static final long ID_PAYMENT = 1, ID_SUBSCRIBE = 2, ID_PAYMENTS = 3, ID_SETTINGS = 4, ID_SECURITY = 5, ID_ADD_ACCOUNT = 6;

  /**
   * While false, onBackPressed lets the WebView go back through its history before leaving the
   * activity.
   */
  public boolean mFirstPageLoaded;
  private FragmentView fragmentView;
  private SplashView splashView;
  private SecureView secureView;
  private ViewGroup overlay;
  private SecuritySettingsView securitySettings;
  private AccountHeader accountHeader;
  private Drawer drawer;

  /**
   * CLEAR_TOP clears any activities above an existing MainActivity in its task. handleIntent reads
   * the LS extra to pick the account.
   */
  public static Intent getIntentForLS(String ls) {
    return new Intent(App.get(), MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("LS", ls);
  }

  public static Intent getIntentForLSPayment(String ls) {
    // With ACTION "PAYMENT", handleIntent first switches to the LS account and then gotoAction
    // opens the payment page.
    return getIntentForLS(ls).putExtra("ACTION", "PAYMENT");
  }

  /**
   * No LS extra, so handleIntent keeps the current account and only dispatches the action.
   */
  public static Intent getIntentForAction(String action) {
    return new Intent(App.get(), MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("ACTION", action);
  }

  /** Re-creates the screen, so a new locale shows. */
  public static void refresh() {
    if (INST != null) INST.recreate();
  }

  /** Sign-in screen whose account ends up in ProfilesList; the caller gets request 7 back. */
  public static void runForLogin(Activity activity) {
    // A MainActivity caller is stored for LoginActivity. Any other caller sets the field to null,
    // so an earlier activity does not stay stored there.
    LoginActivity.mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
    activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
  }

  /**
   * Stores a signed-in account and makes it current: an account already stored under the same LS
   * gets the new hash instead of a second row.
   */
  static IProfile storeLogin(ProfileDrawerItemHash login) {
    ProfilesList profiles = ProfilesList.get();
    // The LS is held as the profile's email, so looking it up by email finds an earlier row for
    // the same account.
    String ls = login.getEmail().toString();
    IProfile profile = profiles.getProfileByEmail(ls);
    // Only the branch for an existing row calls setCurrent here; a first sign-in for this LS gets
    // whatever addProfile returns.
    if (profile == null)
      return profiles.addProfile(login.name.toString(), ls, login.getHash().toString());
    profiles.setHash(profile, login.getHash().toString());
    profiles.setCurrent(profile);
    return profile;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before the views are built, so refresh() can recreate this instance as soon as it
    // exists.
    INST = this;
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    splashView = findViewById(R.id.splashView);
    secureView = findViewById(R.id.secureView);
    overlay = findViewById(R.id.overlay);
    splashView.setToolbar(toolbar);

    // The selection list is enabled for a single profile so that the add-account entry can be
    // reached with one account stored. In the listener, the add-account entry starts the sign-in,
    // another account is switched to, and tapping the current one does nothing. Returning false
    // leaves the library's default handling in place.
    accountHeader = new AccountHeaderBuilder()
            .withActivity(this)
            .withHeaderBackground(R.color.TenetBlue)
            .withSelectionListEnabledForSingleProfile(true)
            .withProfiles(headerProfiles())
            .withOnAccountHeaderListener((view, profile, current) -> {
              if (profile.getIdentifier() == ID_ADD_ACCOUNT) runForLogin(this);
              else if (!current) switchProfile(profile);
              return false;
            })
            .build();
    drawer = new DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withAccountHeader(accountHeader)
            .addDrawerItems(
                    item(ID_PAYMENT, R.string.drawer_item_payment, FontAwesome.Icon.faw_credit_card),
                    item(ID_SUBSCRIBE, R.string.drawer_item_subscribe, FontAwesome.Icon.faw_list),
                    item(ID_PAYMENTS, R.string.drawer_item_pay, FontAwesome.Icon.faw_history),
                    item(ID_SETTINGS, R.string.drawer_item_settings, FontAwesome.Icon.faw_cog),
                    item(ID_SECURITY, R.string.drawer_item_security, FontAwesome.Icon.faw_lock))
            .withOnDrawerItemClickListener((view, position, item) -> {
              // Every item is built unselectable (see item), so the drawer never marks a page as
              // selected.
              onDrawerItem(item.getIdentifier());
              return false;
            })
            .withOnDrawerListener(new Drawer.OnDrawerListener() {
              @Override
              public void onDrawerOpened(View drawerView) {
                // Opening the drawer fetches the balances still missing; their arrival reaches
                // updateProfiles through listenersSaldo.
                UpdateWidgetSaldoTask.loadEmptySaldos();
              }

              @Override
              public void onDrawerClosed(View drawerView) { }

              @Override
              public void onDrawerSlide(View drawerView, float slideOffset) { }
            })
            .withOnDrawerNavigationListener(view -> {
              // The navigation icon is the back arrow that onPageFinished shows on the pages after
              // the first. It acts as Back, and returning true keeps the drawer from opening.
              onBackPressed();
              return true;
            })
            .build();
    // Marks the stored current profile in the header and sets mLS before the fragment loads any
    // page.
    setActiveProfile();

    // Both listeners are tied to this activity's lifecycle. A logout calls logout(hash), and a
    // balance update redraws the header.
    Listeners.createLifecycleListeners(this)
            .register(ProfilesList.get().listenersLogout, this::logout)
            .register(UpdateWidgetSaldoTask.listenersSaldo, this::updateProfiles);

    // After recreation the fragment manager already holds the FragmentView, so it is reused rather
    // than a second one being added.
    fragmentView = (FragmentView) getFragmentManager().findFragmentById(R.id.content);
    if (fragmentView == null) {
      fragmentView = new FragmentView();
      getFragmentManager().beginTransaction().add(R.id.content, fragmentView).commit();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // the fragment's view exists from here on
    fragmentView.setSplashView(splashView);
    // The sign-in takes priority. A saved state means recreation, so the old intent is not acted
    // on twice and the page is only refreshed.
    if (ProfilesList.get().getCurrent() == null) runForLogin(this);
    else if (savedInstanceState == null) handleIntent(getIntent());
    else fragmentView.refresh();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Without a current account the sign-in is running, and the intent is only stored by
    // setIntent.
    if (ProfilesList.get().getCurrent() != null) handleIntent(intent);
  }

  /** Acts on the launcher, shortcut, widget and notification intents. */
  void handleIntent(Intent intent) {
    String ls = intent.getStringExtra("LS");
    // An LS that matches no stored profile gives null, and the current account stays.
    IProfile profile = ls == null ? null : ProfilesList.get().getProfileByEmail(ls);
    boolean switched = profile != null && profile != ProfilesList.get().getCurrent();
    // loads that account's cabinet, which the pages below are built from
    if (switched) switchProfile(profile);
    String action = intent.getStringExtra("ACTION");
    String statId = intent.getStringExtra("statId");
    // The statistics call carries the action too, which may be null.
    if (!TextUtils.isEmpty(statId)) SendStatTask.send(statId, action);
    String startUrl = intent.getStringExtra("startUrl");
    // Example: LS=100200 and ACTION=PAYMENT while 100300 is current. switchProfile reloads the
    // site for 100200, then gotoAction opens the payment page. With no extras at all, the site URL
    // is loaded. With only an LS that caused a switch, switchProfile has already loaded the page,
    // so the last branch skips a second load.
    if ("PUSH_PAY".equals(action)) fragmentView.gotoPage(PAGE_PAYMENT, intent.getStringExtra("SUM"));
    else if (action != null) gotoAction(action);
    else if (!TextUtils.isEmpty(startUrl)) fragmentView.loadWebViewUrl(startUrl);
    else if (!switched) fragmentView.loadWebViewUrl(App.str(R.string.url_site_dev));
  }

  private void gotoAction(String action) {
    // Payment has its own entry in the fragment; the other two actions are page codes. An unknown
    // action does nothing.
    if ("PAYMENT".equals(action)) fragmentView.gotoPayment();
    else if ("SUBSCRIBE".equals(action)) gotoPage(PAGE_SUBSCRIBE);
    else if ("PAYMENTS".equals(action)) gotoPage(PAGE_PAYMENTS);
  }

  private void onDrawerItem(long id) {
    if (id == ID_PAYMENT) gotoAction("PAYMENT");
    else if (id == ID_SUBSCRIBE) gotoAction("SUBSCRIBE");
    else if (id == ID_PAYMENTS) gotoAction("PAYMENTS");
    else if (id == ID_SETTINGS) showOverlay(new SettingsView(this));
    else if (id == ID_SECURITY) showSecuritySettings(false);
  }

  private static PrimaryDrawerItem item(long id, int name, FontAwesome.Icon icon) {
    // Not selectable, so a tap runs its action without leaving a highlighted item.
    return new PrimaryDrawerItem().withIdentifier(id).withName(name).withIcon(icon).withSelectable(false);
  }

  private List<IProfile> headerProfiles() {
    // A copy of the stored profiles, so appending the add-account entry does not add it to
    // ProfilesList.
    List<IProfile> list = new ArrayList<>(ProfilesList.get());
    list.add(new ProfileSettingDrawerItem().withIdentifier(ID_ADD_ACCOUNT)
            .withName(App.str(R.string.drawer_item_add_account)).withIcon(FontAwesome.Icon.faw_plus));
    return list;
  }

  private void setActiveProfile() {
    IProfile current = ProfilesList.get().getCurrent();
    // mLS becomes "" when there is no current account, and the header's active profile is then
    // left as it was.
    mLS = current == null ? "" : current.getEmail().toString();
    if (current != null) accountHeader.setActiveProfile(current);
  }

  /** Redraws the accounts, e.g. when their balances have arrived. */
  private void updateProfiles() {
    accountHeader.setProfiles(headerProfiles());
    setActiveProfile();
  }

  private void selectProfile(IProfile profile) {
    ProfilesList.get().setCurrent(profile);
    setActiveProfile();
    // The launcher shortcuts are rebuilt for the newly current account.
    DesktopShortcuts.createShortcuts();
  }

  private void switchProfile(IProfile profile) {
    selectProfile(profile);
    // Reloads the site's start page after the account change.
    fragmentView.loadWebViewUrl(App.str(R.string.url_site_dev));
  }

  /** A good sign-in from LoginActivity: the account is stored, made current and shown. */
  public void newLogin(ProfileDrawerItemHash login) {
    // The account is stored first, so updateProfiles lists it before the switch. When no security
    // is set yet, the security screen then opens with its first-time warning.
    IProfile profile = storeLogin(login);
    updateProfiles();
    switchProfile(profile);
    if (!Security.isSetSecurity()) showSecuritySettings(true);
  }

  /** The logout icon of an account: it is removed, and another one or the sign-in takes over. */
  private void logout(String hash) {
    ProfilesList profiles = ProfilesList.get();
    IProfile current = profiles.getCurrent();
    // current was captured before the removal, so it can be checked afterwards. If no accounts are
    // left, current is cleared and the sign-in starts. If the removed account was current, the
    // first remaining one takes over. Otherwise the current account stays and nothing reloads.
    profiles.removeProfileByHash(hash);
    updateProfiles();
    if (profiles.isEmpty()) {
      profiles.setCurrent(null);
      runForLogin(this);
    } else if (!profiles.contains(current)) {
      switchProfile(profiles.get(0));
    }
  }

  public AccountHeader getAccountHeader() {
    return accountHeader;
  }

  public FragmentView getFragmentView() {
    return fragmentView;
  }

  public void gotoPage(String page) {
    fragmentView.gotoPage(page, null);
  }

  /** True locks the drawer; it stays locked while the lock screen shows. */
  public void setMenu(boolean lock) {
    // A visible lock screen forces the lock whatever the caller asked.
    lock |= secureView.getVisibility() == View.VISIBLE;
    // drawer is null until onCreate has built it.
    if (drawer != null)
      drawer.getDrawerLayout().setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  /** The drawer's icon on the first page, the back arrow on the others. */
  public void onPageFinished(boolean firstPage) {
    // The drawer icon and the up arrow are toggled together, so exactly one of them shows.
    drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(firstPage);
    getSupportActionBar().setDisplayHomeAsUpEnabled(!firstPage);
  }

  public void showGooglePlayDialog() {
    new AlertDialog.Builder(this)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_ok, (dialog, which) -> {
              // The flag is saved as soon as the user agrees, whether or not a store page opens.
              App.prefs().edit().putBoolean("IsPlayVisited", true).apply();
              try {
                // Tries the store app's market: URI first and falls back to the web page when no
                // activity handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
              } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
              }
            })
            .setNegativeButton(R.string.rate_later, null)
            .show();
  }

  private void showSecuritySettings(boolean firstTime) {
    // Any change of security type closes the overlay.
    securitySettings = new SecuritySettingsView(this).setOnSecurityTypeChangeListener(changed -> closeOverlay());
    securitySettings.showFirstTimeWarn(firstTime);
    showOverlay(securitySettings);
  }

  private void showOverlay(View view) {
    // Only one overlay view shows at a time; a new one replaces the old.
    overlay.removeAllViews();
    overlay.addView(view);
    drawer.closeDrawer();
  }

  private void closeOverlay() {
    // Clearing securitySettings stops later back presses from being routed to the closed view.
    securitySettings = null;
    overlay.removeAllViews();
  }

  @Override
  public void onBackPressed() {
    // Back is handled in this order: security settings, any other overlay, an open drawer, WebView
    // history, and finally the activity.
    WebView wv = fragmentView.getWebView();
    if (securitySettings != null) {
      // onBack returns true when the security view handled Back itself; false closes the overlay.
      if (!securitySettings.onBack()) closeOverlay();
    } else if (overlay.getChildCount() > 0) {
      closeOverlay();
    } else if (drawer.isDrawerOpen()) {
      drawer.closeDrawer();
    } else if (!mFirstPageLoaded && wv != null && wv.canGoBack()) {
      wv.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The lock screen view is told about every resume.
    secureView.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result that GooglePay handles goes no further.
    if (GooglePay.checkPaymentIntent(requestCode, resultCode, data, fragmentView)) return;
    // leaving the sign-in with no account leaves the app
    if (ProfilesList.get().isEmpty()) finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Compares with this first, so a newer instance that already replaced INST keeps it.
    if (INST == this) INST = null;
    if (LoginActivity.mainActivity == this) LoginActivity.mainActivity = null;
  }
}
