/*
 * Immutable pair of a notes string and a message_from_time value, both set in the constructor.
 */
package cn.ixtelix.niuniu.content.model;

public class ProfileModel {
    private String notes;
    private long message_from_time;

    public ProfileModel(String notes, long message_from_time) {
        this.notes = notes;
        this.message_from_time = message_from_time;
    }

    public String getNotes() {
        return notes;
    }
    public long getMessage_from_time() {
        return message_from_time;
    }
}
