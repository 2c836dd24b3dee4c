/*
 * Holds update information read through getters: a backDoor flag, a force-update flag, the latest
 * version, a changelog and an APK URL. getUrl returns latestAPKURL, and nothing here assigns any
 * field.
 */
package cn.ixtelix.niuniu.content.model;

public class UpdateModel {
    private boolean backDoor;
    private boolean forceUpdate;
    private String latestVersion;
    private String changelog;
    private String latestAPKURL;

    public UpdateModel() {
    }

    public boolean isBackDoor() {
        return backDoor;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getUrl() {
        return latestAPKURL;
    }
}
