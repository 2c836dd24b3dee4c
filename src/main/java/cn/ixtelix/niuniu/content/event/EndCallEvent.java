/*
 * Immutable event carrying the uid passed at construction.
 */
package cn.ixtelix.niuniu.content.event;

public class EndCallEvent {
    private String uid;

    public EndCallEvent(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
