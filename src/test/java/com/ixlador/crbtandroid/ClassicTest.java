/*
 * Checks classic Bluetooth through ClassicDevice: discovery, pairing and unpairing, connecting,
 * writing and reading, a failed connection and BTAllign's header search. Connection work runs off
 * the main thread, so the tests wait for messages with await and retry reads with read. Pairing
 * and discovery results arrive through broadcasts, which are handled when Unity.idle runs the main
 * looper. Unity.sent() holds every message printed since Unity.start, so message counts are taken
 * by splitting it.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import standin.ClassicDevice;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Polls up to 100 times at 50 ms intervals, five seconds in all, for the message; the final
     * assertion shows everything sent as its failure text.
     */
    private static void await(String message) throws InterruptedException {
        for (int i = 0; i < 100 && !Unity.sent().contains(message); i++) {
            Thread.sleep(50);
        }
        assertTrue(Unity.sent(), Unity.sent().contains(message));
    }

    /**
     * BTRead returns an empty array while fewer than n bytes are waiting, so it is retried every
     * 20 ms for up to two seconds.
     */
    private static byte[] read(CRBTAndroid plugin, int n) throws InterruptedException {
        byte[] bytes = plugin.BTRead(MAC, n);
        for (int i = 0; i < 100 && bytes.length == 0; i++) {
            Thread.sleep(20);
            bytes = plugin.BTRead(MAC, n);
        }
        return bytes;
    }

    @Test
    public void discoveryReportsFoundDevicesUntilTheScanPeriodEnds() {
        CRBTAndroid plugin = Unity.start(true);
        ClassicDevice device = new ClassicDevice(Unity.activity, MAC, "0000");
        plugin.BTDiscovery();
        device.answerInquiry();
        Unity.idle(0);
        assertTrue(Unity.sent().contains("CRBTLib.BTDiscoveryCB: " + MAC));
        // Ten seconds of looper time end the discovery period.
        Unity.idle(10000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void pairAnswersThePinAndUnpairRemovesTheBond() {
        CRBTAndroid plugin = Unity.start(true);
        ClassicDevice device = new ClassicDevice(Unity.activity, MAC, "0000");
        plugin.BTPair(MAC);
        Unity.idle(0);
        // The plug-in answers the pairing request with the PIN given to ClassicDevice and confirms
        // it.
        assertArrayEquals("0000".getBytes(), shadowOf(device.device).getPin());
        assertTrue(shadowOf(device.device).getPairingConfirmation());
        assertTrue(Unity.sent().contains("CRBTLib.BTPairCB: " + MAC));
        plugin.BTPair(MAC);
        // Three pieces mean two BTPairCB messages, so pairing a device that is already bonded
        // reports it again. Each message is followed by a newline, so the last piece is never
        // empty and split keeps it.
        assertEquals(3, Unity.sent().split("BTPairCB").length);
        device.device.removeBond(); // unpaired in the system settings
        Unity.idle(0);
        plugin.BTPair(MAC);
        Unity.idle(0);
        assertEquals(BluetoothDevice.BOND_BONDED, device.device.getBondState());
        plugin.BTUnPair(MAC);
        Unity.idle(0);
        assertEquals(BluetoothDevice.BOND_NONE, device.device.getBondState());
        // Three pieces again mean two unpair messages, in a test where the bond was lost twice.
        assertEquals(3, Unity.sent().split("CRBTLib.BTUnPairCB: " + MAC).length);
    }

    @Test
    public void pairingRequestsOfDevicesNeverAskedForAreLeftAlone() {
        Unity.start(true);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        Unity.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        Unity.idle(0);
        // No PIN is set for an address the plug-in was not asked to pair.
        assertNull(shadowOf(other).getPin());
    }

    @Test
    public void connectWriteReadAndDisconnect() throws Exception {
        CRBTAndroid plugin = Unity.start(true);
        ClassicDevice device = new ClassicDevice(Unity.activity, MAC, "0000");
        plugin.BTConnect(MAC);
        await("CRBTLib.BTConnectCB: " + MAC);
        // Three bytes are waiting after get(), and a request for four returns none of them rather
        // than a partial read.
        device.stream(new byte[] {1, 2, 3}, 3).get();
        assertEquals(0, plugin.BTRead(MAC, 4).length);
        assertTrue(plugin.BTWrite(MAC, new byte[] {0x10, 0x20}, true));
        assertArrayEquals(new byte[] {0x10, 0x20}, device.received(2));
        // This future is not waited on; read retries until all four bytes have arrived.
        device.stream(new byte[] {5, 6, 7, 8}, 4);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, read(plugin, 4));
        plugin.BTDisconnect(MAC);
        // The link is already closed when BTDisconnect returns.
        assertFalse(device.connected());
    }

    @Test
    public void aFailedConnectionIsLogged() throws Exception {
        CRBTAndroid plugin = Unity.start(true);
        // No ClassicDevice answers at this address, so the connection fails and is only logged.
        plugin.BTConnect(MAC);
        await("CRBTLib.logCB: BT - Unable to connect device");
        assertFalse(Unity.sent().contains("BTConnectCB"));
        // BTAllign on an address that never connected returns false.
        assertFalse(plugin.BTAllign(MAC, (byte) 0xAA, 10, 8));

        Throwable[] crash = {null};
        // Any exception thrown on a plug-in thread during the 200 ms window is caught here; the
        // handler is cleared afterwards so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        plugin.BTConnect(MAC);
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void allignFindsTheHeaderOnlyWhenItComes() throws Exception {
        CRBTAndroid plugin = Unity.start(true);
        ClassicDevice device = new ClassicDevice(Unity.activity, MAC, "0000");
        plugin.BTConnect(MAC);
        await("BTConnectCB");
        // Every eighth byte is the 0xAA header, followed by 1 to 7, so the 800 bytes hold 100
        // packets of 8.
        byte[] packets = new byte[800];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = i % 8 == 0 ? (byte) 0xAA : (byte) (i % 8);
        }
        Future<?> packetStream = device.stream(packets, 20);
        // The arguments after the address are the header byte, the number of attempts and the
        // packet length; once it returns true, the next read of 8 starts at a header.
        assertTrue(plugin.BTAllign(MAC, (byte) 0xAA, 100, 8));
        assertArrayEquals(new byte[] {(byte) 0xAA, 1, 2, 3, 4, 5, 6, 7}, read(plugin, 8));
        packetStream.get();

        device.stream(new byte[800], 20);
        // Eight hundred zeros hold no header, so the 50 attempts run out without this counting as
        // a lost connection.
        assertFalse(plugin.BTAllign(MAC, (byte) 0xAA, 50, 8));
        assertFalse(Unity.sent().contains("connection was lost"));

        // the header comes, the rest of its packet later: attempts are spent while it comes
        CompletableFuture.runAsync(() -> device.stream(new byte[] {(byte) 0xAA, 1, 2}, 3), CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS));
        CompletableFuture.runAsync(() -> device.stream(new byte[] {3, 4, 5, 6, 7, (byte) 0xAA, 1, 2, 3, 4, 5, 6, 7}, 13),
                CompletableFuture.delayedExecutor(2500, TimeUnit.MILLISECONDS));
        // With Integer.MAX_VALUE attempts, the search waits through both delays and succeeds once
        // the whole packet is there.
        assertTrue(plugin.BTAllign(MAC, (byte) 0xAA, Integer.MAX_VALUE, 8));
        assertArrayEquals(new byte[] {(byte) 0xAA, 1, 2, 3, 4, 5, 6, 7}, read(plugin, 8));
    }
}
