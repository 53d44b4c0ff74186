/*
 * Stand-in for Baidu's TTS SDK (not served by any registry here). It hands the text on to Android's
 * TextToSpeech and reports its progress through the SpeechSynthesizerListener.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "spd_speaker";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";

    public static final int ERROR_TEXT_EMPTY = -1;
    public static final int ERROR_NOT_INITIALISED = -2;

    private Context context;
    private SpeechSynthesizerListener listener;
    private TextToSpeech textToSpeech;
    private final Bundle speakParams = new Bundle();
    private float speed = 1f;
    private float pitch = 1f;
    private int utterances = 0;

    /**
     * Each call makes a new synthesizer in this stub, unlike Baidu's SDK, whose getInstance hands
     * back one shared instance.
     */
    public static SpeechSynthesizer getInstance() {
        return new SpeechSynthesizer();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * The app ID and keys are ignored and 0 is returned in this stub, unlike Baidu's SDK, which
     * uses them to authorise online synthesis.
     */
    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    // Volume, speed and pitch run from 0 to 15 with 5 as normal speed and pitch; the rest are kept as they are.
    public int setParam(String key, String value) {
        if (PARAM_VOLUME.equals(key)) {
            speakParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(value) / 15f);
        } else if (PARAM_SPEED.equals(key)) {
            speed = Integer.parseInt(value) / 5f;
        } else if (PARAM_PITCH.equals(key)) {
            pitch = Integer.parseInt(value) / 5f;
        }
        return 0;
    }

    public void setAudioStreamType(int streamType) {
        speakParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
    }

    /**
     * The mode is ignored here, and speech goes through Android's TextToSpeech whatever mode is
     * passed.
     */
    public int initTts(TtsMode mode) {
        textToSpeech = new TextToSpeech(context, null);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                listener.onSynthesizeStart(utteranceId);
                listener.onSpeechStart(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onSynthesizeFinish(utteranceId);
                listener.onSpeechFinish(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                listener.onError(utteranceId, new SpeechError(errorCode));
            }
        });
        return 0;
    }

    public int speak(String text) {
        if (text == null || text.isEmpty())
            return ERROR_TEXT_EMPTY;
        if (textToSpeech == null)
            return ERROR_NOT_INITIALISED;
        textToSpeech.setSpeechRate(speed);
        textToSpeech.setPitch(pitch);
        return textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, speakParams, String.valueOf(utterances++));
    }

    public int stop() {
        return textToSpeech == null ? 0 : textToSpeech.stop();
    }
}
