/*
 * Drives the plug-in's update path end to end under Robolectric. A JDK HttpServer on the loopback
 * interface serves a fixed APK, the plug-in downloads it while the test polls its progress, and
 * the saved file is then compared byte for byte. A second request, for a path the server does not
 * serve, waits for the threads of that failed download to end. It then checks that no thread is
 * still inside a nested class of CRBTAndroid. The install test checks only the Intent that
 * InstallNewApk starts on the Unity activity.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * True while any live thread has a stack frame in a nested or anonymous class of CRBTAndroid,
     * whose class names start with the outer name and a dollar sign.
     */
    private static boolean progressPolled() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(CRBTAndroid.class.getName() + "$"));
    }

    @Test
    public void downloadSavesTheUpdateAndReachesOneHundred() throws Exception {
        // Seed 1 makes the 200,000 bytes the same on every run, so a failure can be reproduced.
        byte[] apk = new byte[200000];
        new Random(1).nextBytes(apk);
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/kari.apk", exchange -> {
            // Sending the exact length gives the response a Content-Length, so the download's
            // total is known while it runs instead of -1.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            CRBTAndroid plugin = Unity.start(true);
            plugin.DowloadUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/kari.apk");
            // Polls for at most 200 × 50 ms = 10 s; if 100 is not reached, the assertion below
            // reports the last value.
            for (int i = 0; i < 200 && plugin.GetDowloadProgress() < 100; i++) {
                Thread.sleep(50);
            }
            assertEquals(100, plugin.GetDowloadProgress());
            File update = new File(Environment.getExternalStorageDirectory(), "Download/kari.apk");
            assertArrayEquals(apk, Files.readAllBytes(update.toPath()));

            // Snapshot of the live threads, so only threads started from the next call on are
            // joined.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            // The server has no context for this path, so the JDK server answers 404 and this
            // download fails.
            plugin.DowloadUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk");
            for (Thread started : Thread.getAllStackTraces().keySet()) {
                // Waits up to 5 s per new thread, so the failed download and anything it started
                // can finish before the check.
                if (!running.contains(started)) started.join(5000);
            }
            assertFalse(progressPolled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void installOpensTheUpdateThroughTheFileProvider() {
        CRBTAndroid plugin = Unity.start(true);
        plugin.InstallNewApk("kari.apk");
        Intent install = shadowOf(Unity.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Authority and path must match exactly, so a change to either breaks this assertion.
        assertEquals(Uri.parse("content://com.ixlador.kari_acceptance.provider/download/kari.apk"), install.getData());
        // The whole flag word is compared, so any extra flag on the Intent also fails the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }
}
