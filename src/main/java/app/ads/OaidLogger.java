/*
 * Debug logger under the OAID tag that writes only while the static debug flag is true, printing
 * null messages as <null>.
 */
package app.ads;

import android.util.Log;

public abstract class OaidLogger {
    public static boolean debug;

    public static void log(Object msg) {
        if (debug) {
            Log.d("OAID", (msg != null ? msg : "<null>").toString());
        }
    }
}
