/*
 * Plays the Android host around the library in tests. start builds a Robolectric Activity and
 * hands it to org.meteoroid.core.l, which keeps it and a Handler on its main looper; this must
 * happen before LocalDevice is first used. answer plays the user replying to a request the library
 * starts, and broadcast plays the radio. device and bluetoothClass build shadow devices with a
 * fixed name and class.
 */
package com.bluetooth.jsr82;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Android J2ME host's part, for the tests and the example: its Activity, the user's answers to
 * its requests and the broadcasts of the Bluetooth radio.
 */
public class Host {

	public static Activity start() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		org.meteoroid.core.l.setActivity(activity);
		return activity;
	}

	/**
	 * Runs call on a caller's own thread, as a MIDlet would, and answers the request it starts
	 * with resultCode; returns what call returns.
	 */
	public static <T> T answer(Callable<T> call, int resultCode) throws Exception {
		// The call runs on its own thread because it may wait for the answer that this thread
		// delivers below.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		ShadowActivity activity = shadowOf(org.meteoroid.core.l.getActivity());
		ShadowActivity.IntentForResult request;
		// Polls every 10 ms until the library starts an activity for result, or until the call
		// finishes without asking, in which case no answer is sent.
		while ((request = activity.getNextStartedActivityForResult()) == null && !task.isDone()) {
			Thread.sleep(10);
		}
		if (request != null) {
			// Passed through org.meteoroid.core.h, which offers the request and result codes to
			// its registered listeners in turn.
			org.meteoroid.core.h.onActivityResult(request.requestCode, resultCode);
		}
		// Waits at most 10 s; an exception thrown inside call surfaces as ExecutionException,
		// which LocalDeviceTest relies on.
		return task.get(10, TimeUnit.SECONDS);
	}

	public static void broadcast(String action, BluetoothDevice device) {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling the main looper runs the registered receivers now, so the listener callbacks have
		// happened by the time broadcast returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(bluetoothClass(deviceClass));
		return device;
	}

	public static BluetoothClass bluetoothClass(int deviceClass) {
		// Built by reflection because the int constructor of BluetoothClass is not part of
		// Android's public API.
		return ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, deviceClass));
	}
}
