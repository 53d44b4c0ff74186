/*
 * Stand-in for Baidu's speech SDK (not served by any registry here). Its event manager hands "asr.start" and
 * "asr.stop" on to Android's SpeechRecognizer and turns the recognizer's callbacks into Baidu's events.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class EventManagerFactory {
    /**
     * The name argument is ignored in this stub, so every call gives the same recognizer bridge,
     * unlike Baidu's SDK, which picks the manager by that name, such as "asr" for recognition or
     * "wp" for wake-up.
     */
    public static EventManager create(Context context, String name) {
        return new RecognizerEventManager(context);
    }

    private static class RecognizerEventManager implements EventManager, RecognitionListener {
        private final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private EventListener listener;
        private SpeechRecognizer recognizer;

        RecognizerEventManager(Context context) {
            this.context = context;
        }

        @Override
        public void registerListener(EventListener listener) {
            this.listener = listener;
        }

        // SpeechRecognizer must be used on the main thread.
        @Override
        public void send(final String name, String params, byte[] data, int offset, int length) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only asr.start and asr.stop act here, and params and data are ignored, so
                    // JSON settings and commands such as asr.cancel do nothing, unlike Baidu's
                    // SDK.
                    if ("asr.start".equals(name)) {
                        if (recognizer == null) {
                            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                            recognizer.setRecognitionListener(RecognizerEventManager.this);
                        }
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                        recognizer.startListening(intent);
                    } else if ("asr.stop".equals(name) && recognizer != null) {
                        recognizer.stopListening();
                    }
                }
            });
        }

        // The SDK's event names arrive as new strings, so a listener must compare them by value.
        private void event(String name, String params) {
            if (listener != null)
                listener.onEvent(new String(name), params, null, 0, 0);
        }

        private void results(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            JSONObject params = new JSONObject(true);
            params.put("error", 0);
            params.put("results_recognition", texts != null ? texts : new ArrayList<String>());
            event("asr.partial", params.toJSONString());
        }

        @Override
        public void onBeginningOfSpeech() {
            event("asr.begin", "{}");
        }

        // rms runs from about -2 dB (silence) to 10 dB (loud); percent maps that onto 0 to 100.
        @Override
        public void onRmsChanged(float rmsdB) {
            int percent = Math.max(0, Math.min(100, Math.round((rmsdB + 2) * 100 / 12)));
            event("asr.volume", "{\"volume\":" + rmsdB + ",\"percent\":" + percent + "}");
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            results(partialResults);
        }

        @Override
        public void onResults(Bundle results) {
            results(results);
            event("asr.finish", "{\"error\":0}");
        }

        @Override
        public void onError(int error) {
            event("asr.error", "{\"error\":" + error + "}");
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
