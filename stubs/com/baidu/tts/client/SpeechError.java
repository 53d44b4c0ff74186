/* Stand-in for Baidu's TTS SDK (not served by any registry here): an engine error and its code. */
package com.baidu.tts.client;

public class SpeechError {
    public int code;

    public SpeechError(int code) {
        this.code = code;
    }
}
