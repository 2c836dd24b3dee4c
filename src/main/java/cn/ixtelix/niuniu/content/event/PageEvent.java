package cn.ixtelix.niuniu.content.event;

/**
 * The PDF page the peer turned to.
 */
public class PageEvent {
    private int page;

    public PageEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
