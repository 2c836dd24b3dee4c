/*
 * Holds one message string behind a getter; nothing here assigns it.
 */
package cn.ixtelix.niuniu.content.model;

public class MsgModel {
    private String msg;

    public MsgModel() {}

    public String getMsg() {
        return msg;
    }

}
