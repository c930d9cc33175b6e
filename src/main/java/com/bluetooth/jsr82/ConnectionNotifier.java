/*
 * Declares a connection that accepts an incoming link and hands it back as an L2capConnection.
 */
package com.bluetooth.jsr82;

import javax.microedition.io.Connection;

public interface ConnectionNotifier extends Connection {
	 L2capConnection acceptAndOpen();
}
