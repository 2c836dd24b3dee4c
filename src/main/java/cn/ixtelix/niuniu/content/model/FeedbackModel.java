/*
 * Holds a message and an id behind getters; the empty constructor leaves both null.
 */
package cn.ixtelix.niuniu.content.model;

public class FeedbackModel {
    private String message;
    private String id;

    public FeedbackModel() {
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }
}
