/*
 * Shows an account's balance on a home-screen widget and routes taps on it. setRemoteViews fills
 * one widget from a WidgetItem and the matching profile, and wires the open, pay, refresh and
 * opacity-settings taps as broadcasts back to this provider. onReceive then starts MainActivity or
 * OpacityConfigActivity. Refresh goes through the standard update broadcast to onUpdate, which
 * hands the work to UpdateWidgetSaldoTask. A single opacity value in the app preferences sets
 * every widget's background.
 */
package my.tenet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import my.tenet.activity.MainActivity;
import my.tenet.activity.OpacityConfigActivity;
import my.tenet.model.WidgetItem;
import my.tenet.model.WidgetList;
import my.tenet.profiles.ProfilesList;
import my.tenet.tasks.UpdateWidgetSaldoTask;

public class MyWidgetProvider extends AppWidgetProvider {
    private static final String LOG_TAG = "MyWidgetProvider";

    public static final String ACTION_RUN_MAIN = "my.tenet.run_main";
    public static final String ACTION_RUN_OPACITY_CONFIG = "my.tenet.run_opacity_cfg";
    private static final String APP_WIDGET_OPACITY = "widget_opacity";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // super.onReceive dispatches the standard widget broadcasts, such as update and deleted,
        // to the callbacks below. The custom actions are handled after it.
        super.onReceive(context, intent);

