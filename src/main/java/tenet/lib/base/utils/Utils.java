/*
 * Rounds dp times screen density; for example, 10dp at density 1.5 gives 15px.
 */
package tenet.lib.base.utils;

import tenet.lib.base.TenetApp;

public class Utils {
    public static int dpToPx(int dp) {
        return Math.round(dp * TenetApp.res().getDisplayMetrics().density);
    }
}
