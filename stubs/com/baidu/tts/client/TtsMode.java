/* Stand-in for Baidu's TTS SDK (not served by any registry here): the engine modes that are used. */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
