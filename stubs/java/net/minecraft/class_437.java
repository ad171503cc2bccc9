// Stand-in for Minecraft's Screen (class_437): its widgets, drawing and the game's default
// handling of the pointer, keys and typing.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_437 {
    public class_310 field_22787;
    public int field_22789, field_22790;
    public class_327 field_22793;
    protected final class_2561 title;

    private final List<class_339> drawables = new ArrayList<>();
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) { this.title = title; }

    public class_2561 getTitle() { return title; }

    /** Stand-in client: what the game does when it shows the screen. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        drawables.clear();
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends class_339> T method_25429(T widget) {
        children.add(widget);
        return widget;
    }

    public List<class_339> children() { return children; }

    private void setFocused(class_339 widget) {
        if (focused != null) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        for (class_339 d : drawables) d.method_25394(ctx, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xA0101010);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 c : children) {
            if (c.isMouseOver(click.comp_4798(), click.comp_4799())) {
                setFocused(c);
                return c.method_25402(click, doubled);
            }
        }
        setFocused(null);
        return false;
    }

    /**
     * Drags, releases and scrolls reach no widget here; the game's Screen passes them on to its
     * children.
     */
    public boolean method_25403(class_11909 click, double dx, double dy) { return false; }

    public boolean method_25406(class_11909 click) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /**
     * Tab and arrow-key focus moves, which the game's Screen handles in this method, are not done
     * here.
     */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 256 && method_25422()) { // GLFW_KEY_ESCAPE
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(key);
    }

    public boolean method_25400(class_11905 chr) {
        return focused != null && focused.method_25400(chr);
    }

    public void method_29638(List<Path> paths) {}

    /** shouldCloseOnEsc */
    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }
}
