/*
 * Covers the plug-in's general behaviour: whether messages reach Unity or the log file depending
 * on the activity, the error-type order, the adapter and BLE availability checks, reset, the
 * LogMgr console and observers. Unity.start rebuilds the plug-in singleton for each test. LogMgr's
 * static fields are set directly, so the console test clears its view when it ends.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void unityModeReachesCRBTLibAndReportsAdapterState() {
        Unity.start(true);
        Unity.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Unity.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Unity.idle(0);
        // (?s) lets the dots cross line breaks, so the pattern checks that the OFF message comes
        // before the ON message.
        assertTrue(Unity.sent().matches("(?s).*CRBTLib.activationBTCB: OFF.*CRBTLib.activationBTCB: ON.*"));
    }

    @Test
    public void nativeModeLogsToTheFileAndNotToUnity() throws Exception {
        Unity.start(false);
        // With a plain activity nothing goes to Unity, and the file named by Unity.LOG receives
        // the log instead.
        assertFalse(Unity.sent().contains("CRBTLib."));
        assertTrue(new String(Files.readAllBytes(Paths.get(Unity.LOG))).contains("BT - Sub module creation"));
    }

    @Test
    public void errorTypesInOrder() {
        assertArrayEquals(new String[] {"GENERIC", "BT_PAIR", "BT_UNPAIR", "BT_NOT_CONNECTED", "BT_HALTED", "BLE_SCAN",
                "BLE_READ_CH", "BLE_WRITE_CH", "BLE_SET_CH", "BLE_WRITE_DESC", "BLE_SERV_DISC"}, CRBTAndroid.getErrorTypes());
    }

    @Test
    public void adapterStatusAndEnabling() {
        CRBTAndroid plugin = Unity.start(true);
        assertTrue(plugin.isBTAvailable());
        assertTrue(plugin.isBTEnabled());
        // With neither the GATT service running nor the LE feature declared, BLE is reported as
        // unavailable.
        assertFalse(plugin.isBLEAvailable());
        ActivityManager.RunningServiceInfo gatt = new ActivityManager.RunningServiceInfo();
        gatt.service = new ComponentName("com.android.bluetooth", "com.android.bluetooth.gatt.GattService");
        shadowOf((ActivityManager) Unity.activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(gatt));
        assertTrue(plugin.isBLEAvailable());
        // The service list is emptied before the feature is set, which shows that either one alone
        // makes BLE available.
        shadowOf((ActivityManager) Unity.activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        shadowOf(Unity.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(plugin.isBLEAvailable());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        plugin.activateBT();
        // With the adapter off, activateBT asks for it to be enabled by starting
        // ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(Unity.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resetForgetsKnownDevices() {
        CRBTAndroid plugin = Unity.start(true);
        plugin.BLEDisconnect("00:11:22:33:44:55");
        // The second call on the same address adds nothing, as the device is already known.
        plugin.BLEDisconnect("00:11:22:33:44:55");
        assertTrue(plugin.reset());
        plugin.BLEDisconnect("00:11:22:33:44:55");
        // Three pieces mean two additions: the first call, and the call after reset, which forgot
        // the device.
        assertEquals(3, Unity.sent().split("Adding the device as near").length);
    }

    @Test
    public void unityErrorsCarryTheirTypeAndDetail() {
        Unity.start(true);
        LogMgr.log("Pairing failed", 1, "00:11:22:33:44:55");
        // The type number passed to log follows the #$_e_c_ marker, and the detail follows the
        // dash.
        assertTrue(Unity.sent().contains("CRBTLib.errorCB: Pairing failed #$_e_c_1 - 00:11:22:33:44:55"));
    }

    @Test
    public void nativeConsoleIsReplacedOrAppended() throws Exception {
        Unity.start(false);
        boolean[] offMainThread = {false};
        EditText console = new EditText(Unity.activity) {
            @Override
            public void setText(CharSequence text, BufferType type) {
                offMainThread[0] |= Looper.myLooper() != Looper.getMainLooper();
                super.setText(text, type);
            }
        };
        LogMgr.console = console;
        LogMgr.activity = Unity.activity;
        LogMgr.consoleAppend = false;
        LogMgr.logConsole("first", 0);
        LogMgr.logConsole("second", 0);
        // Called on the main thread with append off, each message replaces the text at once.
        assertTrue(console.getText().toString().endsWith(" : second") && !console.getText().toString().contains("first"));
        LogMgr.consoleAppend = true;
        LogMgr.logConsole("third", 0);
        Unity.idle(0);
        // With append on, the new line comes before the older text, and it appears only after the
        // looper runs.
        assertTrue(console.getText().toString().matches(".* : third.* : second"));
        LogMgr.consoleAppend = false;
        // A call from another thread does not touch the view there; its update is posted and runs
        // at the next idle, which offMainThread checks.
        Thread bluetoothCallback = new Thread(() -> LogMgr.logConsole("fourth", 0));
        bluetoothCallback.start();
        bluetoothCallback.join();
        Unity.idle(0);
        assertTrue(console.getText().toString().endsWith(" : fourth"));
        assertFalse(offMainThread[0]);
        // LogMgr.console is static, so it is cleared for later tests.
        LogMgr.console = null;
    }

    @Test
    public void observersHearNotificationsUntilDetached() {
        CRBTAndroid plugin = Unity.start(true);
        Subject subject = new Subject();
        subject.attach(plugin);
        subject.notify("sensor ready");
        subject.detach(plugin);
        subject.notify("sensor gone");
        assertTrue(Unity.sent().contains("CRBTLib.logCB: sensor ready"));
        // After detach, notifications no longer reach the plug-in.
        assertFalse(Unity.sent().contains("sensor gone"));
    }
}
