/*
 * Immutable event carrying a single color value, held as a String.
 */
package cn.ixtelix.niuniu.content.event;

public class ChangeColorEvent {
    private String color;
    public ChangeColorEvent(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
