// Stand-in for LeanCloud's com.avos.avoscloud.AVException: the error handed to the SDK's callbacks.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(String message) {
        super(message);
    }

    public AVException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
