// Stand-in for org.meteoroid.core.h of the Android J2ME host (not served anywhere): its message
// registry. Listeners register with a(listener); the host hands each activity result to them as
// message 0xbb08 with obj Object[]{int[]{requestCode, resultCode}}.
package org.meteoroid.core;

import android.os.Message;

import java.util.Hashtable;
import java.util.Vector;

public class h {

    public interface a {
        boolean a(Message msg);
    }

    static final Vector<a> listeners = new Vector<a>();

    static final Hashtable<Integer, String> messageNames = new Hashtable<Integer, String>();

    public static void a(a listener) {
        listeners.add(listener);
    }

    /** Names message what, for the host's log. */
    public static void j(int what, String name) {
        messageNames.put(what, name);
    }

    /** The host's Activity.onActivityResult: hands the result to the listeners in order until one
     * handles it. */
    public static boolean onActivityResult(int requestCode, int resultCode) {
        Message msg = Message.obtain();
        msg.what = 0xbb08;
        msg.obj = new Object[] { new int[] { requestCode, resultCode } };
        for (a listener : listeners.toArray(new a[0])) {
            if (listener.a(msg)) {
                return true;
            }
        }
        return false;
    }
}
