/*
 * Carries length-prefixed packets over an Android BluetoothSocket and hands out the socket's
 * streams behind wrappers whose close() does nothing. Each open*Stream call creates its wrapper on
 * first use and returns that same wrapper after that. send and receive use the same inputStream
 * and outputStream as openInputStream and openOutputStream, so raw stream use mixes with the
 * packet framing. Only close() on the connection closes the socket.
 */
package com.bluetooth.jsr82;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class L2capConnectionImpl implements L2capConnection {
	
    /**
     * Forwards single-byte read() to the socket stream. Array reads use InputStream's default loop
     * over read(), which blocks until the array is full or the stream ends.
     */
    public static class InputStreamWrapper extends InputStream
    {
    	InputStream stream;
    	public InputStreamWrapper(InputStream stream)
    	{
    		this.stream=stream ;
    	}

    	  /**
    	   * Does nothing, so closing a stream handed to a caller leaves the socket open.
    	   */
    	  public void close()
    	  {
    		  return;
    	  }
    	  
    	  
    	  public int read() throws IOException
    	  {  
    		 return stream.read();
    	  }
   }
    /**
     * Array writes fall back to OutputStream's per-byte loop over write(int). flush() is
     * OutputStream's default, which does nothing.
     */
    public static class OutputStreamWrapper extends OutputStream
    {
    	OutputStream out;
      	public OutputStreamWrapper(OutputStream out)
    	{
    	   this.out=out;
    	}

    	  public void close(){
    		  return;
    	  };
    	 
    	  public void write(int r) throws IOException{
    		  out.write(r);
    	  };
    }
    
    
    
    protected InputStreamWrapper inputStream;
    protected OutputStreamWrapper outputStream;
    
    /**
     * close() does nothing, so it neither flushes nor closes the socket stream.
     */
    public static class DataOutputWrapper extends DataOutputStream{

		public DataOutputWrapper(OutputStream out) {
			super(out);
		}
		
		public void close()
		{
			return;
		}
		
    }
    
    public static class DataInputWrapper extends DataInputStream{

		public DataInputWrapper(InputStream in) {
			super(in);
		}
		
		public void close()
		{
			return;
		}
		
    }
	protected DataOutputWrapper dataOutput;
	protected DataInputWrapper dataInput;

	protected boolean closed;

    public  BluetoothSocket socket;
    protected boolean isServer;

	public L2capConnectionImpl(BluetoothSocket android_socket, boolean isServer) {
		closed = false;
		this.socket = android_socket;
		this.isServer=isServer;
		Log.d("MyL2CAPConnection","socket Create Completed  is server = "+isServer);

	}

	public int getTransmitMTU() {
		Log.d("MyL2CAPConnection","getTransmitMTU");
		// Both directions report MINIMUM_MTU, 48 bytes, whatever the socket supports.
		return L2capConnection.MINIMUM_MTU;
		
	}

	public int getReceiveMTU() {
		Log.d("MyL2CAPConnection","getReceiveMTU");
		return L2capConnection.MINIMUM_MTU;
	}

	public DataInputStream openDataInputStream() throws IOException {
		Log.d("MyL2CAPConnection","openDataInputStream   "+isServer);
		// Built on first call and cached. The data and plain wrappers are separate objects on the
		// same socket stream.
		if(dataInput==null)
			dataInput=new DataInputWrapper(socket.getInputStream());
		return dataInput;
	}



	public InputStream openInputStream() throws IOException {
		Log.d("MyL2CAPConnection","openInputStream   "+isServer);
		if(inputStream==null)
			inputStream=new InputStreamWrapper(socket.getInputStream());

		return inputStream;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		if(dataOutput==null)
		dataOutput=new DataOutputWrapper
				(socket.getOutputStream());
		Log.d("MyL2CAPConnection","openDataOutputStream   "+isServer);
		
		
		return dataOutput;
	}

	
	public OutputStream openOutputStream() throws IOException {
		Log.d("MyL2CAPConnection","openOutputStream   "+isServer);
		if(outputStream==null)
		outputStream=new OutputStreamWrapper
				(socket.getOutputStream());
		return outputStream;
	}

	/**
	 * Closes the socket, and with it the socket's streams under the wrappers.
	 */
	public void close() throws IOException {
			Log.d("MyL2CAP","close");
			socket.close();
	}

	public boolean ready() {
		// Always true; receive blocks until a packet arrives rather than this reporting one.
		return true;
	}

	boolean pending;
	Vector<byte[]> pendingPackets=new Vector<byte[]>();
	boolean reading =false;
	public void send(byte[] data) throws IOException {	
		// Uses the same cached wrapper as openOutputStream, so packets and raw writes share one
		// stream.
		if(outputStream==null)
			outputStream=new OutputStreamWrapper(socket.getOutputStream());
	
		// One length byte, then the packet. The byte carries 1 to 256 (0 stands for 256), so an
		// empty packet sends nothing, and bytes past the 256th are discarded.
		int length=Math.min(data.length,256);
		if(length==0) return;
		outputStream.write(length);
		// For a 300-byte array, length is 256: write(256) sends the low byte 0, then bytes 0 to
		// 255 follow. A 5-byte array sends 5 and then its 5 bytes.
		outputStream.write(data,0,length);
		outputStream.flush();
		
		return ;
	}

	public int receive(byte[] inBuf) throws IOException {
		if(inputStream==null)
			inputStream=new InputStreamWrapper(socket.getInputStream());
		
		// A length byte of 0 stands for a 256-byte packet
		int lengthByte=inputStream.read();
		// read() gives -1 only at end of stream; that becomes an IOException, not a zero-length
		// result.
		if(lengthByte<0) throw new IOException("end of stream");
		if(lengthByte==0) receiveBuffer=new byte[256];
		else
			receiveBuffer=new byte[lengthByte];
		// Through the wrapper's default array read, this blocks until receiveBuffer is full or the
		// stream ends.
		inputStream.read(receiveBuffer);
		
		// A packet larger than inBuf is cut to inBuf.length and the rest is dropped. For example,
		// a 256-byte packet into a 100-byte buffer returns 100 and loses 156 bytes, and the next
		// call starts at a new length byte.
		if(receiveBuffer.length>inBuf.length)
			System.arraycopy(receiveBuffer, 0, inBuf, 0, inBuf.length);
		else
		{
		
			System.arraycopy(receiveBuffer, 0, inBuf, 0, receiveBuffer.length);
		}
		
		// Returns the number of bytes copied into inBuf.
		return Math.min(receiveBuffer.length, inBuf.length);
	}

	/**
	 * Replaced on each receive; holds the last packet at its full length.
	 */
	byte[] receiveBuffer;

}
