/*
 * Exercises the plug-in's BLE side against BleSensor devices: the scan-and-connect states, giving
 * up on refused writes, an adapter restart, native-mode broadcasts, rescans, and the traffic each
 * sensor kind gets. Every test builds a fresh plug-in with Unity.start, which sets Unity or native
 * mode, then makes the sensor advertise or notify and calls Unity.idle. The idle is needed because
 * scan results and notifications are handled through the main looper. Expected writes are compared
 * with sensor.written, and what the plug-in keeps is read back through its getters.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.ixlador.crbtandroid.SpecificBT.BLE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.UUID;

import standin.BleSensor;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private static final String BLEB_CONFIG = "0000bbc1-0000-1000-8000-00805f9b34fb";
    private static final String BLEB_INFO = "0000bbc2-0000-1000-8000-00805f9b34fb";
    private static final String BLEB_QUATERNION = "0000bbc5-0000-1000-8000-00805f9b34fb";
    private static final String XSENS_CONTROL = "15172001-4947-11e9-8646-d663bd873d93";
    private static final String XSENS_DATA = "15172003-4947-11e9-8646-d663bd873d93";
    private static final String XSENS_DEVICE_CONTROL = "15171002-4947-11e9-8646-d663bd873d93";
    private static final String O2_WRITE = "8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3";
    private static final String O2_NOTIFY = "0734594a-a8e7-4b1a-a6b1-cd5243059a57";

    /**
     * Putting the digit 1 in front makes BigInteger keep leading zero bytes: "0001" becomes
     * 0x10001, whose bytes {01, 00, 01} lose their first byte to give {00, 01}. The string needs
     * an even number of digits, or its top nibble is lost.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void discoveryConnectsTheAdvertisingSensorUntilDisconnected() {
        CRBTAndroid plugin = Unity.start(true);
        BleSensor sensor = BleSensor.bleb(MAC);
        plugin.BLEDiscoveryAndConnect(MAC, 50, false);
        // The state turns to scanning at once, before any looper idle.
        assertEquals("scanning", plugin.BLEGetState());
        sensor.advertise();
        Unity.idle(0);
        assertEquals("connected", plugin.BLEGetState());
        // The first connection counts one stored scan attempt and one connection attempt.
        assertEquals(1, plugin.BLEGetStoredScanAttempt());
        assertEquals(1, plugin.BLEGetConnectionAttempt());
        // A link lost without BLEDisconnect sends the plug-in back to scanning at once, and the
        // next advertisement reconnects it.
        shadowOf(sensor.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("scanning", plugin.BLEGetState());
        sensor.advertise();
        Unity.idle(0);
        assertEquals("connected", plugin.BLEGetState());
        plugin.BLEDisconnect(MAC);
        // After an explicit disconnect the plug-in stops looking, so the advertisement that
        // follows leaves it not connected.
        assertEquals("not_connected", plugin.BLEGetState());
        sensor.advertise();
        Unity.idle(0);
        assertEquals("not_connected", plugin.BLEGetState());
    }

    @Test
    public void writesThatKeepBeingRefusedAreGivenUp() throws Exception {
        CRBTAndroid plugin = Unity.start(false);
        BleSensor.bleb(MAC);
        plugin.BLEConnect(MAC);
        // writePacket and the notification calls are reached through the private mBLE field, read
        // by reflection.
        BLE ble = ReflectionHelpers.getField(plugin, "mBLE");
        // outside the sensor's GATT table: the stack refuses each write to it and to its descriptor
        BluetoothGattCharacteristic refused = new BluetoothGattCharacteristic(UUID.fromString(BLEB_CONFIG), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        refused.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        // The calls run on their own daemon thread, so a call that never returns fails the isAlive
        // check after five seconds instead of blocking the test run.
        Thread writes = new Thread(() -> {
            ble.writePacket(refused, "a101");
            ble.setNotificationOn(refused);
            ble.setNotificationOff(refused);
        });
        writes.setDaemon(true);
        writes.start();
        writes.join(5000);
        assertFalse(writes.isAlive());
    }

    @Test
    public void restartTurnsTheAdapterOffAndOnThenReconnects() {
        CRBTAndroid plugin = Unity.start(true);
        BleSensor sensor = BleSensor.bleb(MAC);
        plugin.BLERestartBT(MAC);
        // The adapter is already off when BLERestartBT returns.
        assertFalse(plugin.isBTEnabled());
        // The system broadcasts are sent in the order off, then on; the adapter is enabled and the
        // plug-in is scanning again only after ON is handled.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            Unity.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            Unity.idle(0);
        }
        assertTrue(plugin.isBTEnabled());
        assertEquals("scanning", plugin.BLEGetState());
        sensor.advertise();
        Unity.idle(0);
        assertEquals("connected", plugin.BLEGetState());
    }

    @Test
    public void nativeModeBroadcastsNewlyFoundSensors() {
        // In native mode, with a plain activity, a sensor other than the requested one is
        // announced by a broadcast that carries its device, and scanning goes on for the requested
        // address.
        CRBTAndroid plugin = Unity.start(false);
        BleSensor other = BleSensor.bleb("C0:FF:EE:00:00:02");
        plugin.BLEDiscoveryAndConnect(MAC, 50, false);
        other.advertise();
        Unity.idle(0);
        Intent found = shadowOf(Unity.activity).getBroadcastIntents().get(0);
        assertEquals("com.ixlador.crbtapp.ble.found", found.getAction());
        assertEquals(other.device, found.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals("scanning", plugin.BLEGetState());
    }

    @Test
    public void aSensorThatNeverAdvertisesIsScannedForAgain() {
        CRBTAndroid plugin = Unity.start(true);
        plugin.BLEDiscoveryAndConnect(MAC, 50, false);
        // Ten seconds pass with no advertisement, which is enough for the scan to run out and
        // start a second attempt.
        Unity.idle(10000);
        assertEquals(2, plugin.BLEGetScanAttempt());
        assertEquals("scanning", plugin.BLEGetState());
    }

    @Test
    public void blebSetsItsRateAndStreamsInfoAndQuaternions() {
        CRBTAndroid plugin = Unity.start(true);
        BleSensor sensor = BleSensor.bleb(MAC);
        plugin.BLEDiscoveryAndConnect(MAC, 50, false);
        sensor.advertise();
        Unity.idle(0);
        assertEquals("BLEB", plugin.GetDeviceName());
        // The configuration bytes are written on connection, with no call from the test.
        assertArrayEquals(hex("a101020000000000"), sensor.written(BLEB_CONFIG));
        byte[] info = {3, 0, 0, 0, 0, 0, 87};
        byte[] quaternion = {10, 20, 30, 40, 50, 60, 70, 80};
        // Log level 1 makes each quaternion notification also reach Unity as a hex dump, so 10,
        // 20, 30 appear as 0A 14 1E.
        plugin.BLESetLogLevel(1);
        sensor.notify(BLEB_INFO, info);
        sensor.notify(BLEB_QUATERNION, quaternion);
        sensor.notify(BLEB_QUATERNION, quaternion);
        Unity.idle(0);
        assertArrayEquals(info, plugin.BLEGetInfoPacket(MAC));
        // After two quaternion notifications, the connection packet is the last eight bytes
        // followed by 2, which matches BLEObservedFrequency.
        assertArrayEquals(new byte[] {10, 20, 30, 40, 50, 60, 70, 80, 2}, plugin.BLEGetConnectionPacket(MAC));
        assertEquals(2, plugin.BLEObservedFrequency());
        assertTrue(plugin.BLEGetLastSample() > 0);
        assertTrue(Unity.sent().contains("quaternion packet: 0A 14 1E 28 32 3C 46 50"));
    }

    @Test
    public void blebInResetModeGetsTheResetPacket() {
        CRBTAndroid plugin = Unity.start(true);
        BleSensor sensor = BleSensor.bleb(MAC);
        // With the third argument true, a different configuration packet is written than in the
        // test above.
        plugin.BLEDiscoveryAndConnect(MAC, 50, true);
        sensor.advertise();
        Unity.idle(0);
        assertArrayEquals(hex("a102000000000000"), sensor.written(BLEB_CONFIG));
    }

    @Test
    public void xsensMeasuresReportsBatteryAndPowersOff() {
        CRBTAndroid plugin = Unity.start(true);
        plugin.XSensOn();
        // Disconnecting an address whose services are not yet known must not stop the later
        // BLEConnect from working.
        plugin.BLEDisconnect(MAC); // before its services are known
        BleSensor sensor = BleSensor.xsens(MAC, new byte[] {85, 1});
        plugin.BLEConnect(MAC);
        Unity.idle(0);
        assertEquals("XSens", plugin.GetDeviceName());
        plugin.BLEXSensStart();
        // BLEXSensStart writes its command at once, with no idle before it.
        assertArrayEquals(hex("010102"), sensor.written(XSENS_CONTROL));
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        sensor.notify(XSENS_DATA, data);
        Unity.idle(0);
        assertArrayEquals(data, plugin.BLEGetPacket());
        plugin.BLEXSensBattery();
        // The battery bytes given to BleSensor.xsens come back unchanged, and the battery request
        // leaves its own command as the last control write.
        assertArrayEquals(new byte[] {85, 1}, plugin.BLEGetBatteryPacket());
        assertTrue(plugin.BLEIsXSensConnected());
        assertArrayEquals(hex("010002"), sensor.written(XSENS_CONTROL));
        plugin.XSensPowerOff();
        // The power-off write is 32 bytes: three given bytes and 29 zeros.
        assertArrayEquals(hex("020001" + "00".repeat(29)), sensor.written(XSENS_DEVICE_CONTROL));
        assertEquals("Operation done: true", plugin.BLEGetDebugLogs());
    }

    @Test
    public void o2RingRequestsRealTimeDataAndCollectsTheAnswer() {
        CRBTAndroid plugin = Unity.start(true);
        plugin.O2RingOn();
        BleSensor sensor = BleSensor.o2ring(MAC);
        plugin.BLEConnect(MAC);
        Unity.idle(0);
        assertEquals("O2Ring", plugin.GetDeviceName());
        // The request is written on connection, before any call from the test.
        assertArrayEquals(hex("aa17e8000000001b"), sensor.written(O2_WRITE));
        // Setting answer[i] = i shows which bytes are kept: 07 through 13 in hex are indices 7 to
        // 19, thirteen bytes.
        byte[] answer = new byte[30];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) i;
        }
        sensor.notify(O2_NOTIFY, answer);
        Unity.idle(0);
        assertEquals("07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13", plugin.BLEGetO2Packet());
        plugin.SendO2RTDataRequest();
        // A new real-time request clears the packet kept from the last answer.
        assertEquals("", plugin.BLEGetO2Packet());
        plugin.WriteO2InfoCmd();
        assertArrayEquals(hex("aa14eb00000000c6"), sensor.written(O2_WRITE));
    }
}
