/*
 * Manages classic Bluetooth RFCOMM links: discovery, pairing with an automatic PIN answer, socket
 * connection on a background thread, and byte-level read, write and alignment, all addressed by
 * device address. The constructor registers three broadcast receivers on the context and seeds the
 * paired map from the adapter's bonded devices. connect() starts a ConnectThread; on success it
 * calls connected(), which stores the socket and its streams and sends "BTConnectCB". read, write
 * and allign then reach the streams through the chain address to device to socket to stream.
 * Results reach outside code through ExternalNotify messages, and failures are logged with error
 * types. reset() closes streams, sockets and threads in that order before clearing the maps.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.BTHaltedE;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.BTNotConnE;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.BTPairE;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.BTUnPairE;
import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BTClassic extends AbsBluetooth{
	
	// Member fields
	//REAL CONNECTION
	private Map<BluetoothDevice, BluetoothSocket> mSocketMap = null;

	/**
	 * Streams are keyed by socket, so any lookup must first resolve address to device through
	 * mDeviceMap and device to socket through mSocketMap; a missing link yields a null stream.
	 */
	private Map<BluetoothSocket, InputStream> mIStreams = null;
	private Map<BluetoothSocket, OutputStream> mOStreams = null;
	/**
	 * Addresses of bonded devices, seeded from the adapter in the constructor and then kept
	 * current by mPairReceiver, pair(String) and unPair(String).
	 */
	private Map<String, BluetoothDevice> mPairedDevices = null;
	/**
	 * An entry is removed only when connected() succeeds; threads whose connect failed stay here
	 * until reset() cancels and clears them.
	 */
	private Map<String, ConnectThread> mConnectThreads = null; 
	// addresses of the devices this module has asked to pair or connect with
	private final Set<String> mPairingRequested = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Only used when a ConnectThread is built with secure set to true; connect() always passes
	 * false, so the insecure UUID is the one in use.
	 */
	private static final UUID MY_UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/******************************************
	 * CONSTRUCTOR
	 *******************************************/
	public BTClassic(BluetoothAdapter _mAdapter, Context _mContext) {
		super(_mAdapter, _mContext);
		tag = "BT";
		
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// All three receivers are registered here on mContext, so broadcasts start arriving as
		// soon as construction reaches these lines.
		mContext.registerReceiver(mReceiver, filter);
		
		// Register for broadcasts when a device is paired
		filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mContext.registerReceiver(mPairReceiver, filter);
		
		// Register for broadcasts when a device requests pin pairing
		filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		mContext.registerReceiver(mRequestAvoider, filter);
		
		mSocketMap = new HashMap<BluetoothDevice, BluetoothSocket>();
		mPairedDevices = new HashMap<String, BluetoothDevice>();
		mConnectThreads = new HashMap<String, ConnectThread>();
		mIStreams = new HashMap<BluetoothSocket, InputStream>();
		mOStreams = new HashMap<BluetoothSocket, OutputStream>();
		// store the devices that are already bonded
		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
		// Snapshot of bonds at construction time; bonds made later enter the map through the
		// bond-state receiver.
		if (pairedDevices.size() > 0) {
		    for (BluetoothDevice device : pairedDevices) {
		    	mPairedDevices.put(device.getAddress(), device);
		    }
		}
		logSpecific("Sub module creation");
	}

	/******************************************
	 * DISCOVERY BT SOCKET
	 *******************************************/
	public void discovery(){
		// Stops scanning after a pre-defined scan period.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScanning = false;
				mAdapter.cancelDiscovery();
			}
		}, SCAN_PERIOD);

		// The cancel runnable is posted before discovery starts, and it always fires SCAN_PERIOD
		// later. A second call within that window therefore gets its scan cut short by the first
		// call's runnable.
		mScanning = true;
		mAdapter.startDiscovery();
        logSpecific("Start BT discovery");
	}
	
	
	/******************************************
	 * BROADCAST
	 *******************************************/
	// The BroadcastReceiver that listens for discovered devices
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // Found devices are cached under their address so later address-based calls reuse
	            // this object instead of asking the adapter; the callback carries only the
	            // address.
	            addKnownDevice(device);
	            ExternalNotify.sendMessage("BTDiscoveryCB", device.getAddress());
	        }
	    }
	};
	
	// The BroadcastReceiver that listens for paired devices
	private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // When the bond state of a device changes
	        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
	        	// ERROR is the fallback when an extra is missing, and it matches none of the
	        	// branches below.
	        	final int state               = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
	        	final int prevState           = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
	        	final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	        	if (state == BluetoothDevice.BOND_BONDING){
	        		logSpecific("Pairing: "+device.getAddress());
	        	}
	        	// Any settled state, bonded or none, ends the automatic PIN answer for this
	        	// address; only the bonding state keeps it requested.
	        	if (state != BluetoothDevice.BOND_BONDING){
	        		mPairingRequested.remove(device.getAddress());
	        	}
	        	// Only the bonding to bonded transition counts as a new pairing and only bonded to
	        	// none as an unpairing. A failed attempt, such as bonding to none, just clears the
	        	// request without a callback.
	        	if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING){
	        		logSpecific("Paired: "+device.getAddress());
	        		mPairedDevices.put(device.getAddress(), device);
	        		ExternalNotify.sendMessage("BTPairCB", device.getAddress());
	        	} else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
	        		logSpecific("Unpaired: "+device.getAddress());
	        		mPairedDevices.remove(device.getAddress());
	        		ExternalNotify.sendMessage("BTUnPairCB", device.getAddress());
	        	}
	        }
	    }
    };

	// The BroadcastReceiver that answers pairing requests with a fixed PIN
	// for the devices this module has asked to pair or connect with
	private final BroadcastReceiver mRequestAvoider = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        // Pairing requests for addresses this module never asked for are left untouched for
	        // the system to handle.
	        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)
	        		&& device != null && mPairingRequested.contains(device.getAddress())) {
	            //the pin in case you need to accept for an specific pin
	            final byte[] pinBytes = "0000".getBytes();
	            try {
	            	logSpecific("Try to set the PIN for "+device.getAddress());
	                // setPin and then setPairingConfirmation are reached by reflection. The
	                // confirmation is tried only if setPin succeeded, and a failure of either is
	                // logged with the BTPairE type.
	                Method m = device.getClass().getMethod("setPin", byte[].class);
	                m.invoke(device, (Object) pinBytes);
	                logSpecific("Success to add the PIN for "+device.getAddress());
	                try {
	                	Method m1 = device.getClass().getMethod("setPairingConfirmation", boolean.class);
	                	m1.invoke(device, true);
	                	logSpecific("Success to setPairingConfirmation for "+device.getAddress());
	                } catch (Exception e) {
	                	logSpecific(e.getMessage()+" "+device.getAddress(), new BTPairE().getType());
	                }
	            } catch (Exception e) {
                	logSpecific(e.getMessage()+" "+device.getAddress(), new BTPairE().getType());
	            }
	        }
	    }
	};

	
	/******************************************
	 * PAIRING
	 *******************************************/
	public void pair(String _sAdd){
		// An address already known as paired gets the same "BTPairCB" callback at once without a
		// new bond attempt, so callers see one callback in both cases.
		addKnownDevice(_sAdd);
		if(!mPairedDevices.containsKey(_sAdd)){
			pair(mDeviceMap.get(_sAdd));
		}else{
			ExternalNotify.sendMessage("BTPairCB", _sAdd);
			logSpecific("Already paired! - "+_sAdd);
		}
	}

	public void pair(BluetoothDevice mBltDv) {
		try {
		    // Marked before createBond so the PIN receiver recognises the request that follows;
		    // the mark stays until a bond state other than bonding arrives.
		    mPairingRequested.add(mBltDv.getAddress());
		    // createBond is invoked by reflection; any failure is logged with the BTPairE type and
		    // no callback is sent.
		    Method m = mBltDv.getClass().getMethod("createBond", (Class[]) null);
		    m.invoke(mBltDv, (Object[]) null);
            return;
		} catch (Exception e) {
			logSpecific(e.getMessage()+" "+mBltDv.getAddress(), new BTPairE().getType());
		}
	}
	
	public void unPair(String _sAdd){
		addKnownDevice(_sAdd);
		// Only addresses tracked as paired are unbonded; the entry is dropped at once rather than
		// waiting for the bonded to none broadcast, which removes it again.
		if(mPairedDevices.containsKey(_sAdd)){
			unPair(mDeviceMap.get(_sAdd));
			mPairedDevices.remove(_sAdd);
		}
	}

	public void unPair(BluetoothDevice mBltDv) {
		try {
		    Method m = mBltDv.getClass().getMethod("removeBond", (Class[]) null);
		    m.invoke(mBltDv, (Object[]) null);
            return;
		} catch (Exception e) {
			logSpecific(e.getMessage()+" "+mBltDv.getAddress(), new BTUnPairE().getType());
		}
	}
	
	/******************************************
	 * CREATE COMMUNICATION
	 *******************************************/
	// iteration disabled
	@Override
	protected void restartBT(final BluetoothDevice _mBltDv){}
	
	// iteration disabled
	@Override
	public void discoveryAndConnect(final BluetoothDevice _mBltDv, int freq, boolean reset){}
	
	/**
	 * Synchronized with connected(), so registering a new thread and storing a finished connection
	 * never interleave. A device that is not yet bonded is marked so that a pairing request raised
	 * during the socket connect gets the PIN answer. A second call for the same address replaces
	 * the stored thread entry, so reset() only reaches the latest one.
	 */
	@Override
	public synchronized void connect(BluetoothDevice _mBltDv){
		logSpecific("Bond state of "+_mBltDv.getAddress()+" - "+_mBltDv.getBondState());
		if (_mBltDv.getBondState() != BluetoothDevice.BOND_BONDED) {
			mPairingRequested.add(_mBltDv.getAddress());
		}
		ConnectThread mCnn = new ConnectThread(_mBltDv, false);
		mConnectThreads.put(_mBltDv.getAddress(), mCnn);
    	mCnn.start();
	}

	/******************************************
	 * FAILED METHOD DETECTOR
	 *******************************************/
	/**
	 * Indicate that the connection attempt failed.
	 */
	private void connectionFailed(BluetoothSocket _mBltSkt) {
		// A null socket is the case where socket creation failed in the ConnectThread constructor;
		// only a log line is written.
		if(_mBltSkt==null){
			logSpecific("Unable to connect device - socket null");
			return;
		}
		try{
			_mBltSkt.close();
		} catch (IOException | NullPointerException e) {
			logSpecific("connectionFailed() close socket failed", new BTNotConnE().getType(), _mBltSkt.getRemoteDevice().getAddress());
		}
		// Log the failure
		logSpecific("Unable to connect device", new BTNotConnE().getType(), _mBltSkt.getRemoteDevice().getAddress());    
	}
	
	private void connectionLost(BluetoothSocket _mBltSkt) {
		// Log the loss and close the socket
		if(_mBltSkt!=null){
			// Logs with the device address before closing, since the address comes from the socket
			// itself.
			logSpecific("Device connection was lost", new BTNotConnE().getType(), _mBltSkt.getRemoteDevice().getAddress());
			try{
				_mBltSkt.close();
			} catch (IOException e) {
				logSpecific("connectionLost() close socket failed");
			}
		}else{
			logSpecific("Device connection was lost - socket null");
		}
	}
	
	/**
	 * This thread tries to open a connection with a remote device.
	 */
	/******************************************
	 * SOCKET FAILED THREADS
	 *******************************************/
	private class ConnectThread extends Thread {
	    /**
	     * Stays null when socket creation failed, which makes run() return at once.
	     */
	    private BluetoothSocket mmSocket;
	    private String mSocketType;
		private final BluetoothDevice mmDevice;
	 
	    public ConnectThread(BluetoothDevice device, boolean secure) {
	        mmDevice = device;
	        BluetoothSocket tmp = null;
	        mSocketType = secure ? "Secure" : "Insecure";
	 
	        // Get a BluetoothSocket for a connection with the
	        // given BluetoothDevice
	        try {
	        	if (secure) {
	                tmp = device.createRfcommSocketToServiceRecord(
	                        MY_UUID_SECURE);
	            } else {
	                tmp = device.createInsecureRfcommSocketToServiceRecord(
	                        MY_UUID_INSECURE);
	            }
	        } catch (IOException e) {
	    		// The failure is logged here with the device address, so connectionFailed(null)
	    		// only adds a generic message and tmp stays null.
	    		logSpecific("Socket Type: " + mSocketType + "create() failed", new BTNotConnE().getType(), device.getAddress());
	    		connectionFailed(null);
	        }
	        mmSocket = tmp;
	        setName("BT device connect thread [" + device.getName() + "]");
	    }
	 
	    public void run() {
	    	// Nothing was started for a failed create(), so no callback or cleanup is needed
	    	// beyond the log already written.
	    	if (mmSocket == null) {
	    		return; // create() failed and was reported
	    	}
	    	logSpecific("Connecting " + mmDevice.getAddress() + " - SocketType: " + mSocketType);
	        setName("ConnectThread" + mSocketType);
	 
	        // Always cancel discovery because it will slow down a connection
	        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	 
	        // Make a connection to the BluetoothSocket
	        try {
	            // This is a blocking call and will only return on a
	            // successful connection or an exception
	            mmSocket.connect();
	        } catch (IOException e) {
	            // Close the socket
	            try {
	                // The socket is closed here and connectionFailed closes it again and logs;
	                // both failure paths end the thread without storing anything, so no
	                // "BTConnectCB" is sent.
	                mmSocket.close();
	            } catch (IOException e2) {
		    		logSpecific("unable to close() " + mSocketType +
		    				" socket during connection failure "+e.toString(), new BTNotConnE().getType(), mmDevice.getAddress());
	            	connectionFailed(mmSocket);
	                return;
	            }
        		connectionFailed(mmSocket);
	            return;
	        }
	        // Register the established connection
	        connected(mmSocket, mmDevice, mSocketType);
	    }
		 
		/**
		 * Closing the socket makes a connect() blocked in run() throw, so the thread leaves
		 * through the failure path; a null socket is caught and logged.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException | NullPointerException e) {
				logSpecific("close() of connect " + mSocketType + " socket failed", new BTNotConnE().getType(), mmDevice.getAddress());
			}
		}
	}
	
    /**
     * Store the socket and its streams once a Bluetooth connection is made
     * @param socket  The BluetoothSocket on which the connection was made
     * @param device  The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, String socketType) {
    	logSpecific("connected, Socket Type:" + socketType + " "+device.getAddress());
		
        // Forget the thread that completed the connection
		if(mConnectThreads.get(device.getAddress())!=null){
			// The finished thread is dropped from the map so reset() does not cancel a socket that
			// is now in use.
			mConnectThreads.remove(device.getAddress());
		}
		// The socket is stored before the streams are opened. If stream creation fails, the socket
		// stays mapped without streams, later lookups yield null, and no "BTConnectCB" is sent.
		mSocketMap.put(device, socket);
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        // Get the BluetoothSocket input and output streams
        try {
        	// A 256-byte buffer sits between the socket and the callers of read and allign, and
        	// available() reports what is buffered plus what the socket has.
        	tmpIn = new BufferedInputStream(socket.getInputStream(), 256);
        	tmpOut = socket.getOutputStream();
			logSpecific("Streams for communication created. "+device.getAddress());
        } catch (IOException e) {
			logSpecific("Stream not created"+device.getAddress(), new BTHaltedE().getType());
        	return;
        }
        mIStreams.put(socket, tmpIn);
        mOStreams.put(socket, tmpOut);
		ExternalNotify.sendMessage("BTConnectCB", device.getAddress());

    }
    
	@Override
	public void disconnect(BluetoothDevice _mBltDv){
		logSpecific("Disconnecting: "+_mBltDv.getAddress());
		try {
			// Only the socket is closed; its map entries remain, so later lookups still return its
			// closed streams. A device that never connected gives a null socket, which the catch
			// turns into a log line.
			mSocketMap.get(_mBltDv).close();
		} catch (IOException | NullPointerException e) {
			logSpecific("close() of connect socket failed", new BTHaltedE().getType());
		}
		logSpecific("Disconnected: "+_mBltDv.getAddress());
	}

	/**
	 * Returns an empty array unless at least the requested count is already available. For
	 * example, asking for 4 bytes with 3 buffered returns length 0, and with 10 buffered returns
	 * the next 4.
	 */
	public byte[] read(String _sAdd, int bytes) {
		byte[] tmpBuff = new byte[0];
		
		InputStream mIStream = iStreamLookUp(_sAdd);
		try {
	    	if(mIStream.available()>=bytes){
    			byte[] readBuff = new byte[bytes];
	    		mIStream.read(readBuff, 0, bytes);
	    		tmpBuff = readBuff;
		    }

		} catch (IOException | NullPointerException e) {
			logSpecific(e.toString(), new BTHaltedE().getType());
			// Any failure, including a missing stream for this address, logs with BTHaltedE and
			// closes the mapped socket if there is one.
			connectionLost(mSocketMap.get(mDeviceMap.get(_sAdd)));
		}
        return tmpBuff;
	}
	
	public boolean write(String _sAdd, byte[] command, boolean emptyBuffer) {
		try {
	        // Discarding pending input first means bytes read afterwards arrive after this command
	        // was sent.
	        if(emptyBuffer){
				InputStream mIStream = iStreamLookUp(_sAdd);
		        mIStream.skip(mIStream.available());		
	        }
			OutputStream mOStream = oStreamLookUp(_sAdd);
	        // Returns true once write() returns without exception; a missing stream for the
	        // address is caught as null and gives false.
	        mOStream.flush();
	        mOStream.write(command);
	        return true;
		} catch (IOException | NullPointerException e) {
			logSpecific(e.toString(), new BTHaltedE().getType());
		}
		return false;
	}

	/**
	 * Drops everything pending, then reads single bytes until one equals headerStart, and each
	 * read counts one attempt. After a match it spends attempts waiting until at least nByte bytes
	 * are available, then discards nByte - 1 of them. It returns true only if attempts remain:
	 * with maxAttempts 5 and the header as the second byte, count is 2 and, given enough data, the
	 * result is true.
	 */
	public boolean allign(String _sAdd, byte headerStart, int maxAttempts, int nByte) {
		InputStream mIStream = iStreamLookUp(_sAdd);
		try {
        	int skipping = mIStream.available();	//I get the amount of data in arriving 
    		mIStream.read(new byte[skipping],0, skipping); //and I skip them
    		int count = 0;
			while(count<maxAttempts){
				count++;
				//I read bit by bit until the byte marked as start is reached   
				if(mIStream.read()==(headerStart & 0xFF)){
					skipping = mIStream.available(); // I need to register how many bytes are currently available
					// This loop polls without sleeping; each poll uses one attempt, so maxAttempts
					// also bounds how long it waits for data.
					while(skipping<=nByte-1 && count<maxAttempts){ //spend attempts while too few bytes are available
						count++;
						skipping = mIStream.available();
					}
	    			mIStream.read(new byte[nByte-1],0, nByte-1); //I discard the amount of data requested to start reading from next byte
					break;
				}
			}
			// A header matched on the very last attempt still leaves count equal to maxAttempts,
			// so it is reported as false.
			return count<maxAttempts;
		}catch (IOException | NullPointerException e){
			logSpecific(e.toString()+" "+_sAdd, new BTHaltedE().getType());
			connectionLost(mSocketMap.get(mDeviceMap.get(_sAdd)));
		}
		return false;
	}

	
	//TODO doesn't consider the socket connection
	private InputStream iStreamLookUp(String _sAdd){
		// A missing device, socket or stream at any step yields null, because HashMap.get(null)
		// returns null here; callers catch the resulting NullPointerException.
		return mIStreams.get(mSocketMap.get(mDeviceMap.get(_sAdd)));
	}
	
	//TODO doesn't consider the socket connection
	private OutputStream oStreamLookUp(String _sAdd){
		return mOStreams.get(mSocketMap.get(mDeviceMap.get(_sAdd)));
	}
	
	//Method for reset the actual state
	@Override
	public boolean reset(){
        // Closes all input streams, then output streams, then sockets, then connect threads,
        // pausing 10 ms after each and 200 ms between groups. An interrupt skips the remaining
        // closes, but the maps below are still cleared.
        try{
        	//close all the streams, sockets and threads
    		for(InputStream mNextIStr : mIStreams.values()){
    			try {
    				mNextIStr.close();
    				Thread.sleep(10);
    			} catch(IOException e){
    				logSpecific("reset() close input stream failed", new BTNotConnE().getType());
    			}
    		}
            Thread.sleep(200);
    		for(OutputStream mNextOStr : mOStreams.values()){
    			try {
    				mNextOStr.close();
    				Thread.sleep(10);
    			} catch(IOException e){
    				logSpecific("reset() close output stream failed", new BTNotConnE().getType());
    			}
    		}
            Thread.sleep(200);
    		for(BluetoothSocket mNextSkt : mSocketMap.values()){
    			try {
    				mNextSkt.close();
    				Thread.sleep(10);
    			} catch(IOException e){
    				logSpecific("reset() close socket failed", new BTNotConnE().getType());
    			}
    		}
            Thread.sleep(200);
    		for(ConnectThread mCnTh : mConnectThreads.values()){
    			mCnTh.cancel();
				Thread.sleep(10);
    		}
        } catch (InterruptedException e){
			logSpecific(e.toString(), new BTNotConnE().getType());
        }
		// Paired addresses and pending pairing requests are kept; only connection state is dropped
		// here before the base class clears the device cache.
		mSocketMap.clear();
		mConnectThreads.clear();
		mIStreams.clear();
		mOStreams.clear();
		
		return super.reset();
	}

	/**
	 * These overrides return the same placeholder values as the base class.
	 */
	@Override
	public String getState() {
		return "";

	}

	@Override
	public int getScanAttempt() {
		return 0;
	}

	@Override
	public int getConnectionAttempt() {
		return 0;
	}

}
