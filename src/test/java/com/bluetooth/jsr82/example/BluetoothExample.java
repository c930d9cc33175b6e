/*
 * Walks through the library in the order a MIDlet uses it: local address and name, the user's
 * discoverability and enable answers, an inquiry that finds one phone, a service search on it,
 * then one framed packet each way. Each step's outcome is printed rather than asserted. The
 * listener fields found, service and searched carry callback results on to the next step.
 */
package com.bluetooth.jsr82.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bluetooth.jsr82.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A J2ME caller of the library on its Android host (Robolectric): the MIDlet's calls below, the
 * host's part (the user's answers, the radio's broadcasts, the smartphone at the other end)
 * marked "host:". Run with: mvn -Dtest=BluetoothExample test
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample implements DiscoveryListener {

	RemoteDevice found;
	ServiceRecord service;
	CountDownLatch searched = new CountDownLatch(1);

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		System.out.println("found a device of major class " + cod.getMajorDeviceClass());
		found = btDevice;
	}

	public void inquiryCompleted(int discType) {
		System.out.println("inquiry completed: " + discType);
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		service = servRecord[0];
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		System.out.println("service search " + transID + " completed: " + respCode);
		searched.countDown();
	}

	@Test
	public void run() throws Exception {
		Host.start();
		LocalDevice local = LocalDevice.getLocalDevice();
		BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
		shadowOf(radio).setAddress("00:1A:7D:DA:71:13");
		radio.setName("Handset");
		// Off, so getDiscoveryAgent below starts an enable request; after answering RESULT_OK the
		// test switches the shadow radio on itself.
		shadowOf(radio).setEnabled(false);
		System.out.println(local.getBluetoothAddress() + " " + local.getFriendlyName());

		// host: the user allows 180 seconds of discoverability, then switching the radio on
		System.out.println("discoverable: "
				+ Host.answer(() -> local.setDiscoverable(DiscoveryAgent.GIAC), 180));
		DiscoveryAgent agent = Host.answer(local::getDiscoveryAgent, Activity.RESULT_OK);
		shadowOf(radio).setEnabled(true);

		agent.startInquiry(DiscoveryAgent.GIAC, this);
		// host: the radio finds a smartphone and ends the inquiry
		BluetoothDevice phone = Host.device("00:1B:44:11:3A:B7", "Smartphone", 0x5A020C);
		Host.broadcast(BluetoothDevice.ACTION_FOUND, phone);
		Host.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);

		ServiceConstants[] uuids = { new ServiceConstants("0000110a-0000-1000-8000-00805f9b34fb") };
		// found was set by deviceDiscovered during the ACTION_FOUND broadcast above, so it holds
		// the phone only if the inquiry reported it.
		agent.searchServices(null, uuids, found, this);
		// serviceSearchCompleted counts this down after servicesDiscovered has stored the first
		// record in service.
		searched.await(10, TimeUnit.SECONDS);
		System.out.println("connect to " + service.getConnectionURL(0, false));

		// host: opens the connection to the smartphone
		BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The connection is built on the socket directly, not from the printed URL.
		L2capConnection connection = new L2capConnectionImpl(socket, false);
		connection.send("ping".getBytes());
		// host: the smartphone reads the frame and answers with one
		DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		// The frame is a length byte then the data: for "ping" the first byte is 4, giving a
		// 5-byte array whose slot 0 stays unused and whose slots 1 to 4 are read in full.
		byte[] frame = new byte[sent.read() + 1];
		sent.readFully(frame, 1, frame.length - 1);
		System.out.println("smartphone got " + new String(frame, 1, frame.length - 1));
		OutputStream reply = shadowOf(socket).getInputStreamFeeder();
		// The reply uses the same framing, length 4 then the four bytes, so receive below returns
		// 4.
		reply.write(4);
		reply.write("pong".getBytes());

		byte[] buffer = new byte[connection.getReceiveMTU()];
		int length = connection.receive(buffer);
		System.out.println("received " + new String(buffer, 0, length));
	}
}
