// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMMessageManager: holds the handler of received messages.
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {

    private static volatile AVIMMessageHandler defaultHandler;

    public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        defaultHandler = handler;
    }

    static AVIMMessageHandler getDefaultHandler() {
        return defaultHandler;
    }
}
