/*
 * Keeps token registrations in step with the signed-in profiles and runs token and alarm-job work
 * through a Handler. init() must run after ProfilesList.init(), because the constructor subscribes
 * to the add and remove listeners of the list that ProfilesList.get() returns.
 * updateProfilesToken() and startAlarmJobs() need init() to have run first, since mHandler is null
 * until then. The handler is created without a Looper argument, so its messages run on the thread
 * that called init().
 */
package my.tenet.profiles;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import my.tenet.AlarmJobs;
import my.tenet.App;
import my.tenet.MyWidgetProvider;
import my.tenet.tasks.RegisterTokenTask;
import my.tenet.tasks.UnregisterTokenTask;

public class AppProfilesCallback
{
	/**
	 * Set only by init(). Until then, the static senders throw NullPointerException.
	 */
	private static ProfileHandler mHandler;
	private static AppProfilesCallback APP_PROFILES_CALLBACK;

	private static final int ACTION_UPDATE_TOKEN = 1;
	private static final int ACTION_START_ALARM_JOBS = 2;

	private AppProfilesCallback(ProfilesList profiles)
	{
		// Registering with this instance as the tag ties both callbacks to the single callback
		// object that init() creates.
		profiles.listenersAdd.registerTag(this, this::onProfileAdded);
		profiles.listenersRemove.registerTag(this, this::onProfileRemoved);
	}

	/**
	 * Refreshes the widgets, then sends an unregister request on the shared thread pool for this
	 * email and the stored app token.
	 */
	public void onProfileRemoved(IProfile profile)
	{
		MyWidgetProvider.updateWidgets();
		String email = profile.getEmail().getText().toString();
		new UnregisterTokenTask(email, App.get().getAppToken()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Mirrors onProfileRemoved: refreshes the widgets, then registers the stored app token for the
	 * new profile's email.
	 */
	public void onProfileAdded(IProfile profile)
	{
		MyWidgetProvider.updateWidgets();

		String email = profile.getEmail().getText().toString();
		new RegisterTokenTask(email, App.get().getAppToken()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * The token is stored before the message is posted, because the handler reads it back from App
	 * when the message runs rather than carrying it in the message.
	 */
	public static void updateProfilesToken(String token)
	{
		App.get().setAppToken(token);
		mHandler.sendEmptyMessage(ACTION_UPDATE_TOKEN);
	}

	public static void startAlarmJobs()
	{
		mHandler.sendEmptyMessage(ACTION_START_ALARM_JOBS);
	}

	public static void init()
	{
		mHandler = new ProfileHandler();
		ProfilesList profiles = ProfilesList.get();
		APP_PROFILES_CALLBACK = new AppProfilesCallback(profiles);
	}

	private static class ProfileHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
				// Starts one register task per profile, all with the same stored token. With no
				// profiles, nothing is sent.
				case ACTION_UPDATE_TOKEN:
					String token = App.get().getAppToken();
					for (IProfile profile : ProfilesList.get())
					{
						String email = profile.getEmail().getText().toString();
						new RegisterTokenTask(email, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					break;
				case ACTION_START_ALARM_JOBS:
					AlarmJobs.Factory.init(App.get());
					break;
			}
		}
	}
}
