/*
 * Pairs one attribute value, either a String or an int boxed to Integer, with the Android
 * BluetoothDevice it came from, in package-private fields.
 */
package com.bluetooth.jsr82;

import android.bluetooth.BluetoothDevice;

/**
 * The value of one service record attribute, and the device it was read from.
 */
public class AttributeValue {

	Object value;
	BluetoothDevice device;

	public AttributeValue(String value, BluetoothDevice device) {
		this.value = value;
		this.device = device;
	}

	public AttributeValue(int value, BluetoothDevice device) {
		this.value = value;
		this.device = device;
	}
}
