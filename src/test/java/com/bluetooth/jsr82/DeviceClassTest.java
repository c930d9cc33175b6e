/*
 * Checks that DeviceClass, built from an Android BluetoothClass made by Host.bluetoothClass,
 * answers the major and minor class numbers a J2ME caller reads.
 */
package com.bluetooth.jsr82;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceClassTest {

	static DeviceClass deviceClass(int bluetoothClass) {
		return new DeviceClass(Host.bluetoothClass(bluetoothClass));
	}

	@Test
	public void majorDeviceClassIsTheAdapters() {
		// The expected value is 0x5A020C & 0x1F00 = 0x200, Android's Major.PHONE, so every bit
		// outside that major mask must be dropped from the result.
		assertEquals(BluetoothClass.Device.Major.PHONE, deviceClass(0x5A020C).getMajorDeviceClass());
	}

	@Test
	public void minorDeviceClassOfPhonesLaptopsAndOthers() {
		// Each expectation fixes what DeviceClass returns for one Android device-class constant;
		// the cellular and smartphone constants must give the same 4.
		assertEquals(4, deviceClass(BluetoothClass.Device.PHONE_CELLULAR).getMinorDeviceClass());
		assertEquals(4, deviceClass(BluetoothClass.Device.PHONE_SMART).getMinorDeviceClass());
		assertEquals(12, deviceClass(BluetoothClass.Device.COMPUTER_LAPTOP).getMinorDeviceClass());
		assertEquals(4, deviceClass(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET).getMinorDeviceClass());
	}
}
