/*
 * Runs Android's SpeechRecognizer inside a Unity player activity and reports each step to a Unity
 * game object through UnitySendMessage. StartListening builds a new recognizer and intent from the
 * static settings. The inner listener sends phase changes under "Status" and joins recognized
 * alternatives with "~" under "OnResult". After a result, partial result or error, the listener
 * calls RestartListening, which destroys the recognizer and creates a fresh one, so recognition
 * repeats on its own.
 */
package com.example.eric.unityspeechrecognizerplugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends UnityPlayerActivity {
    private static final String TAG = "SpeechRecognizer";
    /**
     * Name of the Unity game object that receives every message; it is public and static so it can
     * be changed before messages are sent.
     */
    public static String androidBridgeGameObjectName = "AndroidBridge";

    /**
     * glanguage is used only when languageNotSet is false; otherwise the device's default locale
     * is sent as the recognition language.
     */
    private static String glanguage = "en-US";
    private static int gMaxResults = 10;
    private static boolean languageNotSet = true;
    private static String gQuestion = "Hello, How can I help you?";
    private final static int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Assigned in StartListening, then destroyed and set to null in StopListening, so
     * StopListening must only run after a StartListening call.
     */
    public SpeechRecognizer sr;
    /**
     * One listener instance is shared by every recognizer that StartListening creates.
     */
    public SpeechRecognitionListener speechListener = new SpeechRecognitionListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Calls the Unity method named by function on the bridge object, passing result as its string
     * argument, and also logs result.
     */
    public static void SendUnityResults(String function, String result) {
        UnityPlayer.UnitySendMessage(androidBridgeGameObjectName, function, result);
        Log.d(TAG, result);
    }

    public void StopListening() {
        // Releases the recognizer before the reference is dropped, so a restart never leaves two
        // recognizers active.
        sr.destroy();
        sr = null;
        SendUnityResults("Status", "Stop");
    }

    public void UnMuteAudio() {
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Unmutes the system, alarm and notification streams; flag 0 shows no volume UI.
        amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
        amanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
        amanager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
    }

    public void MuteAudio() {
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Mutes the same three streams that UnMuteAudio restores.
        amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
        amanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
        amanager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
    }

    public void StartListening() {

        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(speechListener);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (languageNotSet) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, glanguage);
        }

        // Caps how many alternative transcriptions can come back, and so how many "~"-separated
        // parts OnResult can carry.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, gMaxResults);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, gQuestion);


        // A missing recognition activity is only logged, and "Start" is still sent to Unity
        // afterwards.
        try {
            sr.startListening(intent);
        } catch (ActivityNotFoundException a) {
            Log.d(TAG, a.toString());
        }

        SendUnityResults("Status", "Start");
    }

    /**
     * Unity receives "Stop" and then "Start" each time this runs.
     */
    public void RestartListening() {
        StopListening();
        StartListening();
    }

    class SpeechRecognitionListener implements RecognitionListener {

        private ArrayList<String> resultData = new ArrayList<String>();

        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech");
            SendUnityResults("Status", "Ready");
        }

        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
            SendUnityResults("Status", "Beginning");
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "onBufferReceived");
        }

        public void onEndOfSpeech() {
            Log.d(TAG, "onEndofSpeech");
            SendUnityResults("Status", "End");
        }

        /**
         * Any error code leads to a restart, so Unity sees Stop and Start rather than an error
         * status.
         */
        public void onError(int error) {
            RestartListening();
        }

        public void onResults(Bundle bundle) {
            // Joins the alternatives in order with "~", so ["turn on", "turn off"] is sent as
            // "turn on~turn off", and a null list is sent as an empty string.
            StringBuilder text = new StringBuilder();
            resultData = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (resultData != null) {
                text.append(resultData.get(0));
                for (int i = 1; i < resultData.size(); i++){
                    text.append("~");
                    text.append(resultData.get(i));
                }
            }

            SendUnityResults("OnResult", text.toString());
            RestartListening();
        }

        /**
         * Partial results are handled the same way as final ones, including the restart.
         */
        public void onPartialResults(Bundle bundle) {
            StringBuilder text = new StringBuilder();
            resultData = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (resultData != null) {
                text.append(resultData.get(0));
                for (int i = 1; i < resultData.size(); i++){
                    text.append("~");
                    text.append(resultData.get(i));
                }
            }
            SendUnityResults("OnResult", text.toString());
            RestartListening();
        }

        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }
    }
}
