/*
 * Provides one entry point for Bluetooth Classic and BLE device work, a filtering helper, and an
 * APK download-and-install flow. initialize must run first: it sets up ExternalNotify and the log
 * file, builds BLE and BTClassic on the default adapter, attaches this object as their observer so
 * their messages reach LogMgr, and registers a receiver that reports adapter on/off changes.
 * Almost every other public method forwards directly to mBLE or mBTClassic, which exist only after
 * initialize. Download progress is written by a background polling thread into an AtomicInteger
 * that GetDowloadProgress reads.
 */
package com.ixlador.crbtandroid;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.ixlador.crbtandroid.SpecificBT.BLE;
import com.ixlador.crbtandroid.SpecificBT.BTClassic;
import com.ixlador.crbtandroid.SpecificBT.FiltFilt;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.CRAndroidBTError;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Errors.GenericBTE;
import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Observer;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;
import com.ixlador.crbtandroid.UpdateUtils.ApkUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class CRBTAndroid extends Observer
{

	private Context mContext;
	private BLE mBLE;
	private BTClassic mBTClassic;
	private BluetoothAdapter mBluetoothAdapter;
	private FiltFilt filtFilt;
	/**
	 * getInstance creates this on its first call; because the constructor is public, other
	 * instances can still be built directly.
	 */
	public static CRBTAndroid _instance = null;

	public static CRBTAndroid getInstance()
	{
		if (_instance == null)
		{
			_instance = new CRBTAndroid();
		}
		return _instance;
	}

	/**
	 * Returns the names of the CRAndroidBTError.Type constants in declaration order, so index 0
	 * holds the first declared constant.
	 */
	public static String[] getErrorTypes() {
		CRAndroidBTError.Type[] type = CRAndroidBTError.Type.values();
		String[] values = new String[type.length];
		int i=0;
		for(CRAndroidBTError.Type t :type){
			values[i]=t.toString();
			i++;
		}
		return values;
	}

	/**
	 * Registered in initialize; only STATE_ON and STATE_OFF are sent to "activationBTCB" as "ON"
	 * or "OFF", and the transitional turning-on/turning-off states fall to default and are
	 * ignored.
	 */
	final private BroadcastReceiver mBTStateListner = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which matches no case and so sends nothing.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch(state) {
					case BluetoothAdapter.STATE_ON:
						ExternalNotify.sendMessage("activationBTCB", "ON");
						LogMgr.log("Now BT is ON!");
						break;
					case BluetoothAdapter.STATE_OFF:
						ExternalNotify.sendMessage("activationBTCB", "OFF");
						LogMgr.log("Now BT is OFF!");
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Percentage from 0 to 100, written by the download polling thread and read by
	 * GetDowloadProgress on another thread, hence the atomic type.
	 */
	private AtomicInteger progress;


	public CRBTAndroid()
	{
		super();
	}

	/**
	 * ExternalNotify is set up before any LogMgr call because every log call sends through it, and
	 * the log path is set before the first log line; the result is always true.
	 */
	public boolean initialize(Context context,boolean toResetBT,String logPath)
	{
		ExternalNotify.initialize(context);
		LogMgr.setLogPath(logPath);
		LogMgr.log("Module Init");
		mContext = context;
		// Null on devices without Bluetooth; isBTAvailable relies on this field to detect that.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBLE = new BLE(mBluetoothAdapter, mContext);
		mBTClassic = new BTClassic(mBluetoothAdapter, mContext);
		if (toResetBT)
		{
			// Only asks the user to turn Bluetooth on; it does not wait for the answer, and
			// adapter state changes arrive later through mBTStateListner.
			activateBT();
		}
		// Attaching routes every message BLE and BTClassic publish into update, which logs it.
		mBLE.attach(this);
		mBTClassic.attach(this);
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mContext.registerReceiver(mBTStateListner, filter);
		return true;
	}

	/**
	 * Forwards each observer message to LogMgr.log(String), which sends it on the "logCB" channel.
	 */
	@Override
	public void update(Subject updater, String message)
	{
		LogMgr.log(message);
	}

	/**
	 * Starts the system enable-Bluetooth prompt instead of switching the adapter on directly;
	 * FLAG_ACTIVITY_NEW_TASK lets mContext start it even when it is not an Activity.
	 */
	public void activateBT()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// The availability check reads mBluetoothAdapter, so this needs initialize to have run.
		if (this.isBTAvailable())
		{
			if (!bluetoothAdapter.isEnabled())
			{
				LogMgr.log("Bluetooth is off!");
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	}

	public boolean isBTAvailable()
	{
		if (mBluetoothAdapter == null)
		{
			LogMgr.log("Bluetooth not available on the device.",new GenericBTE().getType());
			return false;
		}
		return true;
	}

	public boolean isBLEAvailable()
	{
		ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// First looks for the system GATT service among running services; if it is not listed, the
		// feature flag below decides.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if("com.android.bluetooth.gatt.GattService".equals(service.service.getClassName()))
			{
				LogMgr.log("BLE supported on the device.");
				return true;
			}
		// since Android 8 only the app's own services are listed
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBTEnabled()
	{
		return mBluetoothAdapter.isEnabled();
	}

	public boolean reset()
	{
		return mBLE.reset();
	}

	/**
	 * The BT* methods forward their arguments unchanged to BTClassic and return its results.
	 */
	public void BTDiscovery()
	{
		mBTClassic.discovery();
	}

	public void BTPair(String macAdd)
	{
		mBTClassic.pair(macAdd);
	}

	public void BTUnPair(String macAdd)
	{
		mBTClassic.unPair(macAdd);
	}

	public void BTConnect(String macAdd)
	{
		mBTClassic.connect(macAdd);
	}

	public void BTDisconnect(String macAdd)
	{
		mBTClassic.disconnect(macAdd);
	}

	public byte[] BTRead(String macAdd,int size)
	{
		return mBTClassic.read(macAdd,size);
	}

	public boolean BTWrite(String macAdd,byte[] command,boolean emptyBuffer)
	{
		return mBTClassic.write(macAdd,command,emptyBuffer);
	}

	public boolean BTAllign(String macAdd,byte headerStart,int maxAttempts,int nByte)
	{
		return mBTClassic.allign(macAdd, headerStart, maxAttempts, nByte);
	}

	/**
	 * The BLE* and XSens/O2 methods below forward to BLE in the same way.
	 */
	public void BLEDiscoveryAndConnect(String macAddString,int freq,boolean reset)
	{
		mBLE.discoveryAndConnect(macAddString,freq,reset);
	}

	public int BLEObservedFrequency(){ return mBLE.observedFreq();}

	public void BLEConnect(String macAddString) { mBLE.connect(macAddString);}

	public void BLEDisconnect(String macAddString) { mBLE.disconnect(macAddString);}

	public void BLERestartBT(String macAddString) { mBLE.restartBT(macAddString);}

	public void BLEXSensStart() { mBLE.XSensStart();}

	public void BLEXSensStop() { mBLE.XSensStop();}

	public void BLEXSensBattery() { mBLE.XSensReadBattery();}

	public void XSensOn(){mBLE.SetXSens(true);}

	public void XSensOff(){mBLE.SetXSens(false);}

	public String GetDeviceName(){return mBLE.getDeviceName();}

	public void O2RingOn() {mBLE.SetO2Ring(true);}

	public void O2RingOff() {mBLE.SetO2Ring(false);}

	public void WriteO2InfoCmd() { mBLE.writeO2InfoPacket(); }

	public byte[] BLEGetPacket() {return mBLE.getPacket();}

	public String BLEGetO2Packet() { return mBLE.getO2Packet();}

	public void SendO2RTDataRequest() { mBLE.sendO2RTDataRequest();}

	public byte[] BLEGetBatteryPacket() {return mBLE.getBatteryPacket();}

	public void XSensPowerOff() { mBLE.powerOff(); }

	public byte[] BLEGetConnectionPacket(String macAddString) {return mBLE.getConnectionPkt(macAddString);}

	public byte[] BLEGetInfoPacket(String macAddString) {return mBLE.getInfoPkt(macAddString);}

	public boolean BLEIsXSensConnected() {return mBLE.isXSensConnected();}

	public String BLEGetState(){return mBLE.getState();}

	public String BLEGetDebugLogs(){return mBLE.getDebugLogs();}

	public int BLEGetScanAttempt(){return mBLE.getScanAttempt();}

	public int BLEGetStoredScanAttempt(){return mBLE.getStoredScanAttempt();}

	public int BLEGetConnectionAttempt(){return mBLE.getConnectionAttempt();}

	public long BLEGetLastSample(){return mBLE.getLastSample();}

	public void BLESetLogLevel(int level){ mBLE.setLogLevel(level);}

	/**
	 * Writes a debug line on each call, then returns whatever FiltFilt.doFiltfilt produces for
	 * data with the arrays b and a.
	 */
	public float[] UseFilt(float[] data, float[] b, float[] a)
	{
		Log.d("Filter","using filter");
		return FiltFilt.doFiltfilt(data,b,a);
	}

	public void DowloadUpdate(String urlString)
	{
		// Any earlier copy is deleted first so the new download is saved under the same "kari.apk"
		// name that InstallNewApk can be given.
		final File file = new File(Environment.getExternalStorageDirectory(), "Download");
		new File(file, "kari.apk").delete();
		progress =  new AtomicInteger(0);
		final DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(urlString);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "kari.apk");
		// The id from enqueue is the only link between the request and the polling thread's
		// queries.
		final long reference = manager.enqueue(request);

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isDownloading = true;
				// Polls without pausing until the status is successful or failed, or until the row
				// disappears.
				while (isDownloading) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(reference);
					Cursor cursor = manager.query(query);
					if (!cursor.moveToFirst()) { // the download was removed
						cursor.close();
						break;
					}
					int bytes_downloaded = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// Clearing the flag still lets this pass store progress, so the last value
					// read is kept.
					if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						isDownloading = false;
					}
					// The 100L makes the product long, so sizes above about 21 MB cannot overflow
					// int; e.g. 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
					int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
					progress.set(dl_progress);
					cursor.close();
				}
			}
		}).start();
	}

	public int GetDowloadProgress(){
		Log.d("AutoUpdater", "progress: " + progress.get());
		return progress.get();
	}

	/**
	 * filename is resolved inside the same Download folder DowloadUpdate writes to, so passing
	 * "kari.apk" installs that download.
	 */
	public void InstallNewApk(String filename)
	{
		Log.d("AutoUpdater", "InstallNewApk");
		final File file = new File(Environment.getExternalStorageDirectory(), "Download");
		File toInstall=new File(file, filename);
		new ApkUtils().installAPk(mContext, toInstall);
	}
}
