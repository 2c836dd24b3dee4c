/*
 * Carries a notice count. Unlike the other events, its count can be changed after construction
 * through a setter.
 */
package cn.ixtelix.niuniu.content.event;

public class UpdateNoticeEvent {
    private int noticeCount;

    public UpdateNoticeEvent(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }
}
