/*
 * Four callbacks: two for a device inquiry, one per found device and one at its end, and two for a
 * service search, keyed by transaction id.
 */
package com.bluetooth.jsr82;

/**
 * Implemented by the caller: DiscoveryAgent reports inquiry and service search results here.
 */
public interface DiscoveryListener {

	void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod);

	void inquiryCompleted(int discType);

	void servicesDiscovered(int transID, ServiceRecord[] servRecord);

	void serviceSearchCompleted(int transID, int respCode);
}
