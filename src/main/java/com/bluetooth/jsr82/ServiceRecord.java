/*
 * Gives read and write access to one service record's attributes by id, its connection URL, and
 * the device that hosts it.
 */
package com.bluetooth.jsr82;

public interface ServiceRecord {

	AttributeValue getAttributeValue(int attrID);

	void setDeviceServiceClasses(int classes);

	String getConnectionURL(int requiredSecurity, boolean mustBeMaster);

	boolean setAttributeValue(int attrID, AttributeValue attrValue);

	boolean populateRecord(int[] attrIDs);

	int[] getAttributeIDs();

	RemoteDevice getHostDevice();
}
