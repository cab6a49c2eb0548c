/*
 * Receives Firebase push messages and turns them into system notifications for accounts the app
 * knows. onMessageReceived reads the ls, notif and stat_id data keys and passes each ls to
 * showNotificationByLs. That drops accounts absent from ProfilesList and calls sendNotification,
 * which parses the notif JSON, builds the tap and button intents for MainActivity, and posts on
 * the channel made by createNotificationChannel. New tokens go to AppProfilesCallback. The static
 * notificationManager is shared by these paths and fetched again before each post.
 */
package my.tenet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import my.tenet.activity.MainActivity;
import my.tenet.model.ButtonNotif;
import my.tenet.model.Notif;
import my.tenet.profiles.AppProfilesCallback;
import my.tenet.profiles.ProfilesList;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "my.tenet.MyFireMsgServ";

    private static String CHANNEL_ONE_NAME = "Channel MyTeNet";
    private static String CHANNEL_ONE_DESCRIPTION = "Channel MyTeNet Description";

    /**
     * The same id is used to create the channel and to post to it. Changing the id makes
     * createNotificationChannel build a new channel, since the lookup finds none.
     */
    public static String CHANNEL_ID = "my.tenet.channel";
    /**
     * Fallback notification id, used when ls is not a decimal integer.
     */
    public static final int NOTIFICATION_ID = 1;

    public static NotificationManager notificationManager;

    // Request codes for the PendingIntents, counted up from the start time.
    private static int requestCode = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled; a message with only a notification part does nothing
        // here.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            //in ls may be : "123" or a list array: "["123", "456"]"
            String ls = data.get("ls");
            String statId = data.get("stat_id");

            if (TextUtils.isEmpty(ls)) return;

            String notif = data.get("notif");
            // A leading "[" selects the array form. For example, ["123","456"] posts one
            // notification for each account, and each account is checked on its own.
            if (ls.charAt(0) == '[') {
                try {
                    JSONArray jsonArray = new JSONArray(ls);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        showNotificationByLs(jsonArray.getString(i), notif, statId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showNotificationByLs(ls, notif, statId);
            }
        }
    }

    void showNotificationByLs(String ls, String notif, String statId) {
        if (TextUtils.isEmpty(ls)) return;
        // Pushes for accounts not in the profile list are dropped without notice.
        if (null == ProfilesList.get().getProfileByEmail(ls)) {
             return;
        }

        sendNotification(App.get(), ls, notif, statId);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is handed to the profiles through AppProfilesCallback after the base
        // handling.
        AppProfilesCallback.updateProfilesToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Message data payload: onCreate()");

        // The manager is cached once in the static field, although onCreate runs for every service
        // instance.
        if (MyFirebaseMessagingService.notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        createNotificationChannel(notificationManager);
    }

    public static void createNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // Returning early when the channel already exists lets this run on every service start
            // without side effects.
            if (notificationChannel != null) return;

            NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(CHANNEL_ONE_DESCRIPTION);
            Objects.requireNonNull(notificationManager).createNotificationChannel(androidChannel);
        }
    }

    public static void sendNotification(Context context, String ls, String notifJsonString, String statId) {
        Gson gson = new Gson();
        Notif notif;

        try {
            // Gson returns null for a null notif string, which the null check below catches.
            // Malformed JSON ends here after logging.
            notif = gson.fromJson(notifJsonString, Notif.class);
        } catch(Exception e) {
            Log.d(TAG, "ERROR: " + e.getMessage());
            e.printStackTrace();
            return;
        } 
        if (notif==null) return;

        Intent mainIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in its task before that
        // activity receives this intent.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The main tap intent gets LS, statId and startUrl only when each value is non-empty.
        if (!TextUtils.isEmpty(ls)) {
            mainIntent.putExtra("LS", ls);
            System.out.println("1 putExtra: "+ls);
        }
        if (!TextUtils.isEmpty(statId)) mainIntent.putExtra("statId", statId);
        if (!TextUtils.isEmpty(notif.url)) mainIntent.putExtra("startUrl", notif.url);

        // A request code of its own gives each notification and button its own PendingIntent (their
        // intents differ only in extras, so an equal code would cancel the earlier one).
        // broadcastFlag adds FLAG_IMMUTABLE.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, requestCode++, mainIntent,  MyWidgetProvider.broadcastFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        Resources res = context.getResources();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_24)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.push_48))
                .setContentTitle(notif.getTitle())
                .setContentText(notif.getText())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notif.getBigtext()))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(mainPendingIntent);

        ArrayList<Intent> intentArray =  new ArrayList<>();
        ArrayList<PendingIntent> pendingIntentArray =  new ArrayList<>();

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LS", ls);

        if (notif.getButtons()!=null ) {
            for (int i = 0; i < notif.getButtons().size(); i++) {
                // A "pay" button marks the intent with ACTION=PUSH_PAY and copies a "sum" ext
                // param into SUM. When several maps hold "sum", the last one wins.
                if (notif.getButtons().get(i).getCommand().equals("pay")){
                    intent.putExtra("ACTION", "PUSH_PAY");
                    System.out.println("putExtra: ACTION:PUSH_PAY");
                    System.out.println("putExtra.size: " + notif.getButtons().get(i).getExtParams().size());
                    for (int j = 0; j < notif.getButtons().get(i).getExtParams().size(); j++) {
                        HashMap<String, String> param = notif.getButtons().get(i).getExtParams().get(j);
                        if (param.containsKey("sum")) {
                            System.out.println("putExtra getExtParams.value: " + param.get("sum"));
                            intent.putExtra("SUM", param.get("sum"));
                        }
                    }
                } else if (notif.getButtons().get(i).getCommand().equals("something")) {
                    intent.putExtra("ACTION", "something");
                }

                if (!TextUtils.isEmpty(statId)) intent.putExtra("statId", statId);
                intentArray.add(intent);
                // Each button takes the next request code, so its PendingIntent stays apart from
                // the main one and from the other buttons.
                pendingIntentArray.add(PendingIntent.getActivity(context, requestCode++, intentArray.get(i), MyWidgetProvider.broadcastFlag(PendingIntent.FLAG_CANCEL_CURRENT)));
                notificationBuilder.addAction(R.mipmap.push_pay, notif.getButtons().get(i).getLabel(), pendingIntentArray.get(i));
            }
        }
        // The manager is fetched again here because this static method can run without onCreate
        // having set the field.
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        int notificationId = NOTIFICATION_ID;

        // Using ls as the id gives one notification slot per account. A second push for ls "123"
        // replaces the first, while "abc" falls back to 1 and shares that slot with other
        // non-numeric values.
        try {
            notificationId = Integer.valueOf(ls);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
