/*
 * Forwards warnings and errors to Android's Log under the caller's own tag.
 */
package aidc.uhf.pda.args_comm.pub_utils;

import android.util.Log;

public class LogSdk {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
