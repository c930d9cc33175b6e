// Stand-in for org.meteoroid.core.l of the Android J2ME host (not served anywhere): it holds the
// host's Activity and a Handler on that Activity's main thread.
package org.meteoroid.core;

import android.app.Activity;
import android.os.Handler;

public class l {

    static Activity activity;

    static Handler handler;

    /** Called by the host once its Activity exists. */
    public static void setActivity(Activity hostActivity) {
        activity = hostActivity;
        handler = new Handler(hostActivity.getMainLooper());
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Handler getHandler() {
        return handler;
    }
}
