/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (a sign-in service: plain
 * stand-in): the answer handed to IWXAPIEventHandler.onResp, with its error code.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
}
