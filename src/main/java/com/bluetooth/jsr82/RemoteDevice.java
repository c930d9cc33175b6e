/*
 * Wraps an Android BluetoothDevice in a package-private field that the jsr82 classes read.
 */
package com.bluetooth.jsr82;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by an inquiry, bonded, or hosting a service record. device may be null.
 */
public class RemoteDevice {

	BluetoothDevice device;

	public RemoteDevice(BluetoothDevice device) {
		this.device = device;
	}
}
