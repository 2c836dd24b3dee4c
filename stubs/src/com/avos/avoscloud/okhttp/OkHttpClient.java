// Stand-in for LeanCloud's repackaged OkHttp 2 (com.avos.avoscloud.okhttp.OkHttpClient): hands on to the
// served com.squareup.okhttp.OkHttpClient, whose API it is.
package com.avos.avoscloud.okhttp;

public class OkHttpClient {

    private final com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request), request);
    }
}
