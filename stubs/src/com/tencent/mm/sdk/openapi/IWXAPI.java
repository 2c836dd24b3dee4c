/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (a sign-in service: plain
 * stand-in). Made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** There is always a "WeChat" here: the stand-in answers itself. */
    boolean isWXAppInstalled();

    /** Only SendAuth.Req is supported; false for anything else. */
    boolean sendReq(BaseReq req);

    /** Hands the answer an intent carries to handler.onResp; false when it carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
