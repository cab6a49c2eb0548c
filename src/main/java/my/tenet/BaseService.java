/*
 * Base for the app's services, which are not bindable because onBind returns null. On API 26 and
 * above, runService uses startForegroundService, and onCreate then calls startForeground with the
 * app's default notification under id 1, as Android requires after that call. Older versions use a
 * plain startService. onCreate finally clears all of the app's notifications.
 */
package my.tenet;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public abstract class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(1, App.getDefaultNotification().build());
        }
        App.getNotificationManager().cancelAll();
    }

    public static <T extends Service> Intent getServiceIntent(Class<T> cls) {
        return new Intent(App.get(), cls);
    }

    public static <T extends BaseService> void runService(Class<T> cls) {
        runService(new Intent(App.get(), cls));
    }

    public static void runService(Intent service) {
        if (Build.VERSION.SDK_INT >= 26) {
            App.get().startForegroundService(service);
        } else {
            App.get().startService(service);
        }
    }

}
