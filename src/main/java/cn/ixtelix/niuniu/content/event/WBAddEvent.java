/*
 * Immutable event carrying a single int count.
 */
package cn.ixtelix.niuniu.content.event;

public class WBAddEvent {
    private int count;

    public WBAddEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
