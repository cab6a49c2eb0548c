/*
 * Sets up the whole app when the process starts and then serves as a static access point through
 * get(). onCreate prepares, in this order, logging, preferences, profiles, Firebase, locale,
 * connectivity, the notification channel, widgets, the FCM token and the alarm jobs. The jobs
 * start last because the widget job they run at once reads ConnManager. The class also applies the
 * user's stored language, both in attachBaseContext and through setLocale. makeUrl fills a URL
 * template from the current profile.
 */
package my.tenet;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import my.tenet.activity.MainActivity;
import my.tenet.model.WidgetList;
import my.tenet.profiles.AppProfilesCallback;
import my.tenet.profiles.ProfilesList;

import tenet.lib.base.MyLog;
import tenet.lib.base.TenetApp;
import tenet.lib.base.utils.TimeUtils;

public class App extends TenetApp {
    SharedPreferences mPrefs;

    public static final String PAY_APP_TYPE = "0";
    /**
     * Substituted for [APP_NUM] in makeUrl.
     */
    public static String APP_NUM = "2635";

    private static String
            LANG_RU = "RU",
            LANG_UK = "UK"
            ;


    public static final String APP_PREFERENCES = "mytenetsettings";


    @Override
    public void onCreate() {
        super.onCreate();

        MyLog.set("MyTenet", isDebug());

        // Needed by prefs(), which getCurLocale below and WidgetList.init rely on.
        mPrefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);

        ProfilesList.init();

        // A Firebase init failure is only printed, and startup goes on.
        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With restart false, this only applies the language: nothing is saved and MainActivity is
        // not refreshed.
        setLocale(getCurLocale(), false);

        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        ConnManager.init(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        MyFirebaseMessagingService.createNotificationChannel(mNotificationManager);

        // BaseService reuses this builder for startForeground. The channel created just above must
        // exist first.
        mDefaultNotification = new NotificationCompat.Builder(this, MyFirebaseMessagingService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("My tenet test");

        WidgetList.init(mPrefs);

        AppProfilesCallback.init();

        // The token arrives later. Until then, or if the task fails, getAppToken returns "".
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                setAppToken(token);
            }
        });

        AlarmJobs.Factory.init(this);
    }

    @Override
    public Context createConfigurationContext(Configuration configuration) {
        return super.createConfigurationContext(configuration);
    }

    public String getCurLocale() {
        return getCurLocale(prefs());
    }

    public String getCurLocale(SharedPreferences prefs) {
        // With no stored userLang, this falls back to "ru" on a Russian-language device and to
        // "uk" otherwise.
        return prefs.getString("userLang", isRussianLocale() ? "ru" : "uk");
    }

    public static String makeUrl(int base_url) {
        return makeUrl(str(base_url));
    }

    public static boolean isRussianLocale() {
        return "ru".equals(res().getConfiguration().locale.getLanguage());
    }

    /**
     * Replaces each placeholder with its value. For example, "pay?ls=[LS]&lang=[LANG]" for a
     * profile with email "123" on a Russian device becomes "pay?ls=123&lang=RU". It requires a
     * current profile of type ProfileDrawerItemHash.
     */
    public static String makeUrl(String base_url) {
        ProfileDrawerItemHash currentProfile = (ProfileDrawerItemHash) ProfilesList.get().getCurrent();
        String id = currentProfile.getEmail().toString();
        String hash = currentProfile.getHash().toString();

        return
                base_url
                .replace("[APP_NUM]", APP_NUM)
                .replace("[PAY_APP_TYPE]", PAY_APP_TYPE)
                .replace("[LS]", id)
                .replace("[LANG]", isRussianLocale() ? LANG_RU : LANG_UK)
                .replace("[PAY_HASH]", getPaymentHash(id))
                .replace("[HASH]", hash);
    }

    private static final String PAYMENT_HASH_GEN_STRING = "PAYMENT_HASH_SALT_PLACEHOLDER";

    /**
     * The id with a fixed suffix appended, hashed with MD5.
     */
    private static String getPaymentHash(String id) {
        return MD5_Hash(id + PAYMENT_HASH_GEN_STRING);
    }

    private static String MD5_Hash(String s) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(s.getBytes(), 0, s.length());

        // BigInteger drops leading zeros, so the hex string can have fewer than 32 digits.
        return new BigInteger(1, m.digest()).toString(16);
    }


    /**
     * Runs from attachBaseContext before mPrefs is set, so it opens the preferences from the given
     * context. With no stored language, the context comes back unchanged.
     */
    public static Context getLocalizedContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE);
        String lang = prefs.getString("userLang", null);
        if (lang != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            // apply the locale chosen by the user
            config.setLocale(Locale.forLanguageTag(lang));
            context = context.createConfigurationContext(config);
        }

        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        base = getLocalizedContext(base);
        super.attachBaseContext(base);
    }

    /**
     * Maps "ua" to "uk". It then sets the JVM default locale and the TimeUtils locale, and updates
     * the resources of the given context in place.
     */
    public static void setContextLocale(Context context, String lang) {
        if ("ua".equals(lang))
            lang = "uk";
        Locale locale = Locale.forLanguageTag(lang);
        Locale.setDefault(locale);
        TimeUtils.setLocale(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // apply the locale chosen by the user
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Restart true saves the choice under userLang and refreshes MainActivity. False only applies
     * it.
     */
    public void setLocale(String lang, boolean restart) {
        if ("ua".equals(lang))
            lang = "uk";
        if (restart) {
            prefs().edit().putString("userLang", lang).apply();
        }

        setContextLocale(this, lang);

        // refresh main items
        if (restart)
            MainActivity.refresh();
    }

    public static App get() {return  (App) getApp();}

    public static SharedPreferences prefs() { return get().mPrefs; }

    public static AppWidgetManager getWidgetManager() {
        return AppWidgetManager.getInstance(INST);
    }

    public static void updateWidget(int widgetId, RemoteViews remoteViews) {
        getWidgetManager().updateAppWidget(widgetId, remoteViews);
    }

    NotificationManager mNotificationManager;
    public static NotificationManager getNotificationManager() {
        return get().mNotificationManager;
    }

    NotificationCompat.Builder mDefaultNotification;
    public static final NotificationCompat.Builder getDefaultNotification() {
        return get().mDefaultNotification;
    }

    /**
     * Empty until the FCM token callback succeeds.
     */
    private String mToken = "";
    public void setAppToken(String token) {
        mToken = token;
    }

    public String getSendGpsLS() {
        // read when a point is sent, so accounts signed in since the start are included
        return ProfilesList.get().getAllEmails(",");
    }
    public String getAppToken() {
        return mToken;
    }

    public Drawable getDrawableById(int id) {
        return getDrawable(id);
    }
}
