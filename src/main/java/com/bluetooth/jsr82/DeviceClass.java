/*
 * Wraps an Android BluetoothClass and answers class queries from it, logging each call. The int
 * constructor only logs the record and stores nothing.
 */
package com.bluetooth.jsr82;

import android.bluetooth.BluetoothClass;
import android.util.Log;

public class DeviceClass {
	

	private int serviceClasses;
	private int reservedInt1;
	private int reservedInt2;
	BluetoothClass btClass;
	
	
	public DeviceClass(int record) {
		Log.e("DeviceClass", "record = "+record);
		
	}
	protected DeviceClass (BluetoothClass bluetoothClass)
	{
		this.btClass=bluetoothClass;
	}
	
	
	public int getServiceClasses()
	{
		Log.e("DeviceClass", "getServiceClasses");
		return this.serviceClasses;
		
		
	}
	
	public int getMinorDeviceClass()
	{
		// Starts at 4, which phones also return. A laptop gives 12, and any other class keeps 4
		// and is logged.
		int minorClass=4;
		Log.e("DeviceClass", "getMinorDeviceClass = "+btClass.getDeviceClass());
		if(btClass.getDeviceClass() == BluetoothClass.Device.PHONE_CELLULAR
		  || btClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART){
			
			Log.e("DeviceClass", "getMinorDeviceClass return 4");
			
			minorClass=4;
			
		}else if(btClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP){
			
			minorClass=12;
			
		}else
		{
			Log.e("DeviceClass", "getMinorDeviceClass 不是已知类型,实际类型是"+btClass.getDeviceClass());
		}
		
		return minorClass;
		
	}
	
	public int getMajorDeviceClass()
	{	
		Log.e("DeviceClass", "getMajorDeviceClass = "+btClass.getMajorDeviceClass());
		return btClass.getMajorDeviceClass();
	}
}
