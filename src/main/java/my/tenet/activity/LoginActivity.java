/*
 * Login screen. It checks that the login and password are non-empty, then runs UserLoginTask off
 * the main thread to call the auth URL over HTTPS and parse the XML reply. A successful reply
 * builds a ProfileDrawerItemHash, sets RESULT_OK with the account's LS, and passes the profile
 * either to the MainActivity stored by runForProfile or to MainActivity.storeLogin. Failures are
 * mapped through AuthErr to a message in the error text view. mAuthTask blocks a second attempt
 * while one is running, and mDestroyed keeps onPostExecute away from views after the activity is
 * gone.
 */
package my.tenet.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import my.tenet.ConnManager;
import my.tenet.DesktopShortcuts;
import my.tenet.GpsPointsSender;
import my.tenet.ProfileDrawerItemHash;
import my.tenet.R;
import my.tenet.TLSSocketFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tenet.lib.base.utils.NetUtils;

/**
 * A login screen that offers login via login/password.
 */
public class LoginActivity extends BaseActivity {

  // UI references.
  private AutoCompleteTextView mLoginView;
  private EditText mPasswordView;
  private View mProgressView;
  private View mLoginFormView;
  private TextView mErrorText;

  /**
   * Set only by runForProfile and not cleared here, so it remains set for any later launch of this
   * screen in the same process.
   */
  static MainActivity mainActivity;
  private TextInputLayout mPasswInputLayout;
  /**
   * Static, and written by doInBackground on any HTTP 200 reply before the auth result is checked.
   * setLoginResult reads it.
   */
  public static String login = "";

  /**
   * NO_ADMIN means auth_type was "2", ERROR means auth_result was not "OK", and NET_ERROR covers a
   * non-200 reply or any exception during the request or parsing.
   */
  enum AuthErr {
    OK, NO_ADMIN, ERROR, NET_ERROR;
    public boolean isOk() {
      return this == OK;
    }
  }

  // Keep track of the login task so it is not started twice.
  private UserLoginTask mAuthTask = null;
  /**
   * Set in onDestroy so that a task finishing later does not update views or finish an activity
   * that is already gone.
   */
  private boolean mDestroyed = false;

