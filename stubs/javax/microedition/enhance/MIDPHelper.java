/*
 * Stand-in for the Android J2ME host's resource helper: b(Class, String) opens a resource from
 * the MIDlet's own class path (the loader of String.class sees none of them).
 */
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {

    public static InputStream b(Class<?> owner, String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
