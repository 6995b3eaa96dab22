/*
 * Base for Bluetooth back ends that look devices up by address string and keep a shared cache of
 * BluetoothDevice objects keyed by that address. Every public address-based call first runs
 * addKnownDevice, which asks the adapter for a remote device when the address is unseen. It then
 * passes the cached object to an abstract device-level method that a subclass implements. It
 * extends Subject, owns a Handler on the main looper for delayed work, and its status getters
 * return zero or empty-string defaults unless overridden.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.ixlador.crbtandroid.LogMgr;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsBluetooth extends Subject {
	
	protected Handler mHandler;
	/******************************************
	 * REAL BLE DATA
	 *******************************************/
	protected boolean mScanning;
	/**
	 * Delay in milliseconds that BTClassic.discovery posts before cancelling a scan, so 10000
	 * gives a 10 second discovery window.
	 */
	protected static final long SCAN_PERIOD = 10000;
	protected Map<String, BluetoothDevice> mDeviceMap = null;
	protected BluetoothAdapter mAdapter;
	protected Context mContext;
	
	/**
	 * Log prefix that subclasses assign in their constructor; until then logSpecific prints "null
	 * - " before each message.
	 */
	protected String tag;
	
	/******************************************
	 * CONSTRUCTOR
	 *******************************************/
	public AbsBluetooth(BluetoothAdapter adapter, Context context) {
		// Bound to the main looper, so runnables posted here run on the UI thread no matter which
		// thread posts them.
		mHandler = new Handler(context.getMainLooper());
		mAdapter = adapter;
		mContext = context;
		mDeviceMap = new HashMap<String, BluetoothDevice>();
	}
	
	/******************************************
	 * INTERFACE FUNCTION
	 *******************************************/
	public void connect(String _sAdd) {
		//if a device known as near is present I retrieve information from the device map
		addKnownDevice(_sAdd);
		// After addKnownDevice the map always holds an entry for this address, either the earlier
		// cached object or the one just fetched from the adapter.
		connect(mDeviceMap.get(_sAdd));
	}
	
	public void logSpecific(String msg){
		LogMgr.logConsole(tag+" - "+msg);
	}
	
	public void logSpecific(String msg, int type){
		LogMgr.logConsole(tag+" - "+msg, type);
	}
	
	public void logSpecific(String msg, int type, String address){
		LogMgr.logConsole(tag+" - "+msg, type, address);
	}
	
	public void discoveryAndConnect(String _sAdd, int freq, boolean reset) {
		//if a device known as near is present I retrieve information from the device map
		addKnownDevice(_sAdd);
		discoveryAndConnect(mDeviceMap.get(_sAdd), freq, reset);
	}
	
	public void restartBT(String _sAdd) {
		addKnownDevice(_sAdd);
		restartBT(mDeviceMap.get(_sAdd));
	}
	
	public void disconnect(String _sAdd) {
		addKnownDevice(_sAdd);
		disconnect(mDeviceMap.get(_sAdd));
	}

	/**
	 * Clears only the address cache; BTClassic overrides this to close its connections first and
	 * then calls this.
	 */
	public boolean reset() {
		mDeviceMap.clear();
		return true;
	}
	
	/******************************************
	 * UTILITY FUNCTION
	 *******************************************/
	public long getLastSample() {
		return 0;
	}

	public String getState() {
		return "";
	}

	/***************************************
	 * GETTER
	 ****************************************/
	public int getScanAttempt() {
		return 0;
	}
	
	public int getStoredScanAttempt() {
		return 0;
	}

	public int getConnectionAttempt() {
		return 0;
	}
	
	/******************************************
	 * VIRTUAL FUNCTION
	 *******************************************/
	protected abstract void discoveryAndConnect(BluetoothDevice _mBltDv, int freq, boolean reset);
	
	protected abstract void connect(BluetoothDevice _mBltDv);
	
	protected abstract void restartBT(BluetoothDevice _mBltDv);
	
	protected abstract void disconnect(BluetoothDevice _mBltDv);

	/**
	 * Returns true only when the address was absent and a device was fetched and stored; an
	 * address already present keeps its first cached object and yields false.
	 */
	protected boolean addKnownDevice(String _sAdd){
		if(!mDeviceMap.containsKey(_sAdd)) {
			LogMgr.log("Adding the device as near. It was non present. "+ _sAdd);
			return addKnownDevice(mAdapter.getRemoteDevice(_sAdd));
		}
		return false;
	}
	
	protected boolean addKnownDevice(BluetoothDevice mBltDv){
		// Keyed by getAddress(), so the string and device overloads share one key space and a
		// duplicate device returns false without replacing the stored one.
		if(!mDeviceMap.containsKey(mBltDv.getAddress())){
			LogMgr.log("Near Device: "+mBltDv.getName()+" - "+mBltDv.getAddress()+" "+mBltDv.getBluetoothClass());
			mDeviceMap.put(mBltDv.getAddress(), mBltDv);
			return true;
		}
		return false;
	}
	
}
