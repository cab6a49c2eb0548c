/*
 * In the background, fills the [LS] and [TOKEN] placeholders of a URL string resource with
 * URL-encoded values and sends one request over HttpURLConnection's default GET. The result is
 * true only for HTTP 200. An empty token, any other status or any exception gives false, and
 * exceptions are logged. The package-private constructor lets UnregisterTokenTask send the same
 * request to another URL resource.
 */
package my.tenet.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import my.tenet.App;
import my.tenet.R;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;

/**
 * Tells the backend that this push token serves the account (LS).
 */
public class RegisterTokenTask extends AsyncTask<Void, Void, Boolean>
{
	private final int mUrlRes;
	private final String mLs;
	private final String mToken;

	public RegisterTokenTask(String ls, String token)
	{
		this(R.string.url_register_token, ls, token);
	}

	RegisterTokenTask(int urlRes, String ls, String token)
	{
		mUrlRes = urlRes;
		mLs = ls;
		mToken = token;
	}

	@Override
	protected Boolean doInBackground(Void... args)
	{
		// Without a token there is nothing to tell the backend.
		if (TextUtils.isEmpty(mToken)) return false;
		// Values are encoded before substitution; for example, an LS of "100 200" becomes
		// "100+200".
		String url = App.get().getString(mUrlRes)
				.replace("[LS]", NetUtils.enc(mLs))
				.replace("[TOKEN]", NetUtils.enc(mToken));
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Each phase gives up after 10 seconds and ends up in the catch.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// getResponseCode sends the request and reads the status line; the body is never read.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Throwable e)
		{
			MyLog.err(e);
		}
		return false;
	}
}
