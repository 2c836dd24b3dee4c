// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.callback.AVIMConversationCallback: told on the main thread
// when a message has been sent (null) or not.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {

    public abstract void done(AVIMException e);
}
