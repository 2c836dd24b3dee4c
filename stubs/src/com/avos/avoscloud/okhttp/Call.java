// Stand-in for LeanCloud's repackaged OkHttp 2 (com.avos.avoscloud.okhttp.Call): hands on to the served
// com.squareup.okhttp.Call.
package com.avos.avoscloud.okhttp;

import java.io.IOException;

/**
 * Only enqueue is offered here; OkHttp 2's Call also has execute, cancel and isCanceled.
 */
public class Call {

    private final com.squareup.okhttp.Call call;
    private final Request request;

    Call(com.squareup.okhttp.Call call, Request request) {
        this.call = call;
        this.request = request;
    }

    public void enqueue(final Callback callback) {
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request r, IOException e) {
                callback.onFailure(request, e);
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                callback.onResponse(new Response(response));
            }
        });
    }
}
