/*
 * Each constructor call replaces the shared static uuid. A string not in UUID form makes
 * UUID.fromString throw and leaves the old value in place.
 */
package com.bluetooth.jsr82;

import java.util.UUID;

/**
 * A service UUID. The one last made is the one service searches and the local record use.
 */
public class ServiceConstants {

	static UUID uuid;

	public ServiceConstants(String uuid) {
		ServiceConstants.uuid = UUID.fromString(uuid);
	}
}
