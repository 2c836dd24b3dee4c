// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMMessageHandler: receives, on the main thread, the
// messages other members send to the open clients' conversations.
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {

    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