  /**
   * Prefills the login field with the profile's email and starts this screen for a result with
   * request code 0.
   */
  public static void runForProfile(MainActivity parent, IProfile profile) {
    mainActivity = parent;
    Intent intent = new Intent(parent, LoginActivity.class)
            .putExtra("LS", profile.getEmail().toString());
    parent.startActivityForResult(intent, 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DesktopShortcuts.createShortcuts();
    
    // Set up the login form.
    setContentView(R.layout.activity_login);
    mLoginView = findViewById(R.id.login);
    mPasswInputLayout = findViewById(R.id.passwordInputLayout);
    mErrorText = findViewById(R.id.mErrorText);

    mPasswordView = findViewById(R.id.password);
    mPasswordView.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {}

              @Override
              public void afterTextChanged(Editable editable) {
                // Any edit to the password clears every error mark and hides the error text.
                setError(null, null);
              }
            });
    mPasswordView.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Attempts login when the action id equals R.id.login or IME_NULL, which is what
                // an Enter key without an IME action gives.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                  attemptLogin();
                  return true;
                }
                return false;
              }
            });
    // prefill the login passed by the caller
    String loginFromDrawer = getIntent().getStringExtra("LS");
    // With a prefilled login, focus moves straight to the password field.
    if (!TextUtils.isEmpty(loginFromDrawer)) {
      mLoginView.setText(loginFromDrawer);
      mPasswordView.requestFocusFromTouch();
    }

    Button signInButton = findViewById(R.id.email_sign_in_button);
    signInButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                attemptLogin();
              }
            });
    mLoginFormView = findViewById(R.id.login_form);
    mProgressView = findViewById(R.id.login_progress);

    findViewById(R.id.forgot_password).setOnClickListener(view -> ForgotPasswordActivity.start(LoginActivity.this));
    setError(null, null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDestroyed = true;
  }

  /**
   * Shows the error on the TextInputLayout two parents above the EditText, since the field sits
   * inside an intermediate container. Returns false when the view is null or that grandparent is
   * not a TextInputLayout.
   */
  private boolean setLayoutError(@Nullable EditText view, @Nullable CharSequence error) {
    if(view == null) return false;
    View parent  = (View) view.getParent();
    if(parent != null && parent.getParent() instanceof TextInputLayout) {
      ((TextInputLayout)parent.getParent()).setError(error);
      return true;
    };
    return false;
  }

  /**
   * Mark error in view or show error text if view is null
   * @param message
   * @param view if null show error text
   */
  private void setError(@Nullable CharSequence message, @Nullable EditText view) {
    // Both field marks are cleared and the text hidden first, so each call replaces the previous
    // error. A null or empty message therefore only clears.
    setLayoutError(mLoginView, null);
    setLayoutError(mPasswordView, null);
    boolean empty = TextUtils.isEmpty(message);
    mErrorText.setVisibility(View.GONE);
    if(empty) return;
    if(view == null) {
      mErrorText.setText(message);
      mErrorText.setVisibility(View.VISIBLE);
      return;
    }
    setLayoutError(view, message);
    view.requestFocus();
  }

  /**
   * Not called in this file. It chooses the result from MainActivity.mLS: if empty,
   * RESULT_CANCELED with mDrawer "back"; otherwise RESULT_OK with mDrawer "ok" and the static
   * login as LS.
   */
  public static void setLoginResult(Activity parent) {
    Intent intent = new Intent();
    if (MainActivity.mLS.isEmpty()){
      intent.putExtra("mDrawer", "back");
      parent.setResult(RESULT_CANCELED, intent);
      System.out.println("!!!onBackPressed: RESULT_CANCELED");
    } else {
      intent.putExtra("mDrawer", "ok");
      intent.putExtra("LS", login);
      parent.setResult(RESULT_OK, intent);
      System.out.println("!!!onBackPressed: RESULT_OK");
    }
  }

  @Override
  public void onBackPressed() {
    System.out.println("!!!onBackPressed: MainActivity.mLS:" + MainActivity.mLS);
    // Back always cancels, whatever mLS holds.
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Attempts to sign in with the account specified by the login form. If fields are missing,
   * the errors are presented and no actual login attempt is made.
   */
  private void attemptLogin() {
    // Taps are ignored while a task runs. mAuthTask is reset only in onPostExecute (when the
    // activity is alive) or in onCancelled.
    if (mAuthTask != null) {
      return;
    }

    // Reset errors.
    setError(null, null);

    // Store values at the time of the login attempt.
    String login = mLoginView.getText().toString();
    String password = mPasswordView.getText().toString();

    String err;
    // The login field is checked first, so when both fields are empty only the login field gets
    // marked.
    if (TextUtils.isEmpty(login)) {
      err = getString(R.string.error_field_required);
      setError(err, mLoginView);
    } else if (TextUtils.isEmpty(password)) {
      err = getString(R.string.error_field_required);
      setError(err, mPasswordView);
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user login attempt.
      showProgress(true);
      mAuthTask = new UserLoginTask(login, password);
      mAuthTask.execute((Void) null);
    }
  }

  /**
   * Shows the progress UI and hides the login form.
   */
  private void showProgress(final boolean show) {
    // Each view's visibility is set immediately and again when its fade ends, so the final state
    // holds even if the animation is interrupted.
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
              }
            });

    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
              }
            });
  }

  public class UserLoginTask extends AsyncTask<Void, Void, AuthErr> {

    private final String mLogin;
    private final String mPassword;
    ProfileDrawerItemHash mProfile;

    UserLoginTask(String _login, String password) {
      mLogin = _login;
      mPassword = password;
    }

    @Override
    protected AuthErr doInBackground(Void... params) {
      // The [LOGIN] and [PASSWORD] placeholders in url_auth are replaced with the
      // NetUtils.enc-encoded values, and the request is sent as a GET.
      String url = getResources().getString(R.string.url_auth)
              .replace("[LOGIN]", NetUtils.enc(mLogin))
              .replace("[PASSWORD]", NetUtils.enc(mPassword));

      try {
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
        urlConnection.setSSLSocketFactory(new TLSSocketFactory());
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Content-length", "0");
        urlConnection.setUseCaches(false);
        urlConnection.setAllowUserInteraction(false);
        // 10-second connect and read limits. A timeout throws an IOException, which ends in
        // NET_ERROR.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.connect();
        // Any status other than 200 skips parsing and falls through to NET_ERROR.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          LoginActivity.login = mLogin;
          Document doc = parseXML(urlConnection.getInputStream());
          NodeList descNodes = doc.getElementsByTagName("auth_result");
          NodeList descNodesHash = doc.getElementsByTagName("auth_hash");
          NodeList descNodesUserName = doc.getElementsByTagName("person");
          NodeList descNodesAuthType = doc.getElementsByTagName("auth_type");
          NodeList descNodesLs = doc.getElementsByTagName("ls");
          // If the reply has no auth_result element, item(0) is null and the resulting
          // NullPointerException is caught below, giving NET_ERROR. The same applies to the
          // auth_hash, person and ls elements read on success.
          System.out.println("1request progress descNodes.item(0).getTextContent(): "+descNodes.item(0).getTextContent());
          if (descNodes.item(0).getTextContent().equals("OK")) {
            // auth_type is optional: only an exact text of "2" rejects the login as NO_ADMIN, and
            // a missing or other value proceeds.
            if (descNodesAuthType.getLength() > 0 && "2".equals(descNodesAuthType.item(0).getTextContent())) {
              return AuthErr.NO_ADMIN;
            }
            String hash = descNodesHash.item(0).getTextContent();
            mProfile = new ProfileDrawerItemHash()
                    .withName(descNodesUserName.item(0).getTextContent())
                    .withEmail(descNodesLs.item(0).getTextContent())
                    .withHash(hash);
            return AuthErr.OK;
          }
          return AuthErr.ERROR;
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return AuthErr.NET_ERROR;
    }

    @Override
    protected void onPostExecute(final AuthErr result) {
      // After destruction it returns early without touching views or resetting mAuthTask.
      if(mDestroyed) return;
      mAuthTask = null;
      showProgress(false);
      if (result.isOk()) {
          System.out.println("!!!onBackPressed: RESULT_OK MyTenetService.lastIP :" + GpsPointsSender.lastIP);
          GpsPointsSender.lastIP="0.0.0.0";
          Intent intent = new Intent();
          intent.putExtra("mDrawer", "ok");
          // the account's LS (the callers bind widgets to it), which need not be the login typed
          intent.putExtra("LS", mProfile.getEmail().toString());
          setResult(RESULT_OK, intent);
          System.out.println("!!!onBackPressed: RESULT_OK MyTenetService.lastIP :" + GpsPointsSender.lastIP);
          // If the screen was opened through runForProfile, the profile goes to that MainActivity
          // instance. Otherwise it is stored through the static MainActivity.storeLogin.
          if (mainActivity != null) {
            mainActivity.newLogin(mProfile);
          } else {
            MainActivity.storeLogin(mProfile);
          }
          finish();
        return;
      }

      int errorMsgId;
      // NET_ERROR is split by ConnManager connectivity: when connected it shows the loading error,
      // otherwise the no-internet message. ERROR maps to the incorrect-password message.
      if(result == AuthErr.NO_ADMIN) errorMsgId =  R.string.error_no_admin_login;
      else if(result == AuthErr.NET_ERROR)
        errorMsgId = ConnManager.get().isConnected() ? R.string.error_loading : R.string.err_no_internet;
      else errorMsgId = R.string.error_incorrect_password;
      // A null view sends the message to the general error text rather than a field mark. Focus
      // then returns to the password field.
      setError(getString(errorMsgId), null);
      mPasswordView.requestFocus();
    }

    /**
     * Resets the same state as onPostExecute so that a new attempt can start.
     */
    @Override
    protected void onCancelled() {
      mAuthTask = null;
      showProgress(false);
    }
  }

  /**
   * Uses a default DocumentBuilderFactory. Any parse failure propagates to doInBackground's catch
   * and becomes NET_ERROR.
   */
  public static Document parseXML(InputStream stream)
          throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
  }
}
