package com.bluetooth.jsr82;

import static org.junit.Assert.assertEquals;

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
		assertEquals(0x200, deviceClass(0x5A020C).getMajorDeviceClass());
	}

	@Test
	public void minorDeviceClassOfPhonesLaptopsAndOthers() {
		assertEquals(4, deviceClass(0x204).getMinorDeviceClass());
		assertEquals(4, deviceClass(0x20C).getMinorDeviceClass());
		assertEquals(12, deviceClass(0x10C).getMinorDeviceClass());
		assertEquals(4, deviceClass(0x404).getMinorDeviceClass());
	}
}
