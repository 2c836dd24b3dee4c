// Stand-in for LeanCloud's repackaged OkHttp 2 (com.avos.avoscloud.okhttp.Callback): the OkHttp 2 callback,
// called on OkHttp's own thread.
package com.avos.avoscloud.okhttp;

import java.io.IOException;

public interface Callback {

    void onFailure(Request request, IOException e);

    void onResponse(Response response) throws IOException;
}
