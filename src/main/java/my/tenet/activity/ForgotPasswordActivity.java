/*
 * Shows the password-recovery web page in a WebView with JavaScript and mixed content allowed.
 * Each navigation is first passed to FragmentView.checkUrlForExternalBrowser; when that returns
 * true the WebView does not load the URL itself. loadUrl shows a progress bar that is hidden when
 * a page finishes. The WebView's resume, pause and destroy calls follow the activity lifecycle.
 */
package my.tenet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import my.tenet.App;
import my.tenet.R;
import my.tenet.fragment.FragmentView;

public class ForgotPasswordActivity extends BaseActivity {
  private WebView mWebView;
  private ProgressBar mProgress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);

    mWebView = findViewById(R.id.webView);
    mProgress = findViewById(R.id.progressBar);

    WebSettings webSettings = mWebView.getSettings();
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    webSettings.setJavaScriptEnabled(true);
    // Both shouldOverrideUrlLoading overloads are overridden because older platform versions call
    // the String form and newer ones call the WebResourceRequest form. Both route through the same
    // external-browser check.
    mWebView.setWebViewClient(
            new WebViewClient() {
              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (FragmentView.checkUrlForExternalBrowser(view.getContext(), url)) return true;
                return super.shouldOverrideUrlLoading(view, url);
              }

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (FragmentView.checkUrlForExternalBrowser(ForgotPasswordActivity.this, request.getUrl().toString()))
                  return true;
                return super.shouldOverrideUrlLoading(view, request);
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // INVISIBLE hides the bar but keeps its layout space. It is hidden after every
                // finished page, including pages reached by following links.
                mProgress.setVisibility(View.INVISIBLE);
              }
              @Override
              public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
              }
            });
    loadUrl(App.str(R.string.url_forgot_password));
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // This override replaces BaseActivity's and attaches newBase unchanged, so this screen skips
    // App.getLocalizedContext.
    super.attachBaseContext(newBase);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mWebView.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mWebView.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The WebView is destroyed after super.onDestroy() and is not used again.
    mWebView.destroy();
  }

  private void loadUrl(String url) {
    mProgress.setVisibility(View.VISIBLE);
    mWebView.loadUrl(url);
  }

  /**
   * Plain start with no request code, so no result comes back to the caller.
   */
  public static void start(Context context) {
    context.startActivity(new Intent(context, ForgotPasswordActivity.class));
  }
}
