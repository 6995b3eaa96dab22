// Stand-in for a BLE sensor (a BLEB sensor, an Xsens DOT or an O2Ring) and the radio between it and the phone,
// which Robolectric does not play: it advertises to the phone's scans, accepts connectGatt (the connected callback
// comes later, on the main looper, as from a radio), offers its GATT table, notifies the packets it is given in
// notifications of up to 20 bytes, and keeps what the phone wrote in its characteristics.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleSensor {
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private boolean advertising;

    private BleSensor(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            advertising = false;
            services.forEach(shadowOf(g)::addDiscoverableService);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            radio.post(() -> shadowOf(g).notifyConnection(address));
        });
    }

    public static BleSensor bleb(String address) {
        return new BleSensor(address).service("0000bbc0-0000-1000-8000-00805f9b34fb",
                "0000bbc1-0000-1000-8000-00805f9b34fb", WRITE,
                "0000bbc2-0000-1000-8000-00805f9b34fb", READ | NOTIFY,
                "0000bbc5-0000-1000-8000-00805f9b34fb", NOTIFY);
    }

    public static BleSensor xsens(String address, byte[] battery) {
        BleSensor s = new BleSensor(address)
                .service("15171000-4947-11e9-8646-d663bd873d93", "15171002-4947-11e9-8646-d663bd873d93", WRITE)
                .service("15173000-4947-11e9-8646-d663bd873d93", "15173001-4947-11e9-8646-d663bd873d93", READ | NOTIFY)
                .service("15172000-4947-11e9-8646-d663bd873d93",
                        "15172003-4947-11e9-8646-d663bd873d93", NOTIFY,
                        "15172001-4947-11e9-8646-d663bd873d93", WRITE | READ);
        s.characteristic("15173001-4947-11e9-8646-d663bd873d93").setValue(battery);
        return s;
    }

    public static BleSensor o2ring(String address) {
        return new BleSensor(address).service("14839ac4-7d7e-415c-9a42-167340cf2339",
                "8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3", WRITE,
                "0734594a-a8e7-4b1a-a6b1-cd5243059a57", NOTIFY);
    }

    /** A service with its characteristics (uuid, properties, ...); a notified one gets its notification descriptor. */
    private BleSensor service(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString((String) characteristics[i]),
                    properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
        }
        services.add(service);
        return this;
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /** Advertises every 100 ms to the phone's running scans, until a phone connects. */
    public void advertise() {
        advertising = true;
        // This result carries no scan record, and it goes to every running scan callback
        // regardless of its ScanFilters; a real scan delivers only matching results, along with
        // their advertising data.
        ScanResult ad = new ScanResult(device, null, -50, 0);
        radio.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) {
                    return;
                }
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
                }
                radio.postDelayed(this, 100);
            }
        });
    }

    /** Notifies the packet on the characteristic, in notifications of up to 20 bytes. */
    public void notify(String uuid, byte[] packet) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        // Notifications go out whether or not the phone enabled them through the CCC descriptor
        // and setCharacteristicNotification, unlike a real GATT server and Android, which deliver
        // them only once enabled; all chunks also arrive back to back in one main-looper task.
        radio.post(() -> {
            for (int i = 0; i < packet.length; i += 20) {
                c.setValue(Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20)));
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
            }
        });
    }

    /** What the phone last wrote in the characteristic. */
    public byte[] written(String uuid) {
        return characteristic(uuid).getValue();
    }
}
