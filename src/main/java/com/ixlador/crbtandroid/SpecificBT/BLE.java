/*
 * Drives one Bluetooth LE sensor link on Android, from scanning to streamed samples, for three
 * device kinds chosen through SetO2Ring and SetXSens: an O2Ring, an XSens sensor, or otherwise a
 * BLEB board. discoveryAndConnect scans for the wanted address and retries on a timer. It restarts
 * the adapter when the scan count reaches a multiple of five or the adapter is off. A match calls
 * connect, which opens a GATT client and polls until the link leaves the disconnected state or
 * gives up. The GATT callback then discovers services and stores the characteristics for the
 * chosen kind, and chains writes and notification enables through onCharacteristicWrite and
 * onDescriptorWrite until data streams in. Incoming values land in shared fields and the data
 * bank, which the getters read, while state and debugLogs hold string status for the caller.
 */
package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlador.crbtandroid.SpecificBT.Utilities.BLEDataBank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// The actual implementation of a single Bluetooth connection flow.
public class BLE extends AbsBluetooth {
    //TODO: I should redo all of this with Thread.sleep(xx)

    
    //O2Ring service and characteristic
    public static final UUID service_uuid_O2RING = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    /**
     * Characteristic on the O2Ring service that receives request packets; onServicesDiscovered
     * stores it in main_cvc.
     */
    public static final UUID write_uuid_O2RING = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");

    /**
     * Characteristic whose notifications carry the O2Ring reply; it is stored in cvc_bbc5, and
     * each notified chunk is appended as hex to O2DataPacket.
     */
    public static final UUID notify_uuid_O2RING = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");

    /**
     * 256-entry lookup indexed by the running value XORed with the next byte; sendO2RTDataRequest
     * folds the first seven bytes of its request through it to fill the eighth.
     */
    private static final char[] Table_CRC8 = {
            0x00, 0x07, 0x0E, 0x09, 0x1C, 0x1B, 0x12, 0x15, 0x38, 0x3F, 0x36, 0x31, 0x24, 0x23, 0x2A, 0x2D,
            0x70, 0x77, 0x7E, 0x79, 0x6C, 0x6B, 0x62, 0x65, 0x48, 0x4F, 0x46, 0x41, 0x54, 0x53, 0x5A, 0x5D,
            0xE0, 0xE7, 0xEE, 0xE9, 0xFC, 0xFB, 0xF2, 0xF5, 0xD8, 0xDF, 0xD6, 0xD1, 0xC4, 0xC3, 0xCA, 0xCD,
            0x90, 0x97, 0x9E, 0x99, 0x8C, 0x8B, 0x82, 0x85, 0xA8, 0xAF, 0xA6, 0xA1, 0xB4, 0xB3, 0xBA, 0xBD,
            0xC7, 0xC0, 0xC9, 0xCE, 0xDB, 0xDC, 0xD5, 0xD2, 0xFF, 0xF8, 0xF1, 0xF6, 0xE3, 0xE4, 0xED, 0xEA,
            0xB7, 0xB0, 0xB9, 0xBE, 0xAB, 0xAC, 0xA5, 0xA2, 0x8F, 0x88, 0x81, 0x86, 0x93, 0x94, 0x9D, 0x9A,
            0x27, 0x20, 0x29, 0x2E, 0x3B, 0x3C, 0x35, 0x32, 0x1F, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0D, 0x0A,
            0x57, 0x50, 0x59, 0x5E, 0x4B, 0x4C, 0x45, 0x42, 0x6F, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7D, 0x7A,
            0x89, 0x8E, 0x87, 0x80, 0x95, 0x92, 0x9B, 0x9C, 0xB1, 0xB6, 0xBF, 0xB8, 0xAD, 0xAA, 0xA3, 0xA4,
            0xF9, 0xFE, 0xF7, 0xF0, 0xE5, 0xE2, 0xEB, 0xEC, 0xC1, 0xC6, 0xCF, 0xC8, 0xDD, 0xDA, 0xD3, 0xD4,
            0x69, 0x6E, 0x67, 0x60, 0x75, 0x72, 0x7B, 0x7C, 0x51, 0x56, 0x5F, 0x58, 0x4D, 0x4A, 0x43, 0x44,
            0x19, 0x1E, 0x17, 0x10, 0x05, 0x02, 0x0B, 0x0C, 0x21, 0x26, 0x2F, 0x28, 0x3D, 0x3A, 0x33, 0x34,
            0x4E, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5C, 0x5B, 0x76, 0x71, 0x78, 0x7F, 0x6A, 0x6D, 0x64, 0x63,
            0x3E, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2C, 0x2B, 0x06, 0x01, 0x08, 0x0F, 0x1A, 0x1D, 0x14, 0x13,
            0xAE, 0xA9, 0xA0, 0xA7, 0xB2, 0xB5, 0xBC, 0xBB, 0x96, 0x91, 0x98, 0x9F, 0x8A, 0x8D, 0x84, 0x83,
            0xDE, 0xD9, 0xD0, 0xD7, 0xC2, 0xC5, 0xCC, 0xCB, 0xE6, 0xE1, 0xE8, 0xEF, 0xFA, 0xFD, 0xF4, 0xF3
    };

    /**
     * Rolling sequence byte appended to each stored sample packet; being a byte it wraps from 127
     * to -128, so it marks order and gaps but not absolute counts.
     */
    private byte counter;

    private BluetoothLeScanner mScanner;
    /**
     * Requested sample rate, kept so timer retries and reconnects reuse it and so
     * onDescriptorWrite can derive the rate byte of the BLEB configuration packet.
     */
    private int freq;

