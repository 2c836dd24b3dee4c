/*
 * Immutable event carrying a single int page number.
 */
package cn.ixtelix.niuniu.content.event;

public class WBPageEvent {
    private int page;

    public WBPageEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
