/*
 * Hosts the WebView that shows the provider's site inside MainActivity and tracks its loading,
 * errors, redirects and a deferred page jump. Every navigation passes through the WebViewClient.
 * It diverts Google Pay, payment, non-hierarchical and off-host URLs, counts redirects, and when a
 * page finishes it either performs the pending jump through gotoPage or reveals the page and ends
 * the splash. refresh, gotoPage and gotoPayment load through loadWebViewUrl, which resets the
 * redirect counter and, while the fragment is paused, only stores the URL for onResume. Page
 * JavaScript reaches the fragment through MyJavaInterface, whose calls reach the UI thread via
 * mHandler, and connection callbacks retry a load that failed while offline.
 */
package my.tenet.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import my.tenet.Analytics;
import my.tenet.App;
import my.tenet.ConnManager;
import my.tenet.GooglePay;
import my.tenet.ProfileDrawerItemHash;
import my.tenet.R;
import my.tenet.activity.LoginActivity;
import my.tenet.activity.MainActivity;
import my.tenet.profiles.ProfilesList;
import my.tenet.tasks.UpdateWidgetSaldoTask;
import my.tenet.view.ErrorView;
import my.tenet.view.SplashView;

import tenet.lib.base.MyLog;

public class FragmentView extends Fragment implements ConnManager.OnConnectionChanged {
	public static final String ABOUT_BLANK = "about:blank";
	/**
	 * Static, so each onCreateView overwrites them with the latest host, and the WebViewClient
	 * callbacks read the activity from here.
	 */
	public static MainActivity activity;
	public static Context context;
	private ProgressBar progressBar;
	public boolean noRefreshOnResume = false;
	/**
	 * Stays true until a page finishes with no error and no pending jump. While it is true the
	 * WebView stays hidden during loads, and refresh loads curURL instead of reloading.
	 */
	boolean firstLoad = true;
	/**
	 * Page name saved when gotoPage runs before any URL exists. While it is set, onPageStarted
	 * stops pages whose URL lacks "P101_HASH:", and onPageFinished consumes it.
	 */
	private String mGoToPage = null;
	boolean mError = false;
	private ErrorView mErrorView;
	/**
	 * Set when an error arrives while offline. onConnectionChanged then refreshes once and clears
	 * it.
	 */
	boolean mAutoRetryOnConnect = false;
	boolean mPaused = false;
	private SplashView mSplashView;
	private Handler mHandler;
	private WebView wv;
	/**
	 * curURL is the base address that refresh reloads. It starts as url_site_dev and is replaced
	 * by gotoPage and gotoPayment.
	 */
	public static String curHash = "", curURL;
	/**
	 * Sum to type into the P10_PAY_SUM field after the next page that finishes without a deferred
	 * jump.
	 */
	private String mPaySum;
	FrameLayout fl_main;	// layout fragmentview


