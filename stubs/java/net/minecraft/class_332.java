// Stand-in for Minecraft's DrawContext (class_332): fills and shadowed text onto an image.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class class_332 {
    private final Graphics2D g;

    public class_332(Graphics2D g) {
        this.g = g;
        g.setFont(class_327.FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int argb) {
        String s = text.getString();
        // the game's shadow: the colour at a quarter brightness, one pixel down and right
        g.setColor(new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
        g.drawString(s, x + 1, y + 8);
        g.setColor(new Color(argb, true));
        g.drawString(s, x, y + 7);
    }
}
