package my.tenet;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

public final class BaseService$$ExternalSyntheticApiModelOutline0
{

    public static void m()
    {
    }

    public static NotificationChannel m(String s, CharSequence charsequence, int i)
    {
        return new NotificationChannel(s, charsequence, i);
    }

    public static void m$1()
    {
    }

    public static ComponentName m(App app, Intent intent)
    {
        return app.startForegroundService(intent);
    }

    public static ShortcutInfo.Builder m(Context context, String s)
    {
        return new ShortcutInfo.Builder(context, s);
    }

}
