package com.bluetooth.jsr82;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stores one settable attribute. Id 256 and every other id are answered from device, or for
 * id 256 without one, from the local device.
 */
public class ServiceRecordImpl implements ServiceRecord {

	 /**
	  * Null for a record made from a url alone; getAttributeValue and getConnectionURL branch on
	  * that.
	  */
	 BluetoothDevice device;
	 
	 String url;
	 AttributeValue nameAttribute;
	 public AttributeValue attributeValue;
	 Hashtable<Integer,AttributeValue> attributes=new Hashtable<Integer,AttributeValue>();
	 /**
	  * Starts at 0, so before any setAttributeValue a query for id 0 returns a null
	  * attributeValue.
	  */
	 public int attributeId=0;
		public ServiceRecordImpl(BluetoothDevice device,String  url)
		{
			Log.d("MyServiceRecord","new MyServiceRecord");
			this.device=device;
			this.url=url;
		}
		public ServiceRecordImpl(String  url)
		{
			this.url=url;
			
			Log.d("MyServiceRecord","new MyServiceRecord 2");
		}
	public AttributeValue getAttributeValue(int attrID) {
		AttributeValue result;
		Log.d("MyServiceRecord","getAttributeValue ID = "+attrID);
		
		// The stored pair is checked first, so setting id 256 overrides the name answer.
		if (attrID==attributeId)
		{
			result=attributeValue;
		}else if(attrID==256){
			if(nameAttribute==null)
			{
				// A record built from a url alone is this device's own: it takes the local name.
				String name=device!=null?device.getName():LocalDevice.instance.getFriendlyName();
				Log.d("MyServiceRecord","getAttributeValue ID = "+attrID+"  "+name);
			   result= new AttributeValue(name,device);
			}else
				result=nameAttribute;
			
		}else
		{
			// Any other id gets a new value built from 32 and device.
			result=new AttributeValue(32,device);
		}
		
		return result;
	}

	
	public void setDeviceServiceClasses(int classes) {
		Log.d("MyServiceRecord","setDeviceServiceClasses");
		
	}

	
	public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) {

		String result="";
		Log.d("MyServiceRecord",url);
		String protocol="";
		
		if(url.startsWith("btspp://")){
			protocol="btspp://";
		}else
			if(url.startsWith("btl2cap://")){
				protocol="btl2cap://";
			}else protocol="btl2cap://";
		
		
		if(device!=null){
				 result = protocol
					+"0000000AAAAA"
					+":1"
					+ "master=" + false
					+ ";encrypt=" + false
					+ ";authenticate=" + false;		
		         // The remote address goes after the parameters: the URL ends with MACadd followed
		         // by device.getAddress().
		         result+="MACadd"+device.getAddress();	
		         Log.d("MyServiceRecord","getConnectionURL="+result);
		}else
		{
		                 result=protocol+"0000000AAAAA"
			                     +":1"
			                     + "master=" + false
			                     + ";encrypt=" + false
			                     + ";authenticate=" + false;
			
			Log.d("MyServiceRecord","Device Null");
		}					  
		
		return result;
	}

	

	public boolean setAttributeValue(int attrID, AttributeValue attrValue) {
		Log.d("MyServiceRecord","setAttributeValue");
		// Each call replaces the single stored pair; an earlier id is forgotten.
		attributeId=attrID;
		attributeValue=attrValue;
		return true;
	}

	
	public boolean populateRecord(int[] attrIDs) {
		Log.d("MyServiceRecord","populateRecord");
		return false;
	}

	
	public int[] getAttributeIDs() {
		Log.d("MyServiceRecord","getAttributeIDs");
		// Lists only the stored id, which is 0 before any set.
		return  new int[] {attributeId};
	}

	
	public RemoteDevice getHostDevice() {
		Log.d("MyServiceRecord","getHostDevice");
		// Wraps device even when it is null, as it is for a url-only record.
		return new RemoteDevice(device);
	}

}
