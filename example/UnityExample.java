// Unity's part, as its C# calls the plug-in, run under Robolectric: mvn -B -q test -Pexample
// What reaches Unity prints through the player stand-in as "<object>.<method>: <message>"; what Unity's calls
// return prints as "Unity <- <call>: <result>". The devices and the download service are the stand-ins in stubs/.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.example.eric.unityspeechrecognizerplugin.MainActivity;
import com.ixlador.crbtandroid.CRBTAndroid;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import standin.BleSensor;
import standin.ClassicDevice;

/**
 * Runs under Robolectric, so the activities, the Bluetooth adapter, the main looper and the speech
 * recognizer are Robolectric's; one test method makes the calls in the order a Unity scene would.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * The same addresses go to ClassicDevice, to BleSensor and to the plug-in calls, and they are
     * how the plug-in finds each device.
     */
    private static final String BT_MAC = "00:11:22:33:44:55";
    private static final String BLE_MAC = "C0:FF:EE:00:00:01";

    private static void show(String call, Object result) {
        System.out.println("Unity <- " + call + ": " + result);
    }

    /**
     * Runs every main-looper task that is already due without moving the clock; scan results and
     * callbacks are delivered there, so each step that waits on them idles first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // the device: its public Download folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // setup() takes the activity through create, start and resume before the plug-in is
        // initialized on it.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        CRBTAndroid plugin = CRBTAndroid.getInstance();
        // The last argument is the log file path; PluginTest shows that native mode logs to this
        // file.
        plugin.initialize(unity, false, "target/example.log");

        // getErrorTypes is static and its order is fixed, as PluginTest checks.
        show("getErrorTypes", Arrays.toString(CRBTAndroid.getErrorTypes()));
        show("isBTAvailable", plugin.isBTAvailable());
        show("isBTEnabled", plugin.isBTEnabled());
        // Without a running GATT service or the LE system feature this reports false, as
        // PluginTest shows, yet the BLE calls below still run.
        show("isBLEAvailable", plugin.isBLEAvailable());

        // Both coefficient arrays have three terms with equal sums (1.1716), so a steady input
        // keeps its level. A forward-backward filter like FiltFilt with three terms needs more
        // than 3 × 2 = 6 samples, and twelve are given.
        show("UseFilt", Arrays.toString(plugin.UseFilt(new float[] {0, 1, 0, 2, 0, 3, 0, 2, 0, 1, 0, 0},
                new float[] {0.2929f, 0.5858f, 0.2929f}, new float[] {1f, 0f, 0.1716f})));

        // classic Bluetooth: connect, write, read
        ClassicDevice device = new ClassicDevice(unity, BT_MAC, "0000");
        plugin.BTConnect(BT_MAC);
        // BTConnect returns before the link is up, so the device side is polled here. ClassicTest
        // waits for the BTConnectCB message instead, and a fixed pause follows here before the
        // first write.
        while (!device.connected()) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        show("BTWrite", plugin.BTWrite(BT_MAC, new byte[] {0x01, 0x02}, true));
        System.out.println("device received " + Arrays.toString(device.received(2)));
        // get() waits until all four bytes are sent, because BTRead returns an empty array while
        // fewer bytes than asked for have arrived.
        device.stream(new byte[] {10, 20, 30, 40}, 4).get();
        show("BTRead", Arrays.toString(plugin.BTRead(BT_MAC, 4)));
        plugin.BTDisconnect(BT_MAC);

        // a BLEB sensor: scan, connect, packets
        BleSensor sensor = BleSensor.bleb(BLE_MAC);
        // With false and with true, different configuration packets are written to the BLEB
        // sensor, as BleTest checks.
        plugin.BLEDiscoveryAndConnect(BLE_MAC, 50, false);
        sensor.advertise();
        // Scan results and the connection come through main-looper tasks, so the state reads
        // connected only after this idle.
        idle();
        show("BLEGetState", plugin.BLEGetState());
        show("GetDeviceName", plugin.GetDeviceName());
        sensor.notify("0000bbc5-0000-1000-8000-00805f9b34fb", new byte[] {10, 20, 30, 40, 50, 60, 70, 80});
        idle();
        // As BleTest shows, the packet is the notified bytes with one extra byte appended.
        show("BLEGetConnectionPacket", Arrays.toString(plugin.BLEGetConnectionPacket(BLE_MAC)));
        show("BLEObservedFrequency", plugin.BLEObservedFrequency());

        // the app update: download, progress, install
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] apk = new byte[100000];
        server.createContext("/kari.apk", exchange -> {
            // Giving the length in the headers sends the body with a fixed size of 100000 bytes.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so the system chose a free loopback port, which is read
        // back here to build the address.
        plugin.DowloadUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/kari.apk");
        // Polls every 50 ms until the progress reaches 100; the loop has no other exit.
        while (plugin.GetDowloadProgress() < 100) {
            Thread.sleep(50);
        }
        show("GetDowloadProgress", plugin.GetDowloadProgress());
        // Stopped with no delay once the download is complete, before the install step.
        server.stop(0);
        plugin.InstallNewApk("kari.apk");
        // Prints the intent of whatever activity the plug-in asked the Unity activity to start, or
        // null if there was none.
        System.out.println("started " + shadowOf(unity).getNextStartedActivity());

        // speech recognition
        MainActivity speech = Robolectric.buildActivity(MainActivity.class).setup().get();
        speech.StartListening();
        // The recognizer is created through the main looper, so getLatestSpeechRecognizer finds it
        // only after this idle.
        idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("turn on", "turn off")));
        // After results, the speech activity reports them and starts listening again, as
        // SpeechTest shows; the idle lets that restart run before StopListening.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
        speech.StopListening();
        // MuteAudio and UnMuteAudio act together on the system, alarm and notification streams, as
        // SpeechTest checks.
        speech.MuteAudio();
        speech.UnMuteAudio();
    }
}