        if (ACTION_RUN_MAIN.equals(action)) {
            runMainActivity(intent);
        } else if (ACTION_RUN_OPACITY_CONFIG.equals(action)) {
            runOpacityConfigActivity();
        }
    }

    private void runOpacityConfigActivity() {
        Intent intent = new Intent(App.get(), OpacityConfigActivity.class);
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK also
        // discards whatever that task held.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        App.get().startActivity(intent);
    }

    private void runMainActivity(Intent intent) {
        // These extras come from getLsIntent. The pay flag chooses the payment entry of
        // MainActivity for that ls.
        boolean isOnPay = intent.getBooleanExtra("PUSH_PAY", false);
        String ls = intent.getStringExtra("LS");

        Intent mainActivityIntent = isOnPay?
                MainActivity.getIntentForLSPayment(ls):
                MainActivity.getIntentForLS(ls);

        App.get().startActivity(mainActivityIntent);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(LOG_TAG, "onEnabled");
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled context:" + context.getApplicationContext());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.w(LOG_TAG, "onUpdate method called-->" + Arrays.toString(appWidgetIds));
        // The ids passed in are not used here; the whole update is handed to
        // UpdateWidgetSaldoTask.
        updateWidgets();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
        for(int widgetId: appWidgetIds) {
            // Removing the stored items keeps refreshAllWidgets and refreshWidgetsByLs from
            // redrawing deleted widgets.
            WidgetList.get().removeWidgetById(widgetId);
        }
    }

    public static void updateWidgets() {
        UpdateWidgetSaldoTask.updateWidgets();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled ");
    }

    private static PendingIntent getRefreshIntent() {
        Intent intent = new Intent(App.get(), MyWidgetProvider.class);
        // A refresh tap sends the system update action with all current widget ids, and
        // super.onReceive routes it to onUpdate. Request code 1 with FLAG_UPDATE_CURRENT keeps a
        // single such PendingIntent, whose id list is replaced on each call.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        ComponentName componentName = new ComponentName(App.get(), MyWidgetProvider.class);
        int[] appWidgetIds = App.getWidgetManager().getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        return PendingIntent.getBroadcast(App.get(), 1, intent, broadcastFlag());
    }

    public static int broadcastFlag() {
        return broadcastFlag(PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static int broadcastFlag(int flag) {
      // Android 12 and later require every PendingIntent to state its mutability, so every flag
      // set in this class passes through here.
      return flag|PendingIntent.FLAG_IMMUTABLE;
    }

    private static PendingIntent getLsIntent(String ls, int widgetId, boolean isOnPay) {
        Intent intent = new Intent(App.get(), MyWidgetProvider.class)
            .setAction(ACTION_RUN_MAIN)
            .putExtra("PUSH_PAY", isOnPay)
            .putExtra("LS", ls);

        // Separates the pay and open intents of all widgets, e.g. widget 7 gives 15 for pay and 14
        // for open. The opacity intent uses a different action, so its code can repeat these.
        int reqCode = widgetId*2+(isOnPay?1:0);

        return PendingIntent.getBroadcast(App.get(), reqCode, intent, broadcastFlag());
    }

    private static int getWidgetBgColor() {
        int opacity = MyWidgetProvider.getWidgetOpacity();
        // The stored value acts as a transparency percent. A value of 30 gives alpha 0.7, which is
        // 178 of 255; 0 gives a fully opaque background and 100 a fully clear one.
        opacity = 100 - opacity;
        float alpha = opacity==0?0f:(opacity*1.0f/100);
        int alphaColor = (int)(alpha*255);

        int bgColor = App.get().getResources().getColor(R.color.TenetBlue);

        return Color.argb(alphaColor, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
    }

    public static void setRemoteViews(RemoteViews remoteViews, WidgetItem item) {
        if (item==null) return;

        // Profiles are cast to ProfileDrawerItemHash to read the hash. A profile counts as
        // authorized only when its hash text is non-empty.
        ProfileDrawerItemHash profile = (ProfileDrawerItemHash)ProfilesList.get().getProfileByEmail(item.getLs());
        boolean isAuthorized = profile!=null && !TextUtils.isEmpty(profile.getHash().getText());

        String saldo = item.getSaldo();
        // The balance text turns to the warning color when the trimmed balance starts with "-" or
        // the account is not authorized.
        boolean isWarningSaldo = !TextUtils.isEmpty(saldo) && saldo.trim().startsWith("-");
        int textColor = App.get().getResources().getColor(!isAuthorized || isWarningSaldo ? R.color.warning : R.color.white);
        boolean isSuccess = item.isSuccess();
        // Integer.decode also accepts "0x" hex and leading-zero octal forms. A non-numeric id
        // throws out of this method.
        int widgetId = Integer.decode(item.getId());
        String lsNum = App.str(R.string.ls)+": "+item.getLs();

        remoteViews.setTextColor(R.id.saldo, textColor);
        remoteViews.setTextViewText(R.id.LS, lsNum);

        PendingIntent intent  = getLsIntent(item.getLs(), widgetId, false);

        remoteViews.setOnClickPendingIntent(R.id.opacity_config, getOpacityCfgPending(widgetId));
        remoteViews.setOnClickPendingIntent(R.id.layoutWidget, intent);
        remoteViews.setOnClickPendingIntent(R.id.layRefresh, getRefreshIntent());

        // The progress spinner and the refresh button never show together, and both are hidden
        // without authorization.
        boolean showProgressRefresh = isAuthorized && item.isProgressVisible();
        boolean showRefreshBtn = isAuthorized && !showProgressRefresh;

        remoteViews.setViewVisibility(R.id.progressRefresh, showProgressRefresh?View.VISIBLE:View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.layRefresh, showRefreshBtn?View.VISIBLE:View.INVISIBLE);

        remoteViews.setInt(R.id.layoutWidget, "setBackgroundColor", MyWidgetProvider.getWidgetBgColor());

        // Only authorized widgets show the balance, error icon, pay button and last-update time;
        // the others show the not-authorized text.
        if (isAuthorized) {
            intent = getLsIntent(item.getLs(), widgetId, true);

            remoteViews.setViewVisibility(R.id.iconError, isSuccess?View.GONE:View.VISIBLE);
            remoteViews.setTextViewText(R.id.saldo, item.getSaldo() + " грн");
            remoteViews.setViewVisibility(R.id.onPay, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.onPay, intent);

            int colorResId = !isSuccess ? R.color.warning : R.color.white;
            int lastUpdColor = App.get().getResources().getColor(colorResId);

            // item.getDate() is read as epoch milliseconds and formatted as hour and minute in the
            // device locale.
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(item.getDate()));

            remoteViews.setTextColor(R.id.lastUpdate, lastUpdColor);
            remoteViews.setTextViewText(R.id.lastUpdate, time);
        } else {
            remoteViews.setTextViewText(R.id.saldo, App.str(R.string.widget_not_authorized));
            remoteViews.setViewVisibility(R.id.onPay, View.GONE);
            remoteViews.setViewVisibility(R.id.progressRefresh, View.GONE);
        }

        // The earlier set calls only change the RemoteViews object; this call pushes the result to
        // the widget.
        App.getWidgetManager().updateAppWidget(widgetId, remoteViews);
    }

    public static void setWidgetOpacity(int widgetOpacity) {
        App.prefs().edit().putInt(APP_WIDGET_OPACITY, widgetOpacity).apply();
    }

    public static int getWidgetOpacity() {
        // Defaults to 0, which gives an opaque background.
        return App.prefs().getInt(APP_WIDGET_OPACITY, 0);
    }

    public static void refreshAllWidgets() {
        for(WidgetItem item: WidgetList.get().getList()) {
            setRemoteViews(item.getRemoteViews(), item);
        }
    }

    public static PendingIntent getOpacityCfgPending(int widgetId) {
        Intent opacityCfg = new Intent(App.get(), MyWidgetProvider.class)
                .setAction(ACTION_RUN_OPACITY_CONFIG);
        return PendingIntent.getBroadcast(App.get(), widgetId, opacityCfg, broadcastFlag());
    }

    public static void refreshWidgetsByLs(String ls) {
        for(WidgetItem item: WidgetList.get().getList()) {
            // ls must not be null here. Only widgets that show that account are redrawn.
            if (ls.equals(item.getLs())) {
                setRemoteViews(item.getRemoteViews(), item);
            }
        }
    }

}
