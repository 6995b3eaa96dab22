/*
 * Checks the speech activity as Unity drives it. StartListening creates a recognizer with a
 * free-form intent, and the listener's events reach Unity as AndroidBridge.Status and
 * AndroidBridge.OnResult messages. After results or an error, listening restarts with a new
 * recognizer, until StopListening ends it. The mute test checks that the system, alarm and
 * notification streams are muted and unmuted together.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.example.eric.unityspeechrecognizerplugin.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * The recognizer is created through the main looper, so the looper idles before the latest one
     * is fetched.
     */
    private static ShadowSpeechRecognizer recognizer() {
        Unity.idle(0);
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void listeningReportsItsStatusAndResultsAndRestarts() {
        MainActivity activity = Unity.speech();
        activity.StartListening();
        ShadowSpeechRecognizer first = recognizer();
        Intent intent = first.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(10, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals("Hello, How can I help you?", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        first.triggerOnReadyForSpeech(new Bundle());
        ((RecognitionListener) activity.speechListener).onBeginningOfSpeech();
        first.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("turn on", "turn off")));
        first.triggerOnResults(results);
        // Results are joined with ~ into one OnResult message, after which the activity reports
        // Stop and then Start as it begins listening again.
        assertEquals("AndroidBridge.Status: Start\nAndroidBridge.Status: Ready\nAndroidBridge.Status: Beginning\n"
                + "AndroidBridge.Status: End\nAndroidBridge.OnResult: turn on~turn off\n"
                + "AndroidBridge.Status: Stop\nAndroidBridge.Status: Start\n", Unity.sent());
        ShadowSpeechRecognizer second = recognizer();
        // The restart made a new recognizer rather than reusing the first one.
        assertNotSame(first, second);

        // A no-match error restarts listening too, again with a new recognizer.
        second.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertNotSame(second, recognizer());
        activity.StopListening();
        assertTrue(Unity.sent().endsWith("AndroidBridge.Status: Stop\n"));
    }

    @Test
    public void muteAndUnmuteTheSystemAlarmAndNotificationStreams() {
        MainActivity activity = Unity.speech();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION};
        activity.MuteAudio();
        // Each of the three streams is checked on its own.
        for (int stream : streams) {
            assertTrue(audio.isStreamMute(stream));
        }
        activity.UnMuteAudio();
        for (int stream : streams) {
            assertFalse(audio.isStreamMute(stream));
        }
    }
}
