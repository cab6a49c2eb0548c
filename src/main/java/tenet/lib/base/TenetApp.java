package tenet.lib.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

/**
 * Base application: keeps the single instance so static helpers can reach resources.
 */
public class TenetApp extends Application {
    public static TenetApp INST;

    public TenetApp() {
        // set at once: receivers may be created before onCreate
        INST = this;
    }

    public static TenetApp getApp() {
        return INST;
    }

    public static boolean isDebug() {
        return (INST.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static Resources res() {
        return INST.getResources();
    }

    public static String str(int id) {
        return res().getString(id);
    }
}
