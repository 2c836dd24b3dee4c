/*
 * Holds a uid and a busy flag. Nothing here sets them, so they read null and false.
 */
package cn.ixtelix.niuniu.content.model;

public class GroupCallModel {

    private String uid;
    private boolean isBusy;

    public GroupCallModel() {
    }

    public String getUid() {
        return uid;
    }

    public boolean isBusy() {
        return isBusy;
    }
}
