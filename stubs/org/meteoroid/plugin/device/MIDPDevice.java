// Stand-in for org.meteoroid.plugin.device.MIDPDevice of the Android J2ME host (not served
// anywhere): pp is the device name the host's settings give, "" when they give none.
package org.meteoroid.plugin.device;

public class MIDPDevice {

    public String pp = "";
}
