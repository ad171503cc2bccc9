// Stand-in for Minecraft's TextFieldWidget (class_342): one line of text typed at its end,
// Backspace and Ctrl+V (paste) as in the game.
package net.minecraft;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private class_2561 placeholder = class_2561.method_43473();
    private int maxLength = 32;
    private boolean drawsBackground = true;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public void method_1880(int maxLength) { this.maxLength = maxLength; }
    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }
    public String method_1882() { return text; }
    public void method_1852(String text) { this.text = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    private void insert(String s) { method_1852(text + s); }

    @Override
    public boolean method_25400(class_11905 chr) {
        if (!method_25370()) return false;
        // Any codepoint is inserted here; the game drops characters it does not accept, such as
        // control codes and the section sign.
        insert(Character.toString(chr.codepoint()));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (!method_25370()) return false;
        if (key.comp_4795() == 259) { // GLFW_KEY_BACKSPACE
            if (!text.isEmpty()) text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            return true;
        }
        if (key.comp_4795() == 86 && (key.modifiers() & 2) != 0) { // Ctrl+V
            try {
                // Unlike the game, the pasted text is trimmed of surrounding whitespace.
                insert(((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).trim());
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (drawsBackground) {
            ctx.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            ctx.method_25294(x, y, x + width, y + height, 0xFF000000);
        }
        int ty = y + (height - 8) / 2;
        // the end of a long text stays in view
        String shown = text;
        while (renderer.method_1727(shown) > width - 8 && !shown.isEmpty()) shown = shown.substring(1);
        if (text.isEmpty() && !method_25370()) {
            ctx.method_27535(renderer, placeholder, x + 4, ty, 0xFF707070);
        } else {
            String cursor = method_25370() && System.currentTimeMillis() / 300 % 2 == 0 ? "_" : "";
            ctx.method_27535(renderer, class_2561.method_43470(shown + cursor), x + 4, ty, 0xFFE0E0E0);
        }
    }
}
