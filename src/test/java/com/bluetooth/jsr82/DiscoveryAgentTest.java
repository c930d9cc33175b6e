/*
 * Drives DiscoveryAgent under Robolectric with the test class itself as the DiscoveryListener.
 * Every callback argument is appended to heard in arrival order, so one list comparison checks
 * both the events and their order. setUp calls Host.start before LocalDevice so the library finds
 * the host Activity. It then switches the shadow radio on so getDiscoveryAgent needs no user
 * answer. Inquiry events come from Host.broadcast, which runs the receivers before it returns;
 * service searches are awaited through the searched latch.
 */
package com.bluetooth.jsr82;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAgentTest implements DiscoveryListener {

	DiscoveryAgent agent;
	List<Object> heard = new ArrayList<Object>();
	/**
	 * Counted down once, by serviceSearchCompleted; tests await it with a timeout, so a search may
	 * complete off the calling thread.
	 */
	CountDownLatch searched = new CountDownLatch(1);

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// Stores the Android device wrapped by RemoteDevice, so assertions compare against the
		// very BluetoothDevice objects the test created.
		heard.add(btDevice.device);
	}

	public void inquiryCompleted(int discType) {
		// discType is boxed into heard; the tests expect 0 after a finished inquiry and 5 after
		// stopInquiry.
		heard.add(discType);
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// For one search, heard ends up as [transID, record array, respCode], which the search
		// tests read by index.
		heard.add(transID);
		heard.add(servRecord);
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		heard.add(respCode);
		searched.countDown();
	}

	@Before
	public void setUp() {
		Host.start();
		LocalDevice local = LocalDevice.getLocalDevice();
		// Enabled here so getDiscoveryAgent returns at once instead of starting an enable request
		// that only Host.answer could settle.
		shadowOf(LocalDevice.LocalAdapter.adapter).setEnabled(true);
		agent = local.getDiscoveryAgent();
	}

	@Test
	public void inquiryReportsFoundDevicesAndItsEnd() {
		BluetoothDevice phone = Host.device("00:00:00:00:00:01", "Phone", 0x20C);
		BluetoothDevice laptop = Host.device("00:00:00:00:00:02", "Laptop", 0x10C);
		assertTrue(agent.startInquiry(DiscoveryAgent.GIAC, this));
		Host.broadcast(BluetoothDevice.ACTION_FOUND, phone);
		Host.broadcast(BluetoothDevice.ACTION_FOUND, laptop);
		Host.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		// The trailing 0 is inquiryCompleted's discType, sent when ACTION_DISCOVERY_FINISHED
		// arrives after the two ACTION_FOUND broadcasts.
		assertEquals(Arrays.asList(phone, laptop, 0), heard);
		// Both devices reached deviceDiscovered, yet only the phone is kept in foundDevices; the
		// two differ only in address, name and class.
		assertTrue(agent.foundDevices.contains(phone));
		assertFalse(agent.foundDevices.contains(laptop));
	}

	@Test
	public void stopAndCancelEndTheInquiry() {
		agent.startInquiry(DiscoveryAgent.GIAC, this);
		// stopInquiry reports inquiryCompleted with 5 before it returns, with no broadcast needed.
		assertTrue(agent.stopInquiry(this));
		assertEquals(Arrays.asList(5), heard);
		agent.startInquiry(DiscoveryAgent.GIAC, this);
		assertTrue(agent.cancelDiscovery(DiscoveryAgent.GIAC));
		// cancelDiscovery must also stop the Android adapter's own discovery, not just the agent's
		// state.
		assertFalse(LocalDevice.LocalAdapter.adapter.isDiscovering());
	}

	@Test
	public void retrieveDevicesGivesTheBondedDevices() {
		BluetoothDevice phone = Host.device("00:00:00:00:00:03", "Bonded", 0x20C);
		// The bonded set is given to the default adapter's shadow; retrieveDevices(PREKNOWN) must
		// wrap these same objects, as assertSame checks.
		shadowOf(BluetoothAdapter.getDefaultAdapter())
				.setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(phone)));
		RemoteDevice[] devices = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
		assertEquals(1, devices.length);
		assertSame(phone, devices[0].device);
	}

	@Test
	public void searchServicesReportsTheRecordAndCompletion() throws Exception {
		BluetoothDevice phone = Host.device("00:00:00:00:00:04", "Server", 0x20C);
		ServiceConstants[] uuids = { new ServiceConstants("0000110a-0000-1000-8000-00805f9b34fb") };
		// No attribute list is passed; the returned id must equal the transID later delivered to
		// servicesDiscovered.
		int id = agent.searchServices(null, uuids, new RemoteDevice(phone), this);
		assertTrue(searched.await(10, TimeUnit.SECONDS));
		assertEquals(id, heard.get(0));
		ServiceRecordImpl record = ((ServiceRecordImpl[]) heard.get(1))[0];
		assertSame(phone, record.device);
		// The record's url holds the searched UUID string, and respCode 1 is what ends this
		// search.
		assertEquals("0000110a-0000-1000-8000-00805f9b34fb", record.url);
		assertEquals(1, heard.get(2));
	}

	@Test
	public void searchesAtOnceAnswerEachCallerItsOwnDevice() throws Exception {
		BluetoothDevice first = Host.device("00:00:00:00:00:05", "First", 0x20C);
		BluetoothDevice second = Host.device("00:00:00:00:00:06", "Second", 0x20C);
		ServiceConstants[] uuids = { new ServiceConstants("0000110a-0000-1000-8000-00805f9b34fb") };
		final CountDownLatch secondAsked = new CountDownLatch(1);
		// A second instance of the test class acts as an independent listener with its own heard
		// list and searched latch.
		DiscoveryAgentTest firstCaller = new DiscoveryAgentTest() {
			public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
				try {
					secondAsked.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				super.servicesDiscovered(transID, servRecord);
			}
		};
		int firstId = agent.searchServices(null, uuids, new RemoteDevice(first), firstCaller);
		int secondId = agent.searchServices(null, uuids, new RemoteDevice(second), this);
		secondAsked.countDown();
		assertTrue(firstCaller.searched.await(10, TimeUnit.SECONDS));
		assertTrue(searched.await(10, TimeUnit.SECONDS));
		assertEquals(firstId, firstCaller.heard.get(0));
		assertSame(first, ((ServiceRecordImpl[]) firstCaller.heard.get(1))[0].device);
		assertEquals(secondId, heard.get(0));
		assertSame(second, ((ServiceRecordImpl[]) heard.get(1))[0].device);
	}
}
