// Stand-in for LeanCloud's repackaged OkHttp 2 (com.avos.avoscloud.okhttp.Response): wraps the served
// com.squareup.okhttp.Response (a final class); its body is the served ResponseBody.
package com.avos.avoscloud.okhttp;

import com.squareup.okhttp.ResponseBody;

public class Response {

    private final com.squareup.okhttp.Response response;

    Response(com.squareup.okhttp.Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }
}
