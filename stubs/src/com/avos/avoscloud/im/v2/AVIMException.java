// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMException: the error handed to the IM callbacks.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;

public class AVIMException extends AVException {

    public AVIMException(Throwable cause) {
        super(cause);
    }
}
