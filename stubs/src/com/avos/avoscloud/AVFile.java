// Stand-in for LeanCloud's com.avos.avoscloud.AVFile: a file kept on the replacement server (its URL) and, for
// a file made on this device, its local path. save() uploads it as the object store upload of
// the replacement server ("PUT /niuniu/im/<name>").
package com.avos.avoscloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class AVFile {

    private String url;
    private final String localPath;

    public AVFile(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    public String getUrl() {
        return url;
    }

    /** Uploads the local file unless it is on the server already. Runs on the caller's thread. */
    public synchronized void save() throws AVException {
        if (url != null) {
            return;
        }
        try {
            String path = "/niuniu/im/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            AVOSCloud.request("PUT", path, "image/jpeg", readLocal());
            url = AVOSCloud.getServerUrl() + path;
        } catch (IOException e) {
            throw new AVException(e);
        }
    }

    public void getDataInBackground(final GetDataCallback callback) {
        AVOSCloud.runInBackground(() -> {
            byte[] data = null;
            AVException error = null;
            try {
                if (localPath != null && new File(localPath).isFile()) {
                    data = readLocal();
                } else if (url != null) {
                    data = AVOSCloud.request("GET", url, null, null);
                } else {
                    error = new AVException("file has neither a local copy nor a URL");
                }
            } catch (IOException e) {
                error = new AVException(e);
            }
            final byte[] bytes = data;
            final AVException e = error;
            AVOSCloud.runOnMainThread(() -> callback.done(bytes, e));
        });
    }

    private byte[] readLocal() throws IOException {
        try (InputStream in = new FileInputStream(localPath)) {
            return AVOSCloud.readAll(in);
        }
    }
}
