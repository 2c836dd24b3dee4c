// Stand-in for LeanCloud's repackaged OkHttp 2 (com.avos.avoscloud.okhttp.Request): wraps the served
// com.squareup.okhttp.Request (a final class).
package com.avos.avoscloud.okhttp;

public class Request {

    final com.squareup.okhttp.Request request;

    private Request(com.squareup.okhttp.Request request) {
        this.request = request;
    }

    /**
     * Only url and tag are offered here; OkHttp 2's Builder also sets headers and the method.
     */
    public static class Builder {

        private final com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder tag(Object tag) {
            builder.tag(tag);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
