package tenet.lib.base.utils;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    private static Locale sLocale = Locale.getDefault();

    /** The locale chosen in the app, for dates shown to the user. */
    public static void setLocale(Locale locale) {
        sLocale = locale;
    }

    /** The same wall-clock time as GMT: the local zone's offset is taken off. */
    public static Date convertToGmt(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }
}
