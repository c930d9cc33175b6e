/*
 * Presents the local Bluetooth adapter through instance, a static LocalAdapter singleton.
 * getLocalDevice returns it, and setDiscoverable, getDiscoveryAgent, getRecord and updateRecord on
 * a LocalDevice pass through to its overrides. LocalAdapter fetches the default BluetoothAdapter
 * in its constructor. For enable or discoverable requests it starts a system activity and
 * busy-waits until its a(Message) method sets requestGranted or requestDenied from the activity
 * result. adapter is static and volatile, so every thread sees the one fetched adapter.
 */
package com.bluetooth.jsr82;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import javax.microedition.io.Connection;

public class LocalDevice {


	  private static final int REQUEST_DISCOVERABLE = 1;
	    private static final int REQUEST_ENABLE = 2;
  /**
   * Created when the class initialises, so the first use of LocalDevice runs the adapter fetch in
   * LocalAdapter's constructor.
   */
  public final static LocalAdapter instance = new LocalAdapter();
  
  private DeviceClass deviceClass;
  private int reservedInt;
  
  public static LocalDevice getLocalDevice()
  {
	  // Locks on instance only around the return; every call gets the same object.
	  synchronized(instance){
		  Log.e("LocalDevice","获取本地蓝牙");
		  return instance;
	  }
  }
  
  public static boolean isPowerOn()
  {
	  Log.e("LocalDevice","isPowerOn");
	  // Reports true without checking the adapter.
	  return true;
  }
  
  public static String getProperty(String property) {
	  String s;
	  // Only bluetooth.connected.devices.max is known and answered "7"; any other key gives an
	  // empty string. A null property throws NullPointerException.
	  if (property.equals("bluetooth.connected.devices.max")) {
      
	       s="7";
	    } else
	    {
	    	s="";
	    	Log.e("LocalDevice","getProperty   = "+property);
	    }
	    return s;
	  }
  
  
  public boolean setDiscoverable(int access)
  {
		Log.e("LocalDevice","setDiscoverable"+instance);
	
	// On a plain LocalDevice this passes to the singleton; the override in LocalAdapter does the
	// work.
	return instance.setDiscoverable(access);
  }
  public DiscoveryAgent getDiscoveryAgent()
  {
	  return instance.getDiscoveryAgent();
  }
  

  public static class LocalAdapter extends LocalDevice implements org.meteoroid.core.h.a
  {
    public static final int MSG_MYLOCALDEVICE_GETDEVICE = 0xFE01;
    public static volatile BluetoothAdapter adapter = null;
    static volatile boolean adapterFetched = false;
    ServiceRecordImpl serviceRecord;
    /**
     * Each request clears both flags before asking, so its wait ends only with its own answer.
     */
    volatile boolean requestGranted =false;
    volatile boolean requestDenied =false;
    
    public LocalAdapter()
    {
      org.meteoroid.core.h.a(this);
      org.meteoroid.core.h.j(MSG_MYLOCALDEVICE_GETDEVICE, "MSG_MYLOCALDEVICE_GETDEVICE");
      initAdapter();
    }
    
  
    
    @Override
    public boolean setDiscoverable(int access) {

    	  boolean result=true;
    	  Log.e("LocalDevice","SetDiscoverable");
        // Already connectable and discoverable: no request is made and true is returned, whatever
        // access is.
        if(adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        {
            Log.e("LocalDevice","getScanMode");
          
        }else
        {
            Log.e("LocalDevice","NOT getScanMode");
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks for 180 seconds of discoverability; access does not affect the duration.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180);
            
            requestGranted=requestDenied=false;
            org.meteoroid.core.l.getActivity().startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
            
            // Wait until the activity result arrives through the message handler
            while(!requestGranted&&!requestDenied){
            	
            }
            Log.e("LocalDevice","设置可查找 180秒");
            // The result is only the user's answer; the scan mode is not read again.
            result=requestGranted;
        }
		return result;
    }



	@Override
    public DiscoveryAgent getDiscoveryAgent() {
    	
    	DiscoveryAgent result=null;
    	
        // When Bluetooth is off, the user is asked to enable it and this thread spins until the
        // answer. A refusal throws NullPointerException instead of returning null.
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            requestGranted=requestDenied=false;
            org.meteoroid.core.l.getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE);
            while(!requestGranted&&!requestDenied){}

