// Stand-in for Minecraft's ButtonWidget (class_4185): a labelled button that runs its press
// action on a left click.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int w, int h, class_2561 message, class_4241 onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Unlike the game, there is no active or visible check and no click sound before the press
        // action, and Enter or Space on a focused button does nothing.
        if (click.button().button() != 0 || !super.method_25402(click, doubled)) return false;
        onPress.method_25306(this);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        boolean hover = isMouseOver(mouseX, mouseY);
        ctx.method_25294(x, y, x + width, y + height, hover ? 0xFF8A8A8A : 0xFF6B6B6B);
        ctx.method_25294(x, y + height - 1, x + width, y + height, 0xFF2B2B2B);
        ctx.method_25294(x, y, x + width, y + 1, hover ? 0xFFFFFFFF : 0xFFA0A0A0);
        class_327 tr = class_310.method_1551().field_1772;
        String s = message.getString();
        ctx.method_27535(tr, message, x + (width - tr.method_1727(s)) / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /** ButtonWidget.PressAction. */
    public interface class_4241 {
        void method_25306(class_4185 button);
    }

    /** ButtonWidget.Builder. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
