package cn.ixtelix.niuniu.utils.leancloud;

import android.text.TextUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.orhanobut.logger.Logger;

/**
 * Holds the IM client of the signed-in user. open keeps the client at once and opens it in the
 * background, so isOpen and getClient answer on the next line, and a send or a history query
 * made right after open waits for the opening.
 */
public class AVIMHelper {

    private static AVIMClient client;

    /**
     * Opening again for the same user keeps the open client; another user's client replaces it.
     */
    public static synchronized void open(String clientId) {
        if (client != null) {
            if (TextUtils.equals(client.getClientId(), clientId)) {
                return;
            }
            close();
        }
        client = AVIMClient.getInstance(clientId);
        client.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (e != null) {
                    Logger.e(e, e.getMessage());
                    // forgotten, so the next isOpen check opens it again
                    synchronized (AVIMHelper.class) {
                        if (client == avimClient) {
                            client = null;
                        }
                    }
                }
            }
        });
    }

    public static synchronized boolean isOpen() {
        return client != null;
    }

    public static synchronized AVIMClient getClient() {
        return client;
    }

    /**
     * Also called at sign-out from a background thread, and when nothing is open.
     */
    public static synchronized void close() {
        if (client != null) {
            client.close(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient avimClient, AVIMException e) {
                    if (e != null) {
                        Logger.e(e, e.getMessage());
                    }
                }
            });
            client = null;
        }
    }
}
