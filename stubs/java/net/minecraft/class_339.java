// Stand-in for Minecraft's ClickableWidget (class_339): a box on a screen that can take the
// pointer and the focus.
package net.minecraft;

public abstract class class_339 {
    protected final int x, y, width, height;
    protected class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public abstract void method_25394(class_332 ctx, int mouseX, int mouseY, float delta);

    /** mouse pressed: true when this widget takes the click */
    public boolean method_25402(class_11909 click, boolean doubled) {
        return isMouseOver(click.comp_4798(), click.comp_4799());
    }

    public boolean method_25404(class_11908 key) { return false; }

    public boolean method_25400(class_11905 chr) { return false; }

    public boolean method_25370() { return focused; }

    public void method_25365(boolean focused) { this.focused = focused; }

    public class_2561 getMessage() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }
}