	/**
	 * The connection callback is removed in onDestroyView, so events only arrive while the view
	 * exists. The host must be a MainActivity, or the cast throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		
		// Add listeners
		ConnManager.get().addCallback(this);
		activity = (MainActivity) getActivity();
		context = getActivity();

		return inflater.inflate(R.layout.fragment_view, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Once this is null, logout and goodDay calls from JavaScript threads do nothing.
		mHandler = null;

		// Remove listeners
		ConnManager.get().removeCallback(this);

		if(wv != null) {
			wv.destroy();
		}
		wv = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created on the main thread, so messages sent from bridge threads are handled on the UI
		// looper. "logout" notifies logout listeners with the current profile's hash, and
		// "goodday" updates the widgets.
		mHandler = new Handler(msg -> {
			if ("logout".equals(msg.obj)) {
				ProfilesList profiles = ProfilesList.get();
				profiles.listenersLogout.notifyChange(((ProfileDrawerItemHash) profiles.getCurrent()).getHash().toString());
			} else if ("goodday".equals(msg.obj)) {
				UpdateWidgetSaldoTask.updateWidgets();
			}
			return true;
		});
		wv = view.findViewById(R.id.wv);
		progressBar = view.findViewById(R.id.progressBar);
		fl_main = view.findViewById(R.id.fl_main);

		mErrorView = view.findViewById(R.id.errorLayout);
		// Starts the error view in its no-error state.
		mErrorView.setError(null);
		mErrorView.getRefreshView().setOnClickListener(v -> refresh());

		WebSettings webSettings =  wv.getSettings();

		// Включаем поддержку JavaScript
		webSettings.setJavaScriptEnabled(true);
		// Добавляем класс для обработки JavaScript в нашем WebView
		wv.addJavascriptInterface(new MyJavaInterface(this), "javaint");
		webSettings.setBuiltInZoomControls(false);

		// With the cache off and history, form data and cache cleared, every load comes from the
		// network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.clearHistory();
		wv.clearFormData();
		wv.clearCache(true);
		webSettings.setAllowFileAccess(true);

		// Добавляем WebViewClient
		createWebViewClient();
		curURL = getResources().getString(R.string.url_site_dev);
		// Устанавливаем ориентацию WebView равную ориентации на которую открыта активити
		// Дальше она будет устанавливаться в ручную
		setOrientation(((Activity)context).getRequestedOrientation());
		// Если в дебаге - включаем обработку в хроме

		if (App.isDebug()) WebView.setWebContentsDebuggingEnabled(true);
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});
	}

	public void setSplashView(SplashView splashView) {
		mSplashView = splashView;
		if(mSplashView != null) {
			mSplashView.startAnim();
		}
	}

	private void showError(CharSequence msg, int iconId) {
		showError(msg, iconId, 0);
	}

	/**
	 * An empty msg clears the error view and leaves the splash and progress bar as they are.
	 * Otherwise both are hidden and error_loading is shown over msg. An iconId of 0 keeps the
	 * current icon, and an actionIconId of 0 selects the refresh icon.
	 */
	private void showError(CharSequence msg, int iconId, int actionIconId) {
		boolean noerror = TextUtils.isEmpty(msg);
		if(!noerror) {
			mSplashView.hide();
			progressBar.setVisibility(View.INVISIBLE);
		}

		String shortMsg = noerror ? null : App.str(R.string.error_loading);
		mErrorView.setError(shortMsg, msg);

		if(iconId != 0)
			mErrorView.setIcon(iconId);
		mErrorView.setActionIcon(actionIconId == 0 ? R.drawable.ic_refresh : actionIconId);
	}

	/* Меняет visibility вебвью */
	private void setWebViewVisibility(int visibility){
		if(wv != null){
			MyLog.log("WebView visibility: "+visibility);
			wv.setVisibility(visibility);
		}
	}

	/* Класс для обработки веб контента */
	private void createWebViewClient(){
		wv.setWebViewClient(new WebViewClient() {
			// When the request overload falls through to super, the framework passes the same URL
			// to the string overload. This equality check keeps that URL from being diverted or
			// counted twice.
			String checkedUrl = "";
			// Counts redirects since the last loadWebViewUrl. Calls 1 to 14 return false; the 15th
			// and every later call trigger tooManyRedirects and return true, which cancels the
			// load.
			boolean checkRedirects() {
				mRedirectsCount++;
				MyLog.log("Redirect: "+mRedirectsCount + " url="+checkedUrl);
				if(mRedirectsCount >= 15) {
					tooManyRedirects();
					return true;
				} else {
					return false;
				}
			}

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
	            if(checkedUrl != null && !checkedUrl.equals(url)) {

					if (checkUrlForExternalBrowser(getActivity(), url)) {
						return true;
					}

					if (checkRedirects()) return true;
				}

                return super.shouldOverrideUrlLoading(webView, url);
            }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Checks run in this order: Google Pay, redirect counting, system viewers for
				// non-hierarchical URIs, payment checks, and the off-host browser check. Anything
				// left loads in the WebView.
				Uri uri = request.getUrl();
				checkedUrl = uri.toString();

				if(GooglePay.checkUrl(activity, checkedUrl))
					return true;
				if(request.isRedirect()) {
					if (checkRedirects()) return true;
				}
				// If no activity can open the URI, startUriView returns false and the checks
				// continue.
				if(!uri.isHierarchical()) { // Start intent that viewing system for URI
					if (startUriView(uri)) {
						return true;
					}
				}

				if(checkPaymentSum(uri)) return true;
				if(checkMakePayment(request.getUrl())) return true;

				if (checkUrlForExternalBrowser(getActivity(), checkedUrl))
					return true;

				return super.shouldOverrideUrlLoading(view, request);
			}

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
            {
                webView.stopLoading();
                mError = true;
				// Computed before processError. An error raised while offline is retried on
				// reconnect and sends no analytics event.
				mAutoRetryOnConnect = !ConnManager.get().isConnected();
				processError(errorCode, description, failingUrl);
				if(!mAutoRetryOnConnect)
					Analytics.sendEvent("HttpError", "error_data", 
						"Code: "+errorCode+"; Description: "+description+"; Url: "+failingUrl);
				MyLog.d("WVLoad", "Errr:" + failingUrl);
			}
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                view.invalidate();
	            // A start on about:blank leaves mError and the error view as they were. Any other
	            // start counts as a fresh load and clears them.
	            if(!ABOUT_BLANK.equals(url)) {
		            showViews(true);
		            mError = false;
		            showError(null, 0);
	            }

				// While a jump is pending, other pages are stopped so the jump in onPageFinished
				// replaces them.
				if(mGoToPage != null && !url.contains("P101_HASH:")) {
					view.stopLoading();
				}

	            MyLog.log("StartPage:" + url);
            }

