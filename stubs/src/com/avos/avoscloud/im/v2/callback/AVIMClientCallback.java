// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.callback.AVIMClientCallback: told on the main thread when
// a client has opened or closed.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMClientCallback {

    public abstract void done(AVIMClient client, AVIMException e);
}
