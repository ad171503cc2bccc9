/*
 * Static drawing helpers give the mod's screens one shared look, and all of them build output from
 * the same filled-rectangle call, which takes two corners and an ARGB color. Panels and sections
 * combine a fill with drawBorder, sliders and progress bars layer rectangles back to front, and
 * text helpers add label styling or width-limited text. No state is kept beyond the color
 * constants, so calls can be made in any order. Later calls paint over earlier ones within a
 * frame.
 */
package dev.musicplayer.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Unified UI rendering helpers — consistent panel/section/progress/slider styles.
 */
@Environment(EnvType.CLIENT)
public final class UiRenderer {
    /**
     * Only static helpers exist here, so instances are never needed.
     */
    private UiRenderer() {}

    // ─── Color palette ────────────────────────────────────────────────────────
    public static final int COLOR_BG           = 0xF0111318;
    public static final int COLOR_BG_LIGHT     = 0xFF1A1F2E;
    public static final int COLOR_BORDER       = 0xFF2A3050;
    public static final int COLOR_BORDER_GLOW  = 0xFF3D5AFE;
    public static final int COLOR_ACCENT       = 0xFF3D5AFE;
    public static final int COLOR_ACCENT2      = 0xFF00BCD4;
    public static final int COLOR_SUCCESS      = 0xFF1DB954;
    public static final int COLOR_WARNING      = 0xFFFFAA00;
    public static final int COLOR_TEXT         = 0xFFECEFF1;
    public static final int COLOR_TEXT_DIM     = 0xFF78909C;
    /**
     * Row highlight colors have a low alpha byte, so they tint whatever lies beneath instead of
     * hiding it.
     */
    public static final int COLOR_TRACK_ACTIVE = 0x301DB954;
    public static final int COLOR_TRACK_HOVER  = 0x20FFFFFF;
    public static final int COLOR_SCROLLBAR    = 0xFF37474F;
    public static final int COLOR_SCROLLTHUMB  = 0xFF546E7A;

    // ─── Panel drawing ────────────────────────────────────────────────────────

    /** Draws a filled rect with a drop shadow and a 1px border. */
    public static void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        // drop shadow
        ctx.method_25294(x + 3, y + 3, x + w + 3, y + h + 3, 0x40000000);
        // fill
        ctx.method_25294(x, y, x + w, y + h, COLOR_BG);
        // border
        drawBorder(ctx, x, y, w, h, COLOR_BORDER);
    }

    /** Panel with accent line at the top. */
    public static void drawPanelWithAccent(class_332 ctx, int x, int y, int w, int h) {
        // The accent strip is drawn after the panel so it covers the top border row. It runs from
        // x+1 to x+w-1, leaving the corner pixels in the border color.
        drawPanel(ctx, x, y, w, h);
        ctx.method_25294(x + 1, y, x + w - 1, y + 2, COLOR_ACCENT);
    }

    /** Draws a light-background section inside a panel. */
    public static void drawSection(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x + w, y + h, COLOR_BG_LIGHT);
        drawBorder(ctx, x, y, w, h, COLOR_BORDER);
    }

    /** Draws a 1px border rectangle. */
    public static void drawBorder(class_332 ctx, int x, int y, int w, int h, int color) {
        // Every edge is a 1px strip kept inside the w by h box. With x=10 and w=100, the right
        // strip covers x 109 to 110, so the border never grows the panel.
        ctx.method_25294(x,         y,         x + w, y + 1,     color); // top
        ctx.method_25294(x,         y + h - 1, x + w, y + h,     color); // bottom
        ctx.method_25294(x,         y,         x + 1, y + h,     color); // left
        ctx.method_25294(x + w - 1, y,         x + w, y + h,     color); // right
    }

    // ─── Progress / slider ────────────────────────────────────────────────────

    /** Progress bar — fill ratio 0.0–1.0. */
    public static void drawProgressBar(class_332 ctx, int x, int y, int w, int h,
                                        float progress, int colorBg, int colorFill) {
        ctx.method_25294(x, y, x + w, y + h, colorBg);
        // Progress is clamped to 0..1 before scaling. With w=200, 0.375 gives 75 px, 1.5 gives 200
        // and -0.2 gives 0.
        int filled = (int)(w * Math.max(0, Math.min(1, progress)));
        // A zero-width fill is skipped, leaving only the background.
        if (filled > 0) ctx.method_25294(x, y, x + filled, y + h, colorFill);
    }

    /** Volume / seek slider — renders track + draggable thumb. */
    public static void drawSlider(class_332 ctx, int x, int y, int w, int h,
                                   float value, boolean dragging,
                                   int mouseX, int mouseY) {
        // This centres the 2px track vertically. With y=20 and h=10, trackY=24 and the track
        // covers rows 24 to 26.
        int trackY = y + h / 2 - 1;
        // The thumb is an h by h square, so it travels only w-h pixels. With x=0, w=110, h=10 and
        // value 0.5, thumbX is 50.
        int thumbX = x + (int)(value * (w - h));

        // Track
        ctx.method_25294(x, trackY, x + w, trackY + 2, 0xFF263238);
        // The accent part of the track ends at the thumb's centre.
        ctx.method_25294(x, trackY, thumbX + h / 2, trackY + 2, COLOR_ACCENT);

        // Thumb
        boolean hover = mouseX >= thumbX && mouseX <= thumbX + h
                     && mouseY >= y && mouseY <= y + h;
        int thumbColor = hover || dragging ? COLOR_ACCENT2 : COLOR_ACCENT;
        ctx.method_25294(thumbX, y, thumbX + h, y + h, thumbColor);
        int bw = 2;
        // The inner square, inset 2px and painted in the background color, leaves a 2px colored
        // ring. For h=10 it is 6 by 6.
        ctx.method_25294(thumbX + bw, y + bw, thumbX + h - bw, y + h - bw, COLOR_BG);
    }

    // ─── Text helpers ─────────────────────────────────────────────────────────

    /** Draw a small uppercase label in the dim text color. */
    public static void drawSectionTitle(class_332 ctx, class_327 tr,
                                         String title, int x, int y) {
        ctx.method_27535(tr, class_2561.method_43470(title.toUpperCase()), x, y, COLOR_TEXT_DIM);
    }

    /** Truncate text with "…" if it won't fit in maxWidth pixels. */
    public static void drawTruncatedText(class_332 ctx, class_327 tr,
                                          String text, int x, int y, int maxWidth, int color) {
        String display = text;
        // Text is measured only when the whole string is too wide.
        if (tr.method_1727(text) > maxWidth) {
            // One character is dropped at a time until text plus ellipsis fits. The loop stops at
            // one character, so the result can still exceed maxWidth for very narrow widths.
            while (tr.method_1727(display + "…") > maxWidth && display.length() > 1) {
                display = display.substring(0, display.length() - 1);
            }
            display += "…";
        }
        ctx.method_27535(tr, class_2561.method_43470(display), x, y, color);
    }

    /** Draw a horizontal divider line. */
    public static void drawDivider(class_332 ctx, int x, int y, int w) {
        ctx.method_25294(x, y, x + w, y + 1, COLOR_BORDER);
    }
}
