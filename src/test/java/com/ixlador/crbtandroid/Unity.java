/*
 * Starts the plug-in or the speech activity for a test and records everything printed to
 * System.out, so tests can search what would have reached Unity. All its state is static and
 * shared by every test in the JVM. start resets ExternalNotify.mIsUnity and the plug-in singleton
 * and clears the record, and speech clears the record too. idle advances the clock of the
 * Robolectric main looper.
 */
package com.ixlador.crbtandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.example.eric.unityspeechrecognizerplugin.MainActivity;
import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

/** Starts the plug-in as Unity does and keeps what reaches Unity (its stand-in prints it). */
public class Unity {
    public static final String LOG = "target/crbt.log";
    private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    public static Activity activity;

    static {
        // The original stream is kept, so output still shows on the console while a copy goes into
        // sent.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                sent.write(b, off, len);
            }

            @Override
            public void write(int b) {
                // Single bytes go through the array method, so both copies get them.
                write(new byte[] {(byte) b}, 0, 1);
            }
        }, true));
    }

    public static CRBTAndroid start(boolean unity) {
        // mIsUnity is static, so it is reset before each start rather than keeping the last test's
        // value.
        ReflectionHelpers.setStaticField(ExternalNotify.class, "mIsUnity", false);
        // as on a device, the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The activity type sets the mode: UnityPlayerActivity gives Unity mode and a plain
        // Activity gives native mode, as PluginTest shows.
        activity = Robolectric.buildActivity((Class<? extends Activity>) (unity ? UnityPlayerActivity.class : Activity.class)).setup().get();
        // Clearing the singleton makes getInstance build a new plug-in bound to this activity.
        CRBTAndroid._instance = null;
        CRBTAndroid plugin = CRBTAndroid.getInstance();
        plugin.initialize(activity, false, LOG);
        // Output from initialize is dropped, so sent() holds only what the test itself caused.
        sent.reset();
        return plugin;
    }

    public static MainActivity speech() {
        MainActivity speech = Robolectric.buildActivity(MainActivity.class).setup().get();
        sent.reset();
        return speech;
    }

    public static String sent() {
        // Flushing first makes sure everything printed so far is in the buffer.
        System.out.flush();
        synchronized (sent) {
            return sent.toString();
        }
    }

    /**
     * Runs every main-looper task due within millis, moving the clock forward; 0 runs only what is
     * due now.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
