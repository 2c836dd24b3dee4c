/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendAuth (a sign-in service: plain
 * stand-in): the OAuth request and its answer, whose code the app exchanges for a token.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
    }
}
