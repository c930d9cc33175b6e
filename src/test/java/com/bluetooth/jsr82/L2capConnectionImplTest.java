/*
 * Tests L2capConnectionImpl over a Robolectric RFCOMM socket: sent reads what the connection
 * writes, and peer feeds what it reads. send and receive frame each packet as one length byte
 * followed by the data, and a length byte of 0 stands for 256 bytes. The plain streams bypass that
 * framing.
 */
package com.bluetooth.jsr82;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class L2capConnectionImplTest {

	L2capConnectionImpl connection;
	BluetoothSocket socket;
	InputStream sent;
	OutputStream peer;

	@Before
	public void setUp() throws Exception {
		socket = Host.device("00:11:22:33:44:55", "Phone", 0x20C)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		connection = new L2capConnectionImpl(socket, false);
		sent = shadowOf(socket).getOutputStreamSink();
		peer = shadowOf(socket).getInputStreamFeeder();
	}

	@Test
	public void sendWritesTheLengthByteThenTheData() throws Exception {
		connection.send(new byte[] { 7, 8, 9 });
		byte[] frame = new byte[4];
		assertEquals(4, sent.read(frame));
		assertArrayEquals(new byte[] { 3, 7, 8, 9 }, frame);
		// An empty packet writes nothing. All 257 bytes read next belong to the 300-byte packet,
		// which is cut to 256 data bytes behind a length byte of 0. So frame[256] is big[255], 6,
		// and the last 44 bytes never reach the socket.
		connection.send(new byte[0]);
		byte[] big = new byte[300];
		big[255] = 6;
		connection.send(big);
		frame = new byte[300];
		assertEquals(257, sent.read(frame, 0, 257));
		assertEquals(0, frame[0]);
		assertEquals(6, frame[256]);
		assertEquals(0, sent.available());
	}

	@Test
	public void receiveCopiesWhatFitsAndReturnsItsCount() throws Exception {
		// A 4-byte packet read into a 2-byte buffer returns 2. Bytes 3 and 4 are dropped, since
		// the next receive starts at the following length byte 0 and gets 256 bytes ending in 5.
		peer.write(new byte[] { 4, 1, 2, 3, 4 });
		byte[] buffer = new byte[2];
		assertEquals(2, connection.receive(buffer));
		assertArrayEquals(new byte[] { 1, 2 }, buffer);
		peer.write(0);
		byte[] packet = new byte[256];
		packet[255] = 5;
		peer.write(packet);
		buffer = new byte[300];
		assertEquals(256, connection.receive(buffer));
		assertEquals(5, buffer[255]);
		// After the peer closes, receive throws IOException rather than returning a count.
		peer.close();
		assertThrows(IOException.class, () -> connection.receive(new byte[4]));
	}

	@Test
	public void closeClosesTheSocket() throws Exception {
		connection.close();
		// A closed BluetoothSocket refuses connect, which is how the test sees that close reached
		// the socket.
		assertThrows(IOException.class, socket::connect);
	}

	@Test
	public void streamsAndMtus() throws Exception {
		// The same DataOutputStream comes back each time, and closing openOutputStream does not
		// stop later writes. writeShort(258) sends 1 and 2, and write(3) sends 3, straight to the
		// socket with no length byte; the input streams likewise read the raw bytes 1, 2, 3.
		assertSame(connection.openDataOutputStream(), connection.openDataOutputStream());
		connection.openDataOutputStream().writeShort(258);
		connection.openOutputStream().close();
		connection.openOutputStream().write(3);
		peer.write(new byte[] { 1, 2, 3 });
		assertEquals(258, connection.openDataInputStream().readShort());
		assertEquals(3, connection.openInputStream().read());
		assertEquals(1, sent.read());
		assertEquals(2, sent.read());
		assertEquals(3, sent.read());
		assertEquals(L2capConnection.MINIMUM_MTU, connection.getTransmitMTU());
		assertEquals(L2capConnection.MINIMUM_MTU, connection.getReceiveMTU());
		assertTrue(connection.ready());
	}
}
