package cn.ixtelix.niuniu.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checked before a call starts. Needs the ACCESS_NETWORK_STATE permission.
 */
public class NetworkConnectivityUtils {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
