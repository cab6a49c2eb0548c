/*
 * Fetches each profile's account info over HTTPS, parses it as LSInfo JSON, and caches the balance
 * by email in lsSaldo. Widget runs also push the value into WidgetList and update widget progress.
 * updateWidgets() cancels any running widget run and starts a new one, while loadEmptySaldos()
 * starts a run without widget updates for profiles that have no cached balance. When a run ends,
 * AlarmJobs is told whether it succeeded, and listenersSaldo runs only on normal completion.
 */
package my.tenet.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import my.tenet.AlarmJobs;
import my.tenet.App;
import my.tenet.MyWidgetProvider;
import my.tenet.ProfileDrawerItemHash;
import my.tenet.R;
import my.tenet.TLSSocketFactory;
import my.tenet.model.LSInfo;
import my.tenet.model.WidgetList;
import my.tenet.profiles.ProfilesList;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.NetUtils;

public class UpdateWidgetSaldoTask extends AsyncTask<Void, String, Boolean>
{
	/**
	 * Tracks only runs started by updateWidgets(). Runs from loadEmptySaldos() are never stored
	 * here or cancelled.
	 */
	private static UpdateWidgetSaldoTask mUpdateWidgetSaldoTask;

	/**
	 * Written from background threads and read from the UI thread, hence the synchronized wrapper.
	 */
	public static Map<String, String> lsSaldo = Collections.synchronizedMap(new HashMap<>());
	public static Listeners.Runners listenersSaldo  = new Listeners.Runners();

	private boolean forWidget = true;

	/**
	 * The cancelled run's onCancelled reports failure to AlarmJobs, but it leaves this field alone
	 * because the field already points at the new run.
	 */
	public static void updateWidgets()
	{
		if (mUpdateWidgetSaldoTask != null)
		{
			mUpdateWidgetSaldoTask.cancel(true);
		}
		mUpdateWidgetSaldoTask = new UpdateWidgetSaldoTask();
		mUpdateWidgetSaldoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns false when there are no profiles or every profile already has a cached balance, so
	 * the caller can tell that nothing was started.
	 */
	public static boolean loadEmptySaldos()
	{
		List<IProfile> list = new ArrayList<>();
		for (IProfile p : ProfilesList.get())
		{
			if (getSaldo(p.getEmail().toString()).isEmpty())
			{
				list.add(p);
			}
		}
		if (list.isEmpty()) return false;
		UpdateWidgetSaldoTask t = new UpdateWidgetSaldoTask();
		t.profiles = list;
		t.forWidget = false;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return true;
	}

	/**
	 * Defaults to a copy of the profile list: the list itself changes on the UI thread (an account
	 * added or logged out) while doInBackground() walks it.
	 */
	List<IProfile> profiles = new ArrayList<>(ProfilesList.get());

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
		String ls = values[0];
		if (forWidget)
		{
			WidgetList.get().setProgressVisible(ls, false);
			MyWidgetProvider.refreshWidgetsByLs(ls);
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Runs started by loadEmptySaldos() show no progress on widgets, as they clear none.
		if (!forWidget) return;
		WidgetList.get().setProgressVisible(null, true);
		MyWidgetProvider.refreshAllWidgets();
	}

	@Override
	protected Boolean doInBackground(Void... args)
	{
		boolean rc = true;
		for (IProfile p : profiles)
		{
			String email = p.getEmail().getText().toString();
			boolean ok = updateLsSaldo(email, forWidget);
			if (!ok) rc = false;
			MyLog.log("Update widget for " + email + ": " + ok);
			WidgetList.get().setProgressVisible(email, false);
			publishProgress(email);
		}
		return rc;
	}

	private static boolean updateLsSaldo(String email, boolean forWidget)
	{
		ProfileDrawerItemHash profile = (ProfileDrawerItemHash) ProfilesList.get().getProfileByEmail(email);
		if (profile == null) return false;
		String hash = profile.getHash().getText().toString();
		String urlStr = App.get().getString(R.string.url_ls_info);
		// [HASH] in the url_ls_info template is replaced with the account hash.
		urlStr = urlStr.replace("[HASH]", hash);
		// the account hash is not written to the log
		MyLog.log(" location progress url: getSaldoURL: " + App.get().getString(R.string.url_ls_info));

		try
		{
			System.out.println("mGetSaldoTask doInBackground: ");
			URL url = new URL(urlStr);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(new TLSSocketFactory());

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-length", "0");
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);


			// getResponseCode() opens the connection itself, so no separate connect() call is
			// needed.
			int responseCode = conn.getResponseCode();
			MyLog.log(" location progress url: responseCode: " + responseCode);

			// Only a 200 response is parsed. Any other code, an exception or a parse failure falls
			// through to the error path below.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = conn.getInputStream();
				String content = NetUtils.convertStreamToString(inputStream);
				Gson gson = new Gson();
				LSInfo info = gson.fromJson(content, LSInfo.class);
				if (forWidget)
				{
					WidgetList.get().setWidgetSaldo(email, info.getSaldo());
				}
				// Cached for both run kinds, which is what getSaldo() and loadEmptySaldos() read.
				lsSaldo.put(email, info.getSaldo());
				return true;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (forWidget)
			WidgetList.get().setWidgetError(email);
		return false;
	}

	public static String getSaldo(String ls)
	{
		String s = lsSaldo.get(ls);
		return s == null ? "" : s;
	}


	@Override
	protected void onPostExecute(Boolean success)
	{
		AlarmJobs.Factory.get().onWidgetsUpdate(success);
		if (mUpdateWidgetSaldoTask == this) mUpdateWidgetSaldoTask = null;
		listenersSaldo.notifyRun();
	}

	@Override
	protected void onCancelled()
	{
		AlarmJobs.Factory.get().onWidgetsUpdate(false);
		if (mUpdateWidgetSaldoTask == this) mUpdateWidgetSaldoTask = null;
	}
}
