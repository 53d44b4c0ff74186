/* Stand-in for Baidu's speech SDK (not served by any registry here): takes commands and hands events to its listener. */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
