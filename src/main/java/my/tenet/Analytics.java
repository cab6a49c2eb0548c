/*
 * Logs a Firebase Analytics event with optional string parameters and mirrors it to the app log.
 */
package my.tenet;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import tenet.lib.base.MyLog;

public class Analytics {

    public static void sendEvent(String event, String... params) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(App.get());

        StringBuilder sb = new StringBuilder();

        Bundle bundle = null;

        if (params != null) {

            bundle = new Bundle();

            // Params are read as key/value pairs. For example, ("screen","main","user","x") gives
            // a bundle with screen=main and user=x and logs "screen=main; user=x; ". With null
            // params the event carries no bundle.
            for( int i = 0; i < params.length; i += 2) {
                sb.append(params[i]);
                sb.append('=');
                sb.append(params[i + 1]);
                sb.append("; ");
                bundle.putString(params[i], params[i + 1]);
            }

        }
        firebaseAnalytics.logEvent(event, bundle);

        MyLog.log("Analytics event: " + event + "  " + sb.toString());

    }
}
