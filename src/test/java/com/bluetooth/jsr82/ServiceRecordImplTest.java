/*
 * Tests ServiceRecordImpl's connection URL and attributes for records made with and without a
 * remote BluetoothDevice.
 */
package com.bluetooth.jsr82;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRecordImplTest {

	BluetoothDevice phone = Host.device("00:11:22:33:44:55", "Phone", 0x20C);

	@Test
	public void connectionUrlWithAndWithoutDevice() {
		// The server part given to the constructor is not kept: the URL is the scheme, fixed
		// address, channel and parameter text, then MACadd and the device's address only when a
		// device was given.
		assertEquals("btspp://0000000AAAAA:1master=false;encrypt=false;authenticate=falseMACadd00:11:22:33:44:55",
				new ServiceRecordImpl(phone, "btspp://server").getConnectionURL(0, false));
		assertEquals("btl2cap://0000000AAAAA:1master=false;encrypt=false;authenticate=false",
				new ServiceRecordImpl("btl2cap://server").getConnectionURL(0, false));
		// A bare UUID in place of a URL yields the btl2cap scheme.
		assertTrue(new ServiceRecordImpl(phone, "0000110a-0000-1000-8000-00805f9b34fb")
				.getConnectionURL(0, false).startsWith("btl2cap://"));
	}

	@Test
	public void attributesAndHostDevice() {
		ServiceRecordImpl record = new ServiceRecordImpl(phone, "btl2cap://server");
		AttributeValue value = new AttributeValue("Game", null);
		assertTrue(record.setAttributeValue(5, value));
		assertSame(value, record.getAttributeValue(5));
		assertArrayEquals(new int[] { 5 }, record.getAttributeIDs());
		// Attribute 256 answers the host device's name, and 7 answers 32 with the device itself.
		// Neither appears in getAttributeIDs, which listed only the attribute that was set.
		assertEquals("Phone", record.getAttributeValue(256).value);
		assertEquals(32, record.getAttributeValue(7).value);
		assertSame(phone, record.getAttributeValue(7).device);
		assertSame(phone, record.getHostDevice().device);
		// getLocalDevice runs first so LocalAdapter.adapter exists; a localhost record then names
		// the local adapter.
		LocalDevice.getLocalDevice();
		LocalDevice.LocalAdapter.adapter.setName("Adapter");
		assertEquals("Adapter", new ServiceRecordImpl("btspp://localhost:1").getAttributeValue(256).value);
	}
}
