// Stand-in for LeanCloud's com.avos.avoscloud.GetDataCallback: gets a file's bytes on the main thread.
package com.avos.avoscloud;

public abstract class GetDataCallback {

    public abstract void done(byte[] data, AVException e);
}