            if(requestGranted) result= DiscoveryAgent.instance;
            else{
               throw new NullPointerException();
               
            }
            
        }else
        {
        	result=DiscoveryAgent.instance;
        }
        
        return result;

    }

    /**
     * 获取本设备的服务记录
     */
    @Override
    public ServiceRecord getRecord(Connection notifier) {
       Log.e("LOcalDevice","getRecord");
       // Built once and cached; notifier is not used. If ServiceConstants.uuid is null on the
       // first call, the fixed fallback string stays until updateRecord replaces the record, even
       // if uuid is set later.
       if(serviceRecord==null)
       {
    	   if(ServiceConstants.uuid!=null)
    		   serviceRecord=new ServiceRecordImpl(ServiceConstants.uuid.toString());
    	   else
    		   serviceRecord=new ServiceRecordImpl("11111111-2222-3333-4444-555555555555");
       }
       
      return serviceRecord;
    }

    @Override
    public void updateRecord(ServiceRecord srvRecord) {
       // The cast throws ClassCastException for a ServiceRecord that is not a ServiceRecordImpl.
       // Passing null clears the cache, so the next getRecord builds a new record.
       this.serviceRecord=(ServiceRecordImpl) srvRecord;
    }

	@Override
	public boolean a(Message msg) {
		// Returns false for every message, including the one it acts on.
		boolean handled = false;
		switch (msg.what) {
		// Here objs[0] is an int array holding the request code and then the result code.
		case 0xbb08:
			Object[] objs = (Object[]) msg.obj;
			int requestCode = ((int[]) objs[0])[0];
			int resultCode = ((int[]) objs[0])[1];
			 if(requestCode == REQUEST_ENABLE){
	                // Enabling counts as granted only on RESULT_OK.
	                if(resultCode == Activity.RESULT_OK){
	                	requestGranted =true;
	                }else
	                {
	                	requestDenied =true;
	                }
	               
	            }else if(requestCode == REQUEST_DISCOVERABLE){
	                // For discoverability any result except RESULT_CANCELED counts as granted,
	                // because Android returns the granted duration as the result code.
	                if(resultCode == Activity.RESULT_CANCELED){
	                	requestDenied =true;
	                }else
	                {
	                	requestGranted =true;
	                }
	               
	            }
			break;

		default:
			break;
		}
		return handled;
	}
    /**
     * If getDefaultAdapter throws a RuntimeException, it is retried on the handler's thread. This
     * thread spins until that retry has run; adapter stays null on a device without Bluetooth.
     */
    public void initAdapter() {
        try {
            // Get the local Bluetooth adapter
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException re) {
        	org.meteoroid.core.l.getHandler().post(new Runnable() {

    			public void run() {
    				adapter = BluetoothAdapter.getDefaultAdapter();
    				adapterFetched = true;
    			}
        	});
        	
        	while(!adapterFetched){
        		
        	}
            

        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e("LOcalDevice","setDevice ERROR");
        }
    }


  }

  /**
   * Last address read. After a RuntimeException, getBluetoothAddress returns the earlier value,
   * because the posted retry fills this field later.
   */
  String address;

	public String getBluetoothAddress() {
	    
	       try
	    	  { 
	    	 address=instance.adapter.getAddress();
	    	 }catch (RuntimeException e) {
	    		org.meteoroid.core.l.getHandler().post(new Runnable() {

					public void run() {
		    	    			address=instance.adapter.getAddress();
		    			}
	                	});
	    	} catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    	Log.e("LOcalDevice","setDevice ERROR");
	    	} 
    
    return address;
    }
	

public String getFriendlyName() {
	  // When this string is non-empty it is returned; an empty one falls back to the adapter's
	  // name.
	  String deviceName=((org.meteoroid.plugin.device.MIDPDevice) org.meteoroid.core.c.np).pp;
	  
	  return (!"".equals(deviceName))?(deviceName):(instance.adapter.getName());
	}

public DeviceClass getDeviceClass() {
    return deviceClass;
  }

public int getDiscoverable() {
   // Always reports GIAC, whatever setDiscoverable did.
   return DiscoveryAgent.GIAC;
  }

public ServiceRecord getRecord(Connection notifier) {
      return instance.getRecord(notifier);
  }


public void updateRecord(ServiceRecord srvRecord) {
	  Log.e("LocalDevice","updateRecord");
	  instance.updateRecord(srvRecord);
  }
}
