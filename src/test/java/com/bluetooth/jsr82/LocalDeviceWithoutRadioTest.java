/*
 * Checks that getLocalDevice called from a worker thread, as a MIDlet would, still returns when
 * getDefaultAdapter throws there and gives null on the main thread. In that case
 * LocalAdapter.adapter is left null. The test pumps the main looper itself so that work
 * LocalDevice posts to the host's handler actually runs.
 */
package com.bluetooth.jsr82;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * A phone without Bluetooth whose getDefaultAdapter throws off the main thread, so LocalDevice
 * retries it on the host's handler. Its own class: LocalDevice starts once per class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalDeviceWithoutRadioTest.NoRadio.class)
public class LocalDeviceWithoutRadioTest {

	@Implements(BluetoothAdapter.class)
	public static class NoRadio extends ShadowBluetoothAdapter {
		@Implementation
		protected static BluetoothAdapter getDefaultAdapter() {
			// Throws only off the main looper, with the message Android gives for a Handler built
			// on a thread without a Looper; on the main thread it answers null, as on a phone
			// without Bluetooth.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new RuntimeException("Can't create handler inside thread that has not called Looper.prepare()");
			}
			return null;
		}
	}

	@Test
	public void startEndsWithNoAdapter() throws Exception {
		Host.start();
		FutureTask<LocalDevice> start = new FutureTask<LocalDevice>(LocalDevice::getLocalDevice);
		Thread caller = new Thread(start);
		// A daemon thread, so a start that never returns cannot keep the JVM alive.
		caller.setDaemon(true);
		caller.start();
		// Up to 500 rounds of 10 ms, about 5 s, each running what is queued on the main looper,
		// until getLocalDevice returns.
		for (int i = 0; i < 500 && !start.isDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(start.get(1, TimeUnit.SECONDS));
		assertNull(LocalDevice.LocalAdapter.adapter);
	}
}