    // state machine variables
    private String state;
    /**
     * Set by the XSens path of writePacket, by its exception handler and by the O2Ring writers;
     * isXSensConnected reads it as its answer.
     */
    private boolean beingWritten = false;
    /**
     * Selects the XSens branches in discovery, notification and write handling; isO2Ring is
     * checked before it in onServicesDiscovered, onCharacteristicChanged and onDescriptorWrite.
     */
    private boolean IsXSens = false;
    /**
     * Created on the first connection and keyed by device address.
     */
    private Map<String, BluetoothGatt> mDeviceGattMap = null;
    /**
     * Latest value per device address and characteristic UUID string, read back through
     * getCharacteristicValue.
     */
    private BLEDataBank mDataBank = new BLEDataBank();
    /**
     * Set once the scan sees the target address; it stops later scan results from connecting again
     * and stops the scan timer from retrying.
     */
    private boolean found = false;
    /**
     * Scans started since the last match; the timer uses it to decide when to restart the adapter,
     * and a match copies it to stored_scan_attempt and zeroes it.
     */
    private int scan_attempt = 0;
    /**
     * Attempt count saved at the last match.
     */
    private int stored_scan_attempt = 0;
    /**
     * Counts GATT connection tries inside connect; set back to zero only when connect gives up.
     */
    private int conn_attempt = 0;
    /**
     * Limits the byte-0 log line to the first info packet received.
     */
    private boolean logged_fw = false;
    /**
     * Reset mode from discoveryAndConnect: when true, the BLEB setup writes a different command
     * instead of enabling notifications, and a dropped link is not rescanned automatically.
     */
    private boolean reset = false;
    // set by disconnect, so the disconnection it asked for is not followed by a new scan
    private boolean disconnectRequested = false;
    /**
     * Wall-clock time of the last BLEB bbc5 or XSens stream notification.
     */
    private long lastSample = 0;
    /**
     * Above zero, each BLEB bbc5 packet is logged in hex.
     */
    private int logLevel = 0;

    // scan setup variable
    private ScanCallback mScanCallback;

    // connection kill
    private BroadcastReceiver mReceiver = null;


    //var to keep track of devices in Unity
    private String deviceName = "";
    /**
     * Most recent status message for getDebugLogs; each step overwrites the previous one.
     */
    private String debugLogs;

    // for the data packet
    private byte[] dataPacket = null;
    /**
     * Last XSens battery value, from a notification, a read callback or readCharacteristic.
     */
    private byte[] batteryPacket = null;
    /**
     * Arrival times of recent packets, pruned to about the last second on each new arrival so that
     * its size can serve as observedFreq.
     */
    private ArrayList<Long> pck_times;

    //Var to know if O2Ring or BLEB / XSens are connected
    private boolean isO2Ring = false;

    //Var to store data received from O2Ring
    private String O2DataPacket = "";

    // GATT services mapped to UUID
    BluetoothGattCharacteristic deviceControl_cvc = null;
    /**
     * Characteristic that command packets are written to; discovery sets it for each device kind.
     */
    BluetoothGattCharacteristic main_cvc = null;
    /**
     * Notifying characteristic for the sample stream of whichever device kind was discovered.
     */
    BluetoothGattCharacteristic cvc_bbc5 = null;
    /**
     * Found only for XSens; getBatteryPacket returns null while it is unset.
     */
    BluetoothGattCharacteristic battery_cvc = null;

    // this is the device's bluetooth adapter
    BluetoothAdapter mAdapter = null;
    /**
     * Current GATT client from connectGatt; connect replaces it on each retry, and every read,
     * write and descriptor call goes through it.
     */
    BluetoothGatt mBluetoothGatt = null;

    /**
     * mAdapter comes from getDefaultAdapter rather than the argument, which is only passed to the
     * superclass.
     */
    public BLE(BluetoothAdapter adapter, Context context) {
        super(adapter, context);

        this.tag = "";
        this.beingWritten = false;

        // retrieve the device Adapter and make sure it is enabled
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // enable() only requests the change and returns before the adapter is on.
        if (!mAdapter.isEnabled())
            mAdapter.enable();

        mScanner = mAdapter.getBluetoothLeScanner();

        logSpecific("Sub module creation");
        // Starting point of the string state machine, which moves through not_connected, scanning,
        // connecting and connected.
        state = "not_connected";
        debugLogs = "";
        pck_times = new ArrayList<>();
        O2DataPacket = "";
    }

    /**
     * Starts one timed scan for the target device's address. Each call bumps scan_attempt. After a
     * match, the delayed runnable only stops the scan; otherwise it calls this method again or
     * restartBT, so a missing device keeps being searched for until it is found.
     */
    @Override
    public void discoveryAndConnect(BluetoothDevice device, int freq, boolean reset) {
        logSpecific("Start BLE Discovery And Connect");
        // Cleared so the new scan can match again.
        found = false;
        this.freq = freq;
        this.reset = reset;

        if (!mAdapter.isEnabled())
            mAdapter.enable();

        // Fetched again on each call, so a scan after restartBT uses the scanner of the re-enabled
        // adapter.
        mScanner = mAdapter.getBluetoothLeScanner();

        // Built anew on each call and kept in mScanCallback so that stopScan receives the same
        // callback object that startScan did.
        mScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device_res = result.getDevice();

                logSpecific("ScanResult - Results " + result.getDevice().toString());
                debugLogs = "ScanResult - Results " + result.getDevice().toString();

                // Broadcast a found-device intent for newly known devices, unless running inside the Unity player activity
                boolean isUnityContext = mContext.getClass().getName().equals("com.unity3d.player.UnityPlayerActivity");
                if(addKnownDevice(device_res) && !isUnityContext){
                    Intent deviceFound = new Intent("com.ixlador.crbtapp.ble.found");
                    deviceFound.putExtra(BluetoothDevice.EXTRA_DEVICE, device_res);
                    mContext.sendBroadcast(deviceFound);
                }

                // Matches by address; found guards against a second report of the same device
                // arriving before stopScan takes effect.
                if (device_res.getAddress().equals(device.getAddress()) && !found) {
                    found = true;
                    mScanner.stopScan(mScanCallback);
                    state = "connecting";
                    logSpecific("Discovered, now connect: " + result.getDevice().toString());
                    debugLogs = "Discovered, now connect: " + result.getDevice().toString();
                    // connect blocks this scan callback while it polls the connection state.
                    connect(device);

                    // Keeps the attempt count of the successful search for getStoredScanAttempt
                    // before zeroing it for the next search.
                    stored_scan_attempt = scan_attempt;
                    scan_attempt = 0;
                }
            }

