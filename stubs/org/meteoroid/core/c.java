// Stand-in for org.meteoroid.core.c of the Android J2ME host (not served anywhere): np is the
// device plugin the host runs the MIDlet on.
package org.meteoroid.core;

import org.meteoroid.plugin.device.MIDPDevice;

public class c {

    public static Object np = new MIDPDevice();
}
