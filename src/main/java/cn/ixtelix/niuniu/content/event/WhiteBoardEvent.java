package cn.ixtelix.niuniu.content.event;

/**
 * A whiteboard stroke action from the peer (10 add, 11 clear page, 12 undo, 13 redo) with the
 * stroke JSON.
 */
public class WhiteBoardEvent {
    private int action;
    private String msg;

    public WhiteBoardEvent(int action, String msg) {
        this.action = action;
        this.msg = msg;
    }

    public int getAction() {
        return action;
    }

    public String getMsg() {
        return msg;
    }
}
