package com.tallevel.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The licence clock. The latest time already trusted (the highest device time seen, or the
 * activation server's last time) is kept in SharedPreferences, so moving the device clock back
 * does not lengthen a licence.
 */
public final class TrustedTime {

    private static final String PREFS = "tallevel-trusted-time";
    private static final String KEY_TRUSTED_AT = "trustedAt";

    /** How far the device clock may differ from server time and still count as accurate. */
    public static final long CLOCK_ACCURACY_TOLERANCE_MS = 15L * 60L * 1000L;
    /**
     * How far the device clock may stand behind the trusted time before it counts as rolled back:
     * no less than the accuracy tolerance, so a clock accepted as accurate is never a rollback.
     */
    public static final long ROLLBACK_TOLERANCE_MS = CLOCK_ACCURACY_TOLERANCE_MS;

    private TrustedTime() {}

    /** Never below the latest time already trusted. A later device time becomes trusted. */
    public static synchronized long now(Context context) {
        long device = System.currentTimeMillis();
        long trusted = trustedAt(context);
        if (device > trusted) {
            prefs(context).edit().putLong(KEY_TRUSTED_AT, device).apply();
            return device;
        }
        return trusted;
    }

    public static boolean isRollbackDetected(Context context) {
        return System.currentTimeMillis() + ROLLBACK_TOLERANCE_MS < trustedAt(context);
    }

    /** The activation server's time becomes the trusted time, lower or higher than before. */
    public static synchronized void recordServerTime(Context context, long serverTimeMillis) {
        if (serverTimeMillis <= 0L) return;
        prefs(context).edit().putLong(KEY_TRUSTED_AT, serverTimeMillis).apply();
    }

    public static boolean isDeviceClockAccurate(long serverTimeMillis) {
        return Math.abs(System.currentTimeMillis() - serverTimeMillis) <= CLOCK_ACCURACY_TOLERANCE_MS;
    }

    /** A short sentence, starting with a blank line, on how far the device clock is off. */
    public static String describeClockDifference(long serverTimeMillis) {
        if (serverTimeMillis <= 0L) return "";
        long diff = System.currentTimeMillis() - serverTimeMillis;
        long minutes = Math.abs(diff) / 60000L;
        String amount = minutes >= 1440L ? (minutes / 1440L) + " day(s)"
                : minutes >= 60L ? (minutes / 60L) + " hour(s) " + (minutes % 60L) + " minute(s)"
                : minutes + " minute(s)";
        return String.format(Locale.US, "\n\nThe device clock is %s %s the server time.", amount, diff > 0 ? "ahead of" : "behind");
    }

    private static long trustedAt(Context context) {
        return prefs(context).getLong(KEY_TRUSTED_AT, 0L);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
