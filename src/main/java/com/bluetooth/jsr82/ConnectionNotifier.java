package com.bluetooth.jsr82;

import com.midp.api.io.ConnectionNotifierBase;

/**
 * Server side: acceptAndOpen hands back an L2capConnection for one incoming client.
 */
public interface ConnectionNotifier extends ConnectionNotifierBase {
	 L2capConnection acceptAndOpen();
}