			// Получаем признак - является ли текущая страница первой
			@Override
			public void onPageFinished(WebView view, String url) {
				MyLog.log("FinishPage:" + url);
				super.onPageFinished(view, url);
				
				// The page counts as the first page when redirects overflowed or its title equals
				// title_firstpage. The activity is told which case applies.
				boolean firstPage = mIsTooManyRedirects || (!TextUtils.isEmpty(wv.getTitle()) &&
					wv.getTitle().equals(getResources().getString(R.string.title_firstpage)));
				
				// Если задана страница, то переходим на нее,
				// иначе, если нет ошибки, показываем WebView
				boolean deferredJump = mGoToPage != null;
				if(deferredJump){
					final String page = mGoToPage;
					mGoToPage = null;
					gotoPage(page, mPaySum, url);
				}
				else if(!mError){
					showViews(false);
					// processAppLoadEvent runs only for a page other than the first page, and
					// never on the initial load. An error on the first load keeps firstLoad true.
					if(!firstPage && !firstLoad)
						processAppLoadEvent();
					firstLoad = false;
				}

				// After a deferred jump the sum waits for the page it was meant for.
				if(!deferredJump)
					checkNeedSetPaySum();

				activity.mFirstPageLoaded = firstPage;
				activity.onPageFinished(firstPage);
				activity.setMenu(false);
			}
		});
	}

	private boolean startUriView(Uri uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getActivity().startActivity(intent);
			return true;
		}
		catch (Throwable e) { MyLog.err(e); }
		return false;
	}
	/**
	 * For example, ".../googlepay?sum=150" returns true, which cancels the navigation. "sum=15.5"
	 * or a missing sum returns false.
	 */
	private boolean checkMakePayment(Uri uri) {
		if(!uri.isHierarchical())
			return false;
		String payDest = uri.getLastPathSegment();
		if("googlepay".equals(payDest)) {
			String sum = uri.getQueryParameter("sum");
			if(!TextUtils.isEmpty(sum) && TextUtils.isDigitsOnly(sum)) {
				return true;
			}
		}

		return false;
	}

	private boolean checkPaymentSum(Uri uri) {
		if(!uri.isHierarchical())
			return false;
		String p = uri.getQueryParameter("p");
		if(!TextUtils.isEmpty(p)) {
			p.startsWith(App.APP_NUM + ":10:");
		}

		return false;
	}

	/**
	 * Runs once per fragment instance. It increments the stored LaunchCount and offers the Play
	 * dialog on every third count while IsPlayVisited is false. For example, a stored 5 becomes 6,
	 * and 6 % 3 == 0 shows the dialog.
	 */
	private void processAppLoadEvent() {
		if(mLoadEventProcessed)
			return;

		int launchCount = App.prefs().getInt("LaunchCount", 0);
		App.prefs().edit().putInt("LaunchCount", ++launchCount).apply();
		MyLog.log("LaunchCount = " + launchCount);
		if(!App.prefs().getBoolean("IsPlayVisited", false) && launchCount > 0 && launchCount%3 == 0) {
			activity.runOnUiThread(() -> activity.showGooglePlayDialog());
		}

		mLoadEventProcessed = true;
	}

	private boolean mIsTooManyRedirects;
	public boolean isError() {
		return mError;
	}
	/**
	 * With a connection, ERROR_CONNECT and ERROR_HOST_LOOKUP show the server-connect message, and
	 * any other code is appended to err_web_code. For example, ERROR_TIMEOUT (-8) gives "... -8".
	 * Without a connection the no-internet message is shown.
	 */
	void processError(int errorCode, String description, String failingUrl) {
		String msg;
		int icon;
		if(ConnManager.get().isConnected()) {
			if(errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
				msg = App.str(R.string.err_server_connect);
				icon = R.drawable.ic_err_no_connect;
			}
			else {
				msg = App.str(R.string.err_web_code)+" "+errorCode;
				icon = R.drawable.ic_error;
			}
		}
		else {
			msg = App.str(R.string.err_no_internet);
			icon = R.drawable.ic_no_inet;
		}
		showError(msg, icon);
	}


	/**
	 * The flag makes onPageFinished treat the current page as the first page. The current profile
	 * must exist, since its email is read here.
	 */
	void tooManyRedirects() {
		mIsTooManyRedirects = true;
		Analytics.sendEvent("HttpError", "error_data", "TOO MANY REDIRECTS, acc = "+
			ProfilesList.get().getCurrent().getEmail().toString());
		Toast.makeText(activity, "Too many redirects", Toast.LENGTH_LONG).show();
		
		LoginActivity.runForProfile(activity, ProfilesList.get().getCurrent());
	}

	private int mRedirectsCount = 0;
	private boolean mLoadEventProcessed = false;

	/**
	 * Backslashes are escaped before quotes so the added backslashes are not doubled; "1'0"
	 * becomes "1\'0". The field is set 500 ms after the page finishes. mPaySum is cleared in every
	 * case, so a sum is used at most once.
	 */
	private void checkNeedSetPaySum() {
		if(!TextUtils.isEmpty(mPaySum)) {
			// Экранируем сумму для вставки в JS-строку
			final String sum = mPaySum.replace("\\", "\\\\").replace("'", "\\'");
			wv.postDelayed(() -> {
				String script = "document.getElementById('P10_PAY_SUM').value = '" + sum + "'";
				wv.evaluateJavascript(script, null);
			}, 500);
		}
		mPaySum = null;
	}

	/**
	 * Does nothing without a current profile. On about:blank it steps back; with an empty URL or
	 * during the first load it loads curURL; otherwise it reloads.
	 */
	public void refresh() {
		if(ProfilesList.get().getCurrent() == null)
			return;
		if(wv != null){
			String curUrl = wv.getUrl();
			if(ABOUT_BLANK.equals(curUrl))
				wv.goBack();
			else if(TextUtils.isEmpty(curUrl) || firstLoad)
				loadWebViewUrl(curURL);
			else
				wv.reload();
		}
	}

	public void gotoPage(String page, String paySum) {
		gotoPage(page, paySum, wv.getUrl());
	}

	// Заменяет в ссылке номер страницы
	public String changePageNumInUrl(String page, String url) {
		if(TextUtils.isEmpty(url)) {
			url = wv.getUrl(); // текущая ссылка
			if(TextUtils.isEmpty(url))
				url = curURL; // из настроек ссылка по умолчанию
		}
		MyLog.log("tmpPref: url " + url);

		String prefix = App.makeUrl(R.string.url_site_dev_pref);
		int from = url.indexOf(prefix);
		if(from < 0)
			return url;

		String head = url.substring(0, from + prefix.length());
		int to = url.indexOf(':', head.length()+1);
		if(to < 0)
			return url;
		
		return head + page + url.substring(to, url.length());
	}

	public void gotoPayment(){
		curURL = App.makeUrl(App.str(R.string.url_payment));
		loadWebViewUrl(curURL);
	}

	/**
	 * With no current URL, the page is saved, curURL loads, and onPageFinished calls back here
	 * with the finished URL. Otherwise curURL is rewritten before loading.
	 */
	private void gotoPage(String pageName, String paySum, String currentUrl) {
		mPaySum = paySum;
		if(TextUtils.isEmpty(currentUrl)) {
			mGoToPage = pageName; // Нужно после загрузки первой страницы переходить
		}
		else {
			curURL = changePageNumInUrl(pageName, currentUrl);
		}
		loadWebViewUrl(curURL);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if(wv != null) {
			wv.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	public boolean isOnline()
	{
		return ConnManager.get().isConnected();
	}

	public void loadWebViewUrl(String url) {
		// While paused only the latest URL is kept, and onResume loads it.
		if(mPaused) {
			mPausedUrl = url;
			return;
		}
		// Формируем адрес.
		String tmpUrl = App.makeUrl(url);

		// Сбрасываем счетчик редиректов на ноль
		mIsTooManyRedirects = false;
		// Resetting here gives each explicit load its own budget of 15 redirects.
		mRedirectsCount = 0;

		showViews(true);

		MyLog.log("Load url: " + tmpUrl);
		wv.loadUrl(tmpUrl);
	}

	private String mPausedUrl;

	@Override
	public void onPause() {
		super.onPause();
		wv.onPause();
		mPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returns early when no pause preceded this call, so the first resume after creation does
		// not refresh.
		if(!mPaused)
			return;

		mPaused = false;
		wv.onResume();

		// Skips one refresh; the flag resets itself.
		if (noRefreshOnResume) {
			noRefreshOnResume = false;
			return;
		}

		if (mPausedUrl != null) {
			loadWebViewUrl(mPausedUrl);
			mPausedUrl = null;
		}
		else {
			String curUrl = getWebView().getUrl();
			// Pages whose "p" parameter starts with one of these prefixes are left as they are on
			// resume. Other pages refresh only when connected.
			if(!TextUtils.isEmpty(curUrl) && !ABOUT_BLANK.equals(curUrl)) {
				Uri curUri = Uri.parse(curUrl);
				String p = curUri.getQueryParameter("p");
				if(p != null) {
					if(p.startsWith(App.APP_NUM+":10") || p.startsWith("1007:1") || p.startsWith(App.APP_NUM+":15")
						|| p.startsWith("1007:5") || p.startsWith("1007:25")) {
						return;
					}
				}
			}
			if (ConnManager.get().isConnected())
				refresh();
		}
	}

	/**
	 * Hosts are compared case-insensitively with url_main's host. URLs with no host, such as
	 * about:blank, stay in the WebView.
	 */
	public static boolean checkUrlForExternalBrowser(Context context, String url) {
		// A page off the provider's host opens in the browser, away from the JavaScript bridge.
		Uri uri = Uri.parse(url);
		if (uri.getHost() == null || uri.getHost().equalsIgnoreCase(Uri.parse(App.str(R.string.url_main)).getHost()))
			return false;
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}

	/**
	 * May be called from any thread. The work is posted to the UI handler.
	 */
	public void logout() {
		if(mHandler == null)
			return;
		Message msg = new Message();
		msg.obj = "logout";
		mHandler.sendMessage(msg);
	}
	public void goodDay() {
		if(mHandler == null)
			return;
		Message msg = new Message();
		msg.obj = "goodday";
		mHandler.sendMessage(msg);
	}

	@Override
	public void onConnectionChanged(boolean isConnected, NetworkInfo ni) {
		// Retries only once per offline error, because the flag is cleared before refresh.
		if(isConnected && mError && mAutoRetryOnConnect) {
			mAutoRetryOnConnect = false;
			refresh();
		}
	}

	/**
	 * Set in onViewCreated from the activity's requested orientation.
	 */
	private static int orientation;

	public WebView getWebView() { return wv; }

	public static int getOrientation() {
		return orientation;
	}

	public static void setOrientation(int orientation) {
		FragmentView.orientation = orientation;
	}



	// Показывает\прячет отвалнывающее WebView
	private void showViews(boolean show) {
		if(show) {
			// Если идет загрузка и сплашскрин не виден, то отображаем прогресс бар
			if(mSplashView.getVisibility() == View.INVISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Иначе скрываем прогресс бар
			progressBar.setVisibility(View.INVISIBLE);
		}

		// Если идет первая загрузка или произошла ошибка,
		// то скрываем WebView
		if((firstLoad && show) || mError){
			setWebViewVisibility(View.INVISIBLE);
		}
		else {
			setWebViewVisibility(View.VISIBLE);
		}
		// Если завершилась загрузка первой страницы и мы не грузимся и не имеем ошибки
		// То скрываем сплашскрин
		if(!show && firstLoad && !mError && mSplashView != null && mSplashView.getVisibility() == View.VISIBLE) {
			mSplashView.endLoad(getWebView());
		}
		fl_main.setBackgroundColor( firstLoad ? Color.TRANSPARENT:Color.WHITE);
	}
}
