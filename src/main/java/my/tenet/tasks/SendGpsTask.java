/*
 * Sends a batch of GPS points to the server as a GET request, with the app token and the point
 * list substituted into a URL template. doSend() is static and package-visible, so it can also be
 * used without a task instance. When the task finishes or is cancelled, it clears
 * GpsPointsSender.mSendGpsTask, which lets the sender tell that no send is running.
 */
package my.tenet.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import my.tenet.App;
import my.tenet.GpsPointsSender;
import my.tenet.R;

public class SendGpsTask extends AsyncTask<Void, Void, Boolean>
{
	private final String mList;

	/**
	 * The URL is the main URL plus the url_send_gps template, with [TOKEN] and [PARAMS] replaced.
	 * The list is inserted as given. It makes up to nine attempts (i runs from 1 to 9) and returns
	 * true on the first 200 response. Any exception ends the attempts and returns false.
	 */
	static boolean doSend(String list)
	{
		String url = GpsPointsSender.getUrlMain()+ App.get().getString(R.string.url_send_gps);
		url = url.replace("[TOKEN]", App.get().getAppToken());
		url = url.replace("[PARAMS]", list);
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-length", "0");
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			// Each connect and each read gives up after 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			for (int i = 1; i < 10; i++)
			{
				conn.connect();
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code == HttpURLConnection.HTTP_OK)
				{
					Log.d("SendGps", "success");
					return true;
				}
			}
			Log.d("SendGps", "not sended");
		} catch (Throwable e)
		{
			e.printStackTrace();
			Log.d("SendGps", "error:" + e.toString());
		}
		return false;
	}

	public SendGpsTask(String list, int killInstanceTimer)
	{
		mList = list;
	}

	@Override
	protected Boolean doInBackground(Void... args)
	{
		return doSend(mList);
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		GpsPointsSender.mSendGpsTask = null;

	}

	@Override
	protected void onCancelled()
	{
		GpsPointsSender.mSendGpsTask = null;
	}
}
