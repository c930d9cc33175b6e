/*
 * Maps Android Bluetooth discovery onto a listener-based API through the shared instance.
 * startInquiry starts adapter discovery and registers two receivers. foundReceiver wraps each
 * found device for deviceListener and keeps smartphones in foundDevices; finishedReceiver reports
 * completion and unregisters both. discovering records whether those receivers are registered.
 * searchServices answers each request on its own thread with one ServiceRecordImpl built from
 * ServiceConstants.uuid, tagged with a counter-based index that is also returned to the caller.
 */
package com.bluetooth.jsr82;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class DiscoveryAgent {
	
	
	public static final int CACHED = 0;
	
	  public static final int GIAC = 10390323;
	  
	  public static final int LIAC = 10390272;
	  
	  public static final int NOT_DISCOVERABLE = 0;
	  
	  public static final int PREKNOWN = 1;
	  
	  public static final DiscoveryAgent instance = new DiscoveryAgent();
	  
	  int inquiryAccessCode;
	  
	  /**
	   * searchServices fills it only while it is null, from the last uuidSet entry whose uuid is
	   * non-null.
	   */
	  public UUID uuid;
	  
	  DiscoveryListener deviceListener;
	  
	  
		protected final BroadcastReceiver foundReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					Log.d("DiscoveryAgent", "发现设备");
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					RemoteDevice myRemoteDevice = new RemoteDevice(device);
					DeviceClass myDeviceClass = new DeviceClass(device
							.getBluetoothClass());
					Log.d("DiscoveryAgent", "name = " + device.getName());
					Log.d("DiscoveryAgent", "add = " + device.getAddress());
					// Only a device whose major class is PHONE and whose device class is
					// PHONE_SMART goes into foundDevices. Every found device, kept or not, still
					// goes to the deviceListener set by startInquiry.
					if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE
							&& device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART) {
						Log.d("DiscoveryAgent", "这是一个android手机设备.添加到vector");
						foundDevices.add(device);
					}
					deviceListener.deviceDiscovered(myRemoteDevice, myDeviceClass);

				}
			}

		};
	  
		  /**
		   * Reports inquiryCompleted(0) and then unregisters both receivers. Each startInquiry
		   * that starts discovery therefore registers them again.
		   */
		  protected final BroadcastReceiver finishedReceiver = new BroadcastReceiver(){

				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
						deviceListener.inquiryCompleted(0);
						// Cleared before unregistering, so a later stopInquiry skips unregistering
						// receivers that are already gone, which Android would reject with an
						// exception.
						discovering=false;
						org.meteoroid.core.l.getActivity().unregisterReceiver(foundReceiver);
						org.meteoroid.core.l.getActivity().unregisterReceiver(finishedReceiver);
						Log.d("DiscoveryAgent", "设备搜索结束");
					}
				}
				  
			  };
		
	  
	  /**
	   * True from a successful startInquiry until the finished broadcast or stopInquiry; it
	   * decides whether stopInquiry unregisters.
	   */
	  boolean discovering =false;
	  
	  
	  /**
	   * option is ignored and the bonded devices are always returned. The result is an empty
	   * array when nothing is paired.
	   */
	  public RemoteDevice[] retrieveDevices(int option) {
	    Log.d("DiscoveryAgent","retrieveDevices");
	    BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
     
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        // The array is sized from the bonded set first, and i fills it in the set's iteration
        // order.
        RemoteDevice[] devices=new RemoteDevice[pairedDevices.size()];
        int i=0;
        for (BluetoothDevice device : pairedDevices) {
        	devices[i]=new RemoteDevice(device);
        	i++;
        }
        Log.d("DiscoveryAgent","devices.size = "+devices.length);
	    return devices;
	  };
	  
	  public boolean cancelDiscovery(int accessCode)
	  {
		  // accessCode is not used. Unlike stopInquiry, this leaves the receivers and discovering
		  // as they are and reports nothing to any listener.
		  return LocalDevice.instance.adapter.cancelDiscovery();
	  };
	  
	   public Vector<BluetoothDevice> foundDevices = new Vector<BluetoothDevice>();
	   /**
	    * Next request index; searchServices hands out 0, 1, 2 and so on in call order.
	    */
	   int index=0;
	   /**
	    * Pairs a request index with the device it targets; pendingServers holds one for each
	    * search not yet answered.
	    */
	   protected class DiscoveryEntry
	   {
		   int index;
		   RemoteDevice server;
		   
	   }
	   
	   
	   static protected DiscoveryListener serviceListener;
	   /**
	    * A Vector, so the add in searchServices and the remove on each worker thread are each
	    * synchronized.
	    */
	   Vector<DiscoveryEntry> pendingServers=new Vector<DiscoveryEntry>();
	   /**
	    * Walks every pending entry without removing any. serviceSearchCompleted(index, 1) follows
	    * each entry, or (index, 3) when building its record threw.
	    */
	   public  Thread searchThread = new Thread() {

			public void run() {
				Log.d("DISCOVERYAGENT", "start");
				for (int i = 0; i < pendingServers.size(); i++) {

					BluetoothDevice server;
					int respCode=1;
					try {
						server = pendingServers.get(i).server.device;
						Log.d("DiscoveryAgent",
								"server name = " + server.getName());

						// Same record construction as the per-call worker in searchServices.
						ServiceRecordImpl[] records = {new ServiceRecordImpl(server,ServiceConstants.uuid.toString())};

						serviceListener.servicesDiscovered(
								pendingServers.get(i).index, records);
					} catch (Exception e2) {
						Log.d("DISCOVERYAGENT", "搜索服务器error = ", e2);
						respCode=3;
					}

					serviceListener
							.serviceSearchCompleted(pendingServers.get(i).index, respCode);
				}
				Log.d("DiscoveryAgent", "搜索服务完成");
			}};
			
	 
	  public synchronized int searchServices(int[] attrSet, ServiceConstants[] uuidSet, RemoteDevice btDevice,
		      final DiscoveryListener discListener){
		  Log.d("DiscoveryAgent", "开始搜索服务器");
		  
		  // Only the first call that finds a non-null entry sets uuid. When several entries have
		  // one, the last wins, so [null, A, B] gives B.
		  if(this.uuid==null)
		  	{
		  	for(int i=0;i<uuidSet.length;i++)
		  	{
		  		if(uuidSet[i].uuid!=null)
		  		this.uuid=uuidSet[i].uuid;
		  	}
		  	}
		 	 
		  // serviceListener is static and keeps the latest caller's listener. Each worker answers
		  // its own caller's listener.
		  serviceListener=discListener;
		  final DiscoveryEntry d=new DiscoveryEntry();
		  // Post-increment: the first call gets index 0 and leaves the counter at 1, so the log
		  // below prints the next index, not d.index.
		  d.index=index++;
		  d.server= btDevice;
		  pendingServers.add(d);
		  Log.d("DiscoveryAgent", "add server = "+index);
		  
		  // Each call adds its own entry, and its worker answers and removes that entry.
		  new Thread(){
			  public void run() {
					Log.d("DISCOVERYAGENT", "start");
						BluetoothDevice server;
						int respCode=1;
						try {
							server = d.server.device;
							Log.d("DiscoveryAgent", "server name = "+server.getName());
							
							// The record only wraps the device and the string form of
							// ServiceConstants.uuid; no remote service lookup is made.
							ServiceRecordImpl[] records = {new ServiceRecordImpl(server,ServiceConstants.uuid.toString())};
							
							// Any exception from building the record or from servicesDiscovered is
							// caught and changes the completion code from 1 to 3; completion is
							// still reported.
							discListener.servicesDiscovered(d.index,records);
						} catch (Exception e2) {
							Log.d("DISCOVERYAGENT", "搜索服务器error = ", e2);
							respCode=3;
						}

						discListener
								.serviceSearchCompleted(d.index, respCode);
						// Removed only after the listener has been told, so the entry stays in
						// pendingServers for the whole search.
						pendingServers.remove(d);
					
				
					Log.d("DiscoveryAgent", "搜索服务完成");
				}}.start();
		  
		    // Returned right after start(), so the listener may be called before or after the
		    // caller gets this index.
		    return d.index;
		    
		  };
		  
		
		  public String selectService(UUID uuid, int security, boolean master) {
			  Log.d("DiscoveryAgent", "!!!!!!!!!!!!!!!!!!!!!!!1"+"selectService");
			 
			  // Returns null for any arguments.
			  return null;
		}
		  
		  
		  /**
		   * Replaces deviceListener. The receivers are registered only when startDiscovery returns
		   * true, and that result is returned.
		   */
		  public boolean startInquiry(int accessCode, DiscoveryListener listener)
		  {
			  deviceListener=listener;
			  inquiryAccessCode=accessCode;
			  Log.d("DiscoveryAgent", "开始搜索设备");
			  
			  discovering=LocalDevice.instance.adapter.startDiscovery();
			  if(!discovering) return discovering;
			  
			  // Receivers are registered after startDiscovery, so a broadcast sent between the two
			  // calls is not seen.
			  IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			  org.meteoroid.core.l.getActivity().registerReceiver(foundReceiver, filter);
			  
			  IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			  org.meteoroid.core.l.getActivity().registerReceiver(finishedReceiver, filter2);
			  
			  return discovering;
		  };
		  
		  /**
		   * The listener gets inquiryCompleted(5), INQUIRY_TERMINATED, before cancelling, whatever
		   * cancelDiscovery then returns. The receivers go first, so no completion follows it.
		   */
		  public boolean stopInquiry(DiscoveryListener listener)
		  {
			  listener.inquiryCompleted(5);
			  if(discovering){
				  discovering=false;
				  org.meteoroid.core.l.getActivity().unregisterReceiver(foundReceiver);
				  org.meteoroid.core.l.getActivity().unregisterReceiver(finishedReceiver);
			  }
			  return LocalDevice.instance.adapter.cancelDiscovery();
		  };
}