            // Batch results are only logged; matching happens in onScanResult.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                logSpecific("BatchScanResult " + results.size());
                for (ScanResult result : results) {
                    logSpecific("BatchScanResult - Results" + result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                logSpecific("Scan Failed - Error Code: " + errorCode, 0);
                debugLogs = "Scan Failed - Error Code: " + errorCode;
                // No retry is queued here, and the timer runnable does not retry either, because
                // state is no longer scanning when it runs.
                state = "not_connected";
            }
        };

        // Ends this scan after SCAN_PERIOD; when nothing matched and the state is still scanning,
        // it retries with the stored freq and reset.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanning = false;

                if (mScanner != null && mAdapter.isEnabled())
                    mScanner.stopScan(mScanCallback);
                else if (mScanner != null && !mAdapter.isEnabled()) {
                    // If the adapter went off, this only requests that it be turned back on
                    // instead of stopping the scan.
                    BluetoothAdapter.getDefaultAdapter().enable();
                }
                logSpecific("stop scanning - callback");
                debugLogs = "stop scanning - callback";

                // Worked case: after the first scan scan_attempt is 1 when this runs, so scans 1
                // to 4 retry directly, and the fifth, seeing 5, restarts the adapter first. A
                // disabled adapter forces the restart at any count.
                if (!found && state == "scanning") {
                    logSpecific("sensor not found: restarting (" + scan_attempt + ")");

                    // restart the whole adapter every 5 scans, or if it got disabled
                    if (scan_attempt % 5 == 0 || !mAdapter.isEnabled()) {
                        restartBT(device);
                    } else {
                        discoveryAndConnect(device, BLE.this.freq, BLE.this.reset);
                    }
                }
            }
        }, SCAN_PERIOD);

        mScanning = true;
        mScanner.startScan(mScanCallback);
        state = "scanning";

        // Counted after the scan starts, so the runnable posted above sees this scan included in
        // the count.
        scan_attempt++;
    }

    /**
     * Power-cycles the adapter and then resumes the search. A one-off receiver re-enables the
     * adapter when it reports off. Once the adapter reports on, the receiver unregisters itself
     * and calls discoveryAndConnect with the stored freq and reset.
     */
    @Override
    public void restartBT(BluetoothDevice device) {
        logSpecific("restarting BT");
        mScanner.stopScan(mScanCallback);

        // The guard keeps a single receiver registered even if restartBT is called again before a
        // cycle completes.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                   // Runs for every adapter state broadcast; the local int named state declared
                   // below shadows this field for the rest of the method.
                   state = "not_connected";
                   final String action = intent.getAction();
                   if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                       final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                       switch (state) {
                           case BluetoothAdapter.STATE_OFF:
                               BluetoothAdapter.getDefaultAdapter().enable();
                               break;
                           case BluetoothAdapter.STATE_ON:
                               logSpecific("restart complete");
                               // Unregistering before rescanning means later adapter changes no
                               // longer reset state.
                               context.unregisterReceiver(this);
                               mReceiver = null;
                               discoveryAndConnect(device, freq, reset);
                           break;
                        }
                   }
               }
            };
            // Registered before the adapter is disabled, so the off transition is observed.
            mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
       }

        //When this is finished, it chains the calling of discoveryAndConnect
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    /**
     * Opens a GATT client and blocks, polling BluetoothManager, until the GATT state leaves
     * disconnected (connecting counts). From conn_attempt 0, the first try makes it 1. If five
     * seconds pass while still disconnected, the client is closed, a new connectGatt is issued and
     * the count becomes 2. Since 2 exceeds 1, the count is zeroed and the method returns without
     * waiting for that second try.
     */
    @Override
    protected void connect(BluetoothDevice device) {
        logSpecific("Connect");
        // Cleared so an unexpected drop on this new link triggers the automatic rescan in
        // onConnectionStateChange.
        disconnectRequested = false;
        conn_attempt++;
        // autoConnect false requests a direct connection attempt; results arrive on mGattCallback.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        int connectionState = BluetoothProfile.STATE_DISCONNECTED;
        int connectionStatePrev = BluetoothProfile.STATE_DISCONNECTED;

        long startTimer = System.currentTimeMillis();

        // BLEB connection stuff
        while (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            // Logs only transitions, not every poll.
            if (connectionState != connectionStatePrev)
                logSpecific("connection state: " + connectionState);

            // re-do connection after 5 seconds, 2 times max
            if (System.currentTimeMillis() - startTimer > 5000) {
                // The stalled client is disconnected and closed before a new one is created.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();

                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

                startTimer = System.currentTimeMillis();
                conn_attempt++;

                logSpecific("restarting connection; attempt: " + conn_attempt);
                debugLogs = "restarting connection; attempt: " + conn_attempt;

                if (conn_attempt > 1) {
                    debugLogs = "could not connect after 2 attempts";
                    logSpecific("could not connect after 2 attempts");
                    conn_attempt = 0;
                    return;
                }
            }

            connectionStatePrev = connectionState;
        }
    }

    /**
     * For XSens, first writes the same command that XSensStop sends, then asks GATT to disconnect.
     * disconnectRequested makes onConnectionStateChange skip its rescan, and that callback closes
     * the client when the disconnected state arrives.
     */
    @Override
    protected void disconnect(BluetoothDevice device) {
        if (IsXSens && main_cvc != null)
            writePacket(main_cvc, "010002");

        // When no client exists, state and deviceName are left as they were.
        if (mAdapter == null || mBluetoothGatt == null) {
            logSpecific("BluetoothAdapter not initialized");
            debugLogs = "BluetoothAdapter not initialized";
            return;
        }

        disconnectRequested = true;
        mBluetoothGatt.disconnect();

        state = "not_connected";
        deviceName = "";
    }

    /**
     * Converts a hex string to bytes, puts them on the characteristic and asks GATT to write it,
     * retrying because writeCharacteristic returns false while the request cannot be queued. The
     * log suffix is characters 4 to 7 of the UUID, e.g. bbc1 for
     * 0000bbc1-0000-1000-8000-00805f9b34fb.
     */
    public void writePacket(BluetoothGattCharacteristic characteristic, String hex_message) {
        logSpecific("Writing packet " + hex_message + characteristic.getUuid().toString().substring(4,8));
        debugLogs = "Writing packet " + hex_message + characteristic.getUuid().toString().substring(4, 8);

        try {
            characteristic.setValue(hexStringToByteArray(hex_message));

            boolean writeSuccess = false;
            // XSens path: up to ten tries, each after a one-second sleep, so a call can block its
            // thread for up to ten seconds, including the GATT callback thread when called from
            // onServicesDiscovered. The first accepted write sets beingWritten and the connected
            // state.
            if (IsXSens) {
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(1000);
                    writeSuccess = mBluetoothGatt.writeCharacteristic(characteristic);
                    logSpecific("Writing n." + i + ", success: " + writeSuccess);
                    if (writeSuccess) {
                        beingWritten = true;
                        state = "connected";
                        return;
                    }
                }
                // All ten tries were refused.
                beingWritten = false;
            }
            else {  // this is NDOF
                // Other devices: up to ten immediate tries, stopping at the first accepted one;
                // beingWritten is not touched on this path.
                for (int i = 0; i < 10 && !writeSuccess; i++) {
                    writeSuccess = mBluetoothGatt.writeCharacteristic(characteristic);
                    logSpecific("ndof " + (writeSuccess ? "written" : " write ko"));
                }
            }

        } catch (Exception e) {
            logSpecific("Write gave an exception: " + e);
            // Covers an InterruptedException from the sleep and any failure in conversion or
            // writing.
            beingWritten = false;
        }
    }

    /**
     * Issues no GATT read; it copies the value the characteristic currently holds into
     * batteryPacket.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mAdapter == null || mBluetoothGatt == null) {
            // Without a client, the failure text goes into state rather than debugLogs.
            state = "BluetoothAdapter not initialized";
            return ;
        }

        try {
                batteryPacket = characteristic.getValue();
            } catch (Exception e) {
                batteryPacket = null;
                logSpecific("Error while reading " + characteristic.getUuid().toString().substring(4,7) + ", the error was: " +  e.getMessage());
            }
    }

    /**
     * Starts XSens streaming. First, it turns off battery notifications when
     * RetrieveIfIsNotification reports them on. Then, if main_cvc is the XSens measurement-control
     * characteristic, it writes the start command and enables notifications on cvc_bbc5. Any
     * failure, such as a characteristic still null before discovery, is only logged.
     */
    public void XSensStart() {
        try {
            if (RetrieveIfIsNotification(battery_cvc)) {
                setNotificationOff(battery_cvc);
            }

            if (main_cvc.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                // write measurement
                writePacket(main_cvc, "010102");
                // enable notification
                setNotificationOn(cvc_bbc5);
            } 
        } catch (Exception e) {
            logSpecific("Starting XSens gave an exception: " + e);
        }
    }

    /**
     * Writes the stop command only when main_cvc is the XSens measurement-control characteristic;
     * otherwise nothing is written and beingWritten keeps its previous value, which
     * isXSensConnected then reports.
     */
    public void XSensStop() {
        try {
            if (main_cvc != null) {
                if (main_cvc.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93"))
                    // stop measurement
                    // disable notification on bbc5 not necessary
                    writePacket(main_cvc, "010002");                                                          
            }
        } catch (Exception e) {
            logSpecific("Stopping XSens gave an exception: " + e);
        }
    }

    public void XSensReadBattery() {
        // Refreshes batteryPacket from the value battery_cvc currently holds.
        readCharacteristic(battery_cvc);
    }

    /**
     * Enables notifications locally with setCharacteristicNotification, then on the peripheral by
     * writing the enable value to the 0x2902 client characteristic configuration descriptor, with
     * up to ten tries. The write completes in onDescriptorWrite, which drives the next setup step.
     * If the characteristic has no such descriptor, the exception is logged.
     */
    public void setNotificationOn(BluetoothGattCharacteristic charc) {
        logSpecific("Setting notification ON on " + charc.getUuid().toString());
        debugLogs = "Setting notification ON on " + charc.getUuid().toString();

        try {
            boolean success = false;
            mBluetoothGatt.setCharacteristicNotification(charc, true);

            BluetoothGattDescriptor descr = charc.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // retry up to 10 times until the descriptor write is accepted
            for (int i = 0; i < 10 && !success; i++) {
                success = mBluetoothGatt.writeDescriptor(descr);
            }

        } catch (Exception e) {
            logSpecific("Setting the notification ON gave an exception: " + e);
        }
    }

    private boolean RetrieveIfIsNotification(BluetoothGattCharacteristic charc) {
         // Reads the descriptor's cached value; no GATT read is issued.
         return charc.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue() == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    }

    //Disables notifications on the given characteristic.
    public void setNotificationOff(BluetoothGattCharacteristic charc) {
        logSpecific("Setting notification OFF on " + charc.getUuid().toString());

        try {
            boolean success = false;
            // Mirrors setNotificationOn: the local flag goes off, then the disable value is
            // written to the same descriptor with up to ten tries.
            mBluetoothGatt.setCharacteristicNotification(charc, false);

            BluetoothGattDescriptor descr = charc.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descr.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            for(int i = 0; i < 10 && !success; i++) {
                success = mBluetoothGatt.writeDescriptor(descr);
            }
        } catch (Exception e) {
            logSpecific("Setting the notification OFF gave an exception: " + e);
        }
    }

    /**
     * Two hex digits per byte, high nibble first; e.g. "010102" gives {0x01, 0x01, 0x02}, and "a1"
     * gives (byte) 0xA1, which is -95. An odd-length input throws on its last pair, and
     * writePacket catches that exception.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public byte[] getCharacteristicValue(String deviceId, String characteristicUUID) {
        // Looks up the last stored bytes by device address and UUID string, as filled by
        // onCharacteristicChanged.
        return mDataBank.getData(deviceId, characteristicUUID);
    }


    //Retrieve frequency from counting packets received
    public int observedFreq() {
        // Count of the packets that had arrived within 1016 ms of the latest packet, plus that
        // packet; e.g. a steady 50 Hz stream holds about 51 entries. The list is pruned only when
        // a packet arrives, so the count stays frozen after the stream stops.
        return pck_times.size();
    }

    //Sends the info packet to the O2Ring, retrying up to 10 times.
    public void writeO2InfoPacket(){
        // Fixed eight-byte frame: the header and tail bytes are set here, and bytes 3 to 6 stay
        // zero. Unlike sendO2RTDataRequest, its last byte is a constant, not computed. main_cvc
        // must already have been set by discovery.
        byte[] infoPacket = new byte[8];
        infoPacket[0] = (byte) 0xAA;
        infoPacket[1] = (byte) 0x14;
        infoPacket[2] = (byte) 0xEB;
        infoPacket[7] = (byte) 0xC6;

        main_cvc.setValue(infoPacket);

        boolean success = false;
        for(int i = 0; i < 10 && !success; i++) {
            success = mBluetoothGatt.writeCharacteristic(main_cvc);
        }

        // Reflects only whether a write was queued, not any reply from the device.
        beingWritten = success;

    }

    //This sends a request for a new packet. Every time a request is sent, entire O2DataPacket is reset.
    public void sendO2RTDataRequest(){
        logSpecific("Requesting a new packet for the O2Ring and resetting DataPacket");
        debugLogs = "Requesting a new packet for the O2Ring";
        // Cleared first so the notifications answering this request build a fresh hex string for
        // getO2Packet.
        O2DataPacket = "";
        byte[] rtDataReqPacket = new byte[8];

        rtDataReqPacket[0] = (byte) 0xAA;
        rtDataReqPacket[1] = (byte) 0x17;
        rtDataReqPacket[2] = (byte) 0xE8;
        //Last byte is CRC.

        byte crc = 0;
        // Covers bytes 0 to 6 only; byte 7, still zero, then receives the result.
        for (int i = 0; i < rtDataReqPacket.length - 1; i++)  {
            crc = (byte) Table_CRC8[(crc ^ rtDataReqPacket[i]) & 0xff];
        }
        rtDataReqPacket[7] = crc;

        if(main_cvc == null)
        {
            logSpecific("Writing characteristic is null!");
            return;
        }

        main_cvc.setValue(rtDataReqPacket);

        boolean success = false;
        for(int i = 0; i < 10 && !success; i++)
        {
            success = mBluetoothGatt.writeCharacteristic(main_cvc);
            debugLogs = "Request result: " + success;
        }

        beingWritten = success;
    }

    /// Get things
    public byte[] getConnectionPkt(String deviceId) {
        // bbc5 values in the bank carry the counter byte appended in onCharacteristicChanged.
        return getCharacteristicValue(deviceId, "0000bbc5-0000-1000-8000-00805f9b34fb");
    }

    public byte[] getInfoPkt(String deviceId) {
        // bbc2 values are stored as received, without the counter byte.
        return getCharacteristicValue(deviceId, "0000bbc2-0000-1000-8000-00805f9b34fb");
    }

    /// Public methods to access state, for Unity debugs
    @Override
    public String getState() {
        return state;
    }

    public String getDeviceName(){
        return deviceName;
    }

    public void SetXSens(boolean xSens){
        IsXSens = xSens;
    }

    public void SetO2Ring(boolean isO2Ring) {
        this.isO2Ring = isO2Ring;
    }

    // main function      
    public byte[] getPacket() {
        // Last raw notification value for O2Ring and XSens; BLEB samples go only to the data bank.
        return dataPacket;
    }

    ///Return datapacket for the O2Ring
    public String getO2Packet() {
        // O2DataPacket holds three characters per byte ("AB "), so 61 characters means at least 21
        // bytes received. Characters 21 to 58 are the hex of bytes 7 to 19: thirteen bytes,
        // single-spaced, with no trailing space. Before that point it returns an empty string; the
        // buffer is cleared only by the next request, not here.
        if (O2DataPacket.length() >= 61) {
            String res = O2DataPacket.substring(21, 59);

            debugLogs = "Received packet: " + res;
            logSpecific("Received packet: " + res);
            return res;
        }
        return "";
    }

    //Return the battery packet, temporarily only for Xsens
    public byte[] getBatteryPacket() {
        if (battery_cvc == null)
            return null;

        return batteryPacket;
    }

    // ****************** Shutdown ****************** //
    public void powerOff() {
        // XSens only: a 32-byte frame, with its first three bytes set and the rest zero, goes to
        // deviceControl_cvc in a single write attempt. Whether the write was queued is the only
        // feedback.
        if (IsXSens) {
            byte[] msg = new byte[32];
            msg[0] = 0x02;
            msg[1] = 0x00;
            msg[2] = 0x01;

            deviceControl_cvc.setValue(msg);
            debugLogs = "Operation done: " + mBluetoothGatt.writeCharacteristic(deviceControl_cvc);
        }
    }

    @Override
    public int getScanAttempt() {
        return scan_attempt;
    }

    // stopping the measurement doubles as a connection probe
    public boolean isXSensConnected() {
        try {
            XSensStop();
            // Whether the stop command was accepted for writing is taken as the connection answer.
            if (beingWritten) {
                logSpecific("sensor is connected");
                return true;
            }
            logSpecific("sensor isn't connected");
            return false;
        } catch (Exception e) {
            logSpecific("Exception " + e);
            state = "not_connected";
            return false;
        }
    }

    public String getDebugLogs() {
        return debugLogs;
    }

    @Override
    public int getStoredScanAttempt() {
        // Reports the larger of the current search count and the count that led to the last match.
        return Math.max(scan_attempt, stored_scan_attempt);
    }

    @Override
    public int getConnectionAttempt() {
        return conn_attempt;
    }

    @Override
    public long getLastSample() {
        return lastSample;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    //  callback used to create the BD data structure at the first data retrieval -
    // the actual data retrieval is triggered by the notification and writing of the OUTPUT_MEASURE characteristic
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Uppercase digits for bytesToHex.
        final protected char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logSpecific("Connection State Change");
            String deviceAddress = gatt.getDevice().getAddress();
            // On connect: marks the state connected, remembers the client by address and starts
            // service discovery, whose result comes to onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mDeviceGattMap == null) {
                    mDeviceGattMap = new HashMap<>();
                }
                state = "connected";
                mDeviceGattMap.put(deviceAddress, gatt);
                logSpecific("Connected Peripheral " + deviceAddress);
                debugLogs = "Connected Peripheral " + deviceAddress;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is closed on this callback, so connect must create a new one for the
                // next link.
                gatt.close();
                logSpecific("Disconnected Peripheral " + deviceAddress);
                state = "not_connected";
                // Automatic rescan, by address string, for BLEB and O2Ring drops; it is skipped
                // for XSens, in reset mode, and for a drop requested by disconnect.
                if (!IsXSens && !reset && !disconnectRequested) {
                    discoveryAndConnect(deviceAddress, freq, reset);
                }
            }
        }

        @Override
        // new services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A non-success status is ignored: no state change and no retry.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logSpecific("Services Discovered");
                debugLogs = "Services Discovered";

                List<BluetoothGattService> mBluetoothGattServices = mBluetoothGatt.getServices();

                if (mBluetoothGattServices != null) {
                    //Device is an O2ring, so only connecting the O2Ring service
                    if(isO2Ring){
                        // O2Ring path: the first service matching the O2Ring UUID supplies
                        // main_cvc and the notifying characteristic, and the return skips the
                        // remaining checks. If no service matches, nothing is set.
                        for (BluetoothGattService mBluetoothGattService : mBluetoothGattServices){
                            debugLogs = "Services are not null, found " + mBluetoothGattService.getUuid().toString();
                            if(mBluetoothGattService.getUuid().toString().equalsIgnoreCase(service_uuid_O2RING.toString()))
                            {
                                debugLogs = "Found O2Ring Service";
                                deviceName = "O2Ring";
                                List<BluetoothGattCharacteristic> chars = mBluetoothGattService.getCharacteristics();

                                for(BluetoothGattCharacteristic characteristic : chars)
                                {
                                    //O2Ring write characteristic
                                    if(characteristic.getUuid().toString().equalsIgnoreCase(write_uuid_O2RING.toString())){
                                        logSpecific("Found and saved write characteristic: " + characteristic.getUuid().toString());
                                        debugLogs = "Found and saved write characteristic: " + characteristic.getUuid().toString();
                                        main_cvc = characteristic;
                                    }
                                    //O2Ring notify characteristic, used to retrieve the O2Ring data packet
                                    if(characteristic.getUuid().toString().equalsIgnoreCase(notify_uuid_O2RING.toString())){
                                        cvc_bbc5 = characteristic;
                                        // The resulting onDescriptorWrite sends the first
                                        // real-time request.
                                        setNotificationOn(cvc_bbc5);
                                    }

                                }

                                state = "connected";
                                return;
                            }
                        }
                    }
                    else if (!IsXSens) {
                        // BLEB path: walks every characteristic of every service looking for bbc5
                        // (stream), bbc2 (info) and bbc1 (commands); a later match overwrites an
                        // earlier one.
                        Iterator<BluetoothGattService> iter = mBluetoothGattServices.iterator();
                        deviceName = "BLEB";
                        logSpecific("Checking BLEB services");
                        // battery is a local variable, so the BLEB info characteristic never
                        // reaches battery_cvc or getBatteryPacket.
                        BluetoothGattCharacteristic battery = null;

                        while (iter.hasNext()) {
                            BluetoothGattService g = iter.next();
                            logSpecific("Check service " + g.getUuid().toString());

                            for (BluetoothGattCharacteristic charc : g.getCharacteristics()) {
                                logSpecific("Characteristic " + charc.getUuid());
                                if (charc.getUuid().toString().equals("0000bbc5-0000-1000-8000-00805f9b34fb")) {
                                    cvc_bbc5 = charc;
                                }

                                if (charc.getUuid().toString().equals("0000bbc2-0000-1000-8000-00805f9b34fb")) {
                                    battery = charc;
                                }

                                if (charc.getUuid().toString().equals("0000bbc1-0000-1000-8000-00805f9b34fb")) {
                                    main_cvc = charc;
                                }
                            
                            }
                            logSpecific("Startup: reset? " + reset);
                        }
                        
                        // Normal setup chain: enabling bbc2 notifications leads onDescriptorWrite
                        // to write the rate packet to bbc1, and the accepted write leads
                        // onCharacteristicWrite to enable bbc5 notifications.
                        if (!reset) {
                            logSpecific("going to set notification on battery char");
                            setNotificationOn(battery);
                        }
                        else {
                            // Reset mode writes this command instead; onCharacteristicWrite then
                            // does not enable bbc5, because reset is set.
                            writePacket(main_cvc, "a102000000000000");
                        }

                    } else {
                        // XSens path: takes the stream and measurement-control characteristics
                        // from one service, the battery characteristic from a second and the
                        // device-control characteristic from a third.
                        Iterator<BluetoothGattService> iter = mBluetoothGattServices.iterator();
                        deviceName = "XSens";
                        logSpecific("Checking XSens services");

                        while (iter.hasNext()) {
                            BluetoothGattService g = iter.next();
                            logSpecific("Check service " + g.getUuid().toString());

                            if (g.getUuid().toString().equalsIgnoreCase("15172000-4947-11e9-8646-d663bd873d93")) {
                                for (BluetoothGattCharacteristic charc : g.getCharacteristics()) {
                                    if (charc.getUuid().toString().equalsIgnoreCase("15172003-4947-11e9-8646-d663bd873d93")) {
                                        cvc_bbc5 = charc;
                                    }

                                    // The same command XSensStop writes is sent as soon as this
                                    // characteristic is found. Once accepted,
                                    // onCharacteristicWrite enables notifications on cvc_bbc5, and
                                    // the following onDescriptorWrite requests a battery read.
                                    if (charc.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                                        main_cvc = charc;
                                        // saves the new data measuring
                                        writePacket(main_cvc, "010002");
                                    }
                                }
                            }

                            else if (g.getUuid().toString().equalsIgnoreCase("15173000-4947-11e9-8646-d663bd873d93")) {
                                for (BluetoothGattCharacteristic charc : g.getCharacteristics()) {
                                    if (charc.getUuid().toString().equalsIgnoreCase("15173001-4947-11e9-8646-d663bd873d93")) {
                                        battery_cvc = charc;


                                    }
                                }
                            }
                            else if(g.getUuid().toString().equalsIgnoreCase("15171000-4947-11e9-8646-d663bd873d93")){
                                for(BluetoothGattCharacteristic charc : g.getCharacteristics()){
                                    if(charc.getUuid().toString().equalsIgnoreCase("15171002-4947-11e9-8646-d663bd873d93")){
                                        deviceControl_cvc = charc;
                                        debugLogs = "found device control characteristic";
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Reached when getServices returns null, not when the status fails.
                    logSpecific("Error Service Discovery " + status, 0);
                    state = "not_connected";
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only XSens battery reads are kept; this one answers the read that onDescriptorWrite
            // requests.
            if (characteristic.getUuid().toString().equalsIgnoreCase("15173001-4947-11e9-8646-d663bd873d93")) {
                batteryPacket = characteristic.getValue();
            }
        }

        // Three characters per byte: two uppercase digits and a space, e.g. {0x0A, (byte) 0xFF}
        // gives "0A FF " with a trailing space; getO2Packet relies on this width.
        public String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 3];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 3] = HEX_ARRAY[v >>> 4];
                hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
                hexChars[j*3 + 2] = ' ';
            }
            return new String(hexChars);
        }

        @Override
        // the data stored in the characteristic changed 
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // O2Ring notifications are appended as hex, so a reply split over several
            // notifications accumulates until sendO2RTDataRequest clears it.
            if(deviceName == "O2Ring" || isO2Ring){
                debugLogs = "Characteristic " + characteristic.getUuid().toString() + " changed";
                state = "connected";
                dataPacket = characteristic.getValue();
                debugLogs = "Packet length: " + dataPacket.length;

                O2DataPacket += bytesToHex(dataPacket);
                debugLogs = "Packet: " + O2DataPacket;
                logSpecific("Packet: " + O2DataPacket);
            }
            else if (!IsXSens) {
                logSpecific("Bleb reading data");
                
                // bbc2 packets are stored without a counter; byte 0 is logged once and byte 6 on
                // every packet.
                if (characteristic.getUuid().toString().equals("0000bbc2-0000-1000-8000-00805f9b34fb")) {
                    byte[] packet = characteristic.getValue();
                    String deviceAdd = mBluetoothGatt.getDevice().getAddress();
                        mDataBank.updateData(deviceAdd, characteristic.getUuid().toString(), packet);
                    // this is to make sure to print fw only once, just to avoid spamming
                    if (packet != null && !logged_fw) {
                        logged_fw = true;
                        logSpecific("FW version: " + packet[0]);
                        logSpecific("info packet: " + bytesToHex(packet));
                    }

                    if (packet != null) {
                        logSpecific("battery: " + packet[6]);
                        logSpecific("info packet: " + bytesToHex(packet));
                    }
                }
                else {
                    // Any other BLEB characteristic counts as a sample.
                    state = "connected";
                    // retrieve and print packet as bytes  
                    byte[] packet = characteristic.getValue();
                    
                    if (packet != null) { 
                        if (characteristic.getUuid().toString().equals("0000bbc5-0000-1000-8000-00805f9b34fb")) { 
                            if (logLevel > 0) 
                                logSpecific("quaternion packet: " + bytesToHex(packet)); 

                            lastSample = System.currentTimeMillis();
                        }

                        String deviceAdd = mBluetoothGatt.getDevice().getAddress(); 
                        // One extra byte holds the counter; e.g. a 20-byte sample is stored as 21
                        // bytes with the counter last. counter is shared with the XSens path.
                        byte[] pcktCopy = new byte[packet.length + 1];
                        counter += 1; 

                        System.arraycopy(packet, 0, pcktCopy, 0, packet.length);
                        pcktCopy[pcktCopy.length - 1] = counter;
                        mDataBank.updateData(deviceAdd, characteristic.getUuid().toString(), pcktCopy);

                        // remove old elements from pck_times
                        ArrayList<Long> pck_times_temp = new ArrayList<>();
                        // Keeps timestamps younger than 1016 ms, then adds the current time; a
                        // fresh list replaces pck_times instead of editing it in place.
                        for (Long pTime : pck_times) {
                            if (System.currentTimeMillis() - pTime < 1016) {
                                pck_times_temp.add(pTime);
                            }
                        }
                        // add current sample to observed frequency
                        pck_times_temp.add(System.currentTimeMillis());
                        pck_times = pck_times_temp;
                    }
                }
            }
            else if (IsXSens) {
                // XSens stream packets go to the bank with the counter byte and to dataPacket
                // without it, and they refresh lastSample.
                if (characteristic.getUuid().toString().equalsIgnoreCase("15172003-4947-11e9-8646-d663bd873d93")) {
                    byte[] packet = characteristic.getValue();
                    if (packet != null)
                    {
                        byte[] pcktCopy = new byte[packet.length + 1];
                        counter += 1;
                        
                        System.arraycopy(packet, 0, pcktCopy, 0, packet.length);
                        pcktCopy[pcktCopy.length - 1] = counter;
                        String deviceAdd = mBluetoothGatt.getDevice().getAddress(); 

                        // implementing data class in mResolveData
                        mDataBank.updateData(deviceAdd, characteristic.getUuid().toString(), pcktCopy);         

                        dataPacket = packet;
                    
                        lastSample = System.currentTimeMillis();

                        // remove old elements from pck_times
                        ArrayList<Long> pck_times_temp = new ArrayList<>();
                        for (Long pTime : pck_times) {
                            if (System.currentTimeMillis() - pTime < 1016) {
                                pck_times_temp.add(pTime);
                            }
                        }
                        // add current sample to observed frequency
                        pck_times_temp.add(System.currentTimeMillis());
                        pck_times = pck_times_temp;

                    }
                } else if (characteristic.getUuid().toString().equalsIgnoreCase("15173001-4947-11e9-8646-d663bd873d93")) {
                    // Battery notifications also add to pck_times, so observedFreq counts them
                    // together with samples.
                    byte[] packet = characteristic.getValue();
                    if (packet != null) {
                        batteryPacket = packet;

                        // remove old elements from pck_times
                        ArrayList<Long> pck_times_temp = new ArrayList<>();
                        for (Long pTime : pck_times) {
                            if (System.currentTimeMillis() - pTime < 1016) {
                                pck_times_temp.add(pTime);
                            }
                        }
                        // add current sample to observed frequency
                        pck_times_temp.add(System.currentTimeMillis());
                        pck_times = pck_times_temp;
                    }
                } 
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    logSpecific("Successfully written characteristic " + characteristic.getUuid());
                    debugLogs = "Successfully written characteristic " + characteristic.getUuid();
                    // Continues the BLEB chain after the rate packet lands on bbc1; in reset mode
                    // the bbc1 write ends the chain.
                    if (characteristic.getUuid().toString().equalsIgnoreCase("0000bbc1-0000-1000-8000-00805f9b34fb") && !reset) {
                        logSpecific("Setting quaternions");
                        setNotificationOn(cvc_bbc5);
                    }

                    // XSens: any accepted write to the measurement-control characteristic, start
                    // or stop, enables notifications on cvc_bbc5 again.
                    if (characteristic.getUuid().toString().equalsIgnoreCase("15172001-4947-11e9-8646-d663bd873d93")) {
                        logSpecific("Written characteristic 2001");
                        setNotificationOn(cvc_bbc5);
                    }
                } catch (Exception e) {
                    logSpecific(e.getMessage());
                }
            } else {
                logSpecific("Error Response - failed to write characteristic: " + status, 0);
                debugLogs = "Error Response - failed to write characteristic: " + status;
                // Status 133 restarts the search for the same address; other failures are only
                // logged.
                if (status == 133) {
                    discoveryAndConnect(gatt.getDevice().getAddress(), freq, reset);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            debugLogs = "OnDescriptorWrite";

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // O2Ring: once notifications are on for the stored notify characteristic, the
                // first data request goes out.
                if (isO2Ring && descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(cvc_bbc5.getUuid().toString())) {
                    sendO2RTDataRequest();
                }else if (!IsXSens) {
                    logSpecific("Succesfully written descriptor");

                    if (descriptor == null || descriptor.getCharacteristic() == null || descriptor.getCharacteristic().getUuid() == null) {
                        logSpecific("Error Descriptor Write Failed: characterstic or uuid blank", 0);
                        return;
                    }

                    logSpecific("Succesfully written descriptor: " + descriptor.getCharacteristic().getUuid());

                    String deviceAddress = gatt.getDevice().getAddress();
                    logSpecific("Update Notification State For Characteristic " + deviceAddress + " " + descriptor.getCharacteristic().getUuid());

                    // Only the bbc2 enable triggers the rate packet; the later bbc5 enable stops
                    // here.
                    if (descriptor.getCharacteristic().getUuid().toString().equals("0000bbc2-0000-1000-8000-00805f9b34fb")) {
                        logSpecific("building packet");
                        String hexValue_DPS = "00";
                        // The rate byte is 100 divided by freq with integer division, as two
                        // uppercase hex digits. freq 50 gives 02 and the packet a101020000000000;
                        // freq 3 gives 33, written 21. freq 0 leaves 00, and a freq above 100 also
                        // yields 00.
                        if (freq != 0)
                            hexValue_DPS = String.format("%02X", Math.round(100 / freq));

                        // Splices the rate byte over characters 4 and 5 of the template, keeping
                        // its other seven bytes.
                        String single_packet = "a1010a0000000000".substring(0, 4) +
                                hexValue_DPS +  "a1010a0000000000".substring(6, 16);
                        logSpecific("writing packet " + single_packet);

                        writePacket(main_cvc, single_packet);
                    }
                } else {
                    // power on complete
                    if (descriptor != null && descriptor.getCharacteristic() != null &&
                            descriptor.getCharacteristic().getUuid() != null) {

                        logSpecific("Successfully written descriptor: " + descriptor.getCharacteristic().getUuid());
                        debugLogs = "Successfully written descriptor: " + descriptor.getCharacteristic().getUuid();

                        // XSens: an accepted descriptor write ends with a GATT battery read,
                        // answered in onCharacteristicRead.
                        mBluetoothGatt.readCharacteristic(battery_cvc);
                    }
                }
            } else {
                // A failed descriptor write is only logged, so the setup chain stops here.
                logSpecific("Error Descriptor Write Failed: " + status, 0);
            }
        }
    };
}
