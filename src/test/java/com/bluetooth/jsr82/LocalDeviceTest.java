/*
 * Tests LocalDevice against the shadowed adapter in LocalDevice.LocalAdapter.adapter, after
 * Host.start has handed over the Activity. Requests that need the user, discoverability and
 * switching the radio on, run through Host.answer, which supplies the result code the library
 * receives.
 */
package com.bluetooth.jsr82;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class LocalDeviceTest {

	LocalDevice local;
	ShadowBluetoothAdapter radio;

	@Before
	public void setUp() {
		Host.start();
		local = LocalDevice.getLocalDevice();
		radio = shadowOf(LocalDevice.LocalAdapter.adapter);
	}

	@Test
	public void addressNamePowerAndProperties() {
		radio.setAddress("00:11:22:33:44:55");
		LocalDevice.LocalAdapter.adapter.setName("Adapter");
		assertEquals("00:11:22:33:44:55", local.getBluetoothAddress());
		assertEquals("Adapter", local.getFriendlyName());
		// A non-empty pp on the host's device plugin overrides the adapter's name; it is reset to
		// "" so the adapter name shows again afterwards.
		MIDPDevice device = (MIDPDevice) org.meteoroid.core.c.np;
		device.pp = "Host";
		assertEquals("Host", local.getFriendlyName());
		device.pp = "";
		assertTrue(LocalDevice.isPowerOn());
		assertEquals("7", LocalDevice.getProperty("bluetooth.connected.devices.max"));
		// bluetooth.api.version answers an empty string rather than null.
		assertEquals("", LocalDevice.getProperty("bluetooth.api.version"));
	}

	@Test
	public void setDiscoverableTakesTheUsersAnswer() throws Exception {
		radio.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
		// With the radio not discoverable, setDiscoverable asks the user: 180 gives true and
		// RESULT_CANCELED gives false. Once the radio is already discoverable it answers true at
		// once, with no request to answer.
		assertTrue(Host.answer(() -> local.setDiscoverable(DiscoveryAgent.GIAC), 180));
		assertFalse(Host.answer(() -> local.setDiscoverable(DiscoveryAgent.GIAC), Activity.RESULT_CANCELED));
		radio.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		assertTrue(local.setDiscoverable(DiscoveryAgent.GIAC));
	}

	@Test
	public void getDiscoveryAgentTakesTheEnableAnswer() throws Exception {
		radio.setEnabled(false);
		assertSame(DiscoveryAgent.instance, Host.answer(local::getDiscoveryAgent, Activity.RESULT_OK));
		// A refused enable request ends getDiscoveryAgent with a NullPointerException, which
		// reaches the test wrapped by Host.answer's FutureTask.
		ExecutionException denied = assertThrows(ExecutionException.class,
				() -> Host.answer(local::getDiscoveryAgent, Activity.RESULT_CANCELED));
		assertTrue(denied.getCause() instanceof NullPointerException);
		radio.setEnabled(true);
		assertSame(DiscoveryAgent.instance, local.getDiscoveryAgent());
	}

	@Test
	public void getAndUpdateRecord() {
		// The object is discarded, yet getRecord(null) then carries this UUID as its url, so the
		// test relies on what the ServiceConstants constructor records.
		new ServiceConstants("0000110a-0000-1000-8000-00805f9b34fb");
		ServiceRecordImpl record = (ServiceRecordImpl) local.getRecord(null);
		assertEquals("0000110a-0000-1000-8000-00805f9b34fb", record.url);
		// getRecord keeps returning the same record until updateRecord replaces it.
		assertSame(record, local.getRecord(null));
		ServiceRecordImpl update = new ServiceRecordImpl("btspp://localhost:1");
		local.updateRecord(update);
		assertSame(update, local.getRecord(null));
	}
}
