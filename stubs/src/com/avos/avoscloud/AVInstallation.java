// Stand-in for LeanCloud's com.avos.avoscloud.AVInstallation: this device's installation with a stable id,
// made once and kept in the app's preferences (there is no push cloud to register it with).
package com.avos.avoscloud;

import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation {

    private static final String PREFS = "AVInstallation";
    private static final String KEY_ID = "installationId";

    private static AVInstallation currentInstallation;

    private final String installationId;

    private AVInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            String id = prefs().getString(KEY_ID, null);
            currentInstallation = new AVInstallation(id != null ? id : UUID.randomUUID().toString().replace("-", ""));
        }
        return currentInstallation;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void saveInBackground(final SaveCallback callback) {
        AVOSCloud.runInBackground(() -> {
            final boolean saved = prefs().edit().putString(KEY_ID, installationId).commit();
            AVOSCloud.runOnMainThread(() -> callback.done(saved ? null : new AVException("installation not saved")));
        });
    }

    private static SharedPreferences prefs() {
        return AVOSCloud.getContext().getSharedPreferences(PREFS, 0);
    }
}
