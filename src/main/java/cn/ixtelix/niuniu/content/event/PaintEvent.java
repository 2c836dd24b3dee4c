package cn.ixtelix.niuniu.content.event;

/**
 * A PDF stroke action from the peer (3 add, 4 clear page, 5 undo, 6 redo) with the stroke JSON.
 */
public class PaintEvent {
    private int action;
    private String msg;

    public PaintEvent(int action, String msg) {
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
