// Stand-in for a classic Bluetooth device and the radio between it and the phone, which Robolectric does not play:
// it is found by discovery, answers pairing with its PIN (bond state broadcasts), accepts RFCOMM connections,
// streams the bytes it is given from one sending thread that lives as long as the device (so the phone's read waits
// while the device is silent) and hands back what the phone wrote. Its shadows are named in
// robolectric.properties.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ClassicDevice {
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final Context context;
    private final byte[] pin;
    public final BluetoothDevice device;
    private volatile BluetoothSocket socket;

    public ClassicDevice(Context context, String address, String pin) {
        this.context = context;
        this.pin = pin.getBytes();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((Radio) Shadow.extract(device)).remote = this;
    }

    /** Answers the phone's inquiry: while the adapter discovers, an ACTION_FOUND broadcast carries this device. */
    public void answerInquiry() {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** Sends data to the phone from the device's sending thread, chunk bytes at a time, as a sensor streams. */
    public Future<?> stream(byte[] data, int chunk) {
        return sender.submit(() -> {
            try {
                OutputStream out = shadowOf(socket).getInputStreamFeeder();
                for (int i = 0; i < data.length; i += chunk) {
                    out.write(data, i, Math.min(chunk, data.length - i));
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // the phone closed the link
            }
        });
    }

    /** The next n bytes that the phone wrote. */
    public byte[] received(int n) throws IOException {
        return shadowOf(socket).getOutputStreamSink().readNBytes(n);
    }

    public boolean connected() {
        return socket != null && socket.isConnected();
    }

    private void bondStateChanged(int state, int previous) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;
        private ClassicDevice remote;

        /** The device asks for its PIN, then bonds if the phone set it. */
        @Implementation
        protected boolean createBond() {
            ClassicDevice d = remote;
            if (d == null) {
                return false;
            }
            setBondState(BluetoothDevice.BOND_BONDING);
            d.radio.post(() -> {
                d.bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
                d.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, real)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
                d.radio.post(() -> {
                    int state = Arrays.equals(getPin(), d.pin) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
                    setBondState(state);
                    d.bondStateChanged(state, BluetoothDevice.BOND_BONDING);
                });
            });
            return true;
        }

        @Implementation
        protected boolean removeBond() {
            ClassicDevice d = remote;
            if (d == null || getBondState() != BluetoothDevice.BOND_BONDED) {
                return false;
            }
            setBondState(BluetoothDevice.BOND_NONE);
            d.radio.post(() -> d.bondStateChanged(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED));
            return true;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject private BluetoothSocket real;

        /** Only a device in range accepts the connection. */
        @Implementation
        protected void connect() throws IOException {
            // A device that was never created here fails at once, whereas a real connect blocks
            // until the remote answers or the attempt times out.
            ClassicDevice d = ((Radio) Shadow.extract(real.getRemoteDevice())).remote;
            if (d == null) {
                throw new IOException("no answer from " + real.getRemoteDevice().getAddress());
            }
            super.connect();
            d.socket = real;
        }
    }
}
