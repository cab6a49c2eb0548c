/*
 * Reports one statistic to a fixed endpoint as a fire-and-forget GET request, with the stat id and
 * action placed into the URL. The response body is only logged, and any error is caught and
 * logged, so callers get no result. The constructor is private, so send() is the only way to start
 * it.
 */
package my.tenet.tasks;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;

public class SendStatTask extends AsyncTask<Void, Void, Void>
{
	private static final String URL_TEMPLATE = "http://push.stats.example/backend/api/stat/update-stat?stat_id=[STAT_ID]&action=[ACTION]";
	private String mStatId;
	private String mAction;

	public static void send(String statId, String action)
	{
		SendStatTask t = new SendStatTask();
		t.mStatId = statId;
		// A null action becomes "", because String.replace throws on a null replacement. A null
		// stat id is only caught later, inside doInBackground.
		t.mAction = action == null ? "" : action;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private SendStatTask()
	{ }

	@Override
	protected Void doInBackground(Void... args)
	{
		try
		{
			// Both values go into the query string unencoded.
			String url = URL_TEMPLATE.replace("[STAT_ID]", mStatId).replace("[ACTION]", mAction);
			URLConnection conn = new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			String s = NetUtils.convertStreamToString(is);
			MyLog.log(s);
		} catch (Throwable e){ MyLog.err(e); }
		return null;
	}
}
