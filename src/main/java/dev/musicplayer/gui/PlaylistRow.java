/*
 * Draws one playlist row of fixed HEIGHT; MusicPlayerScreen uses the same HEIGHT to lay out and
 * hit-test rows. The background depends on the row's state, with active taking precedence over
 * hover. The title is clipped to the space left after the icon. A non-negative trackProgress draws
 * a fill bar, but only on the active row.
 */
package dev.musicplayer.gui;

import dev.musicplayer.audio.Track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Renders a single playlist row: icon + title + progress on active track.
 * Handles hover highlight, active state, and progress bar.
 */
@Environment(EnvType.CLIENT)
public final class PlaylistRow {

    public static final int HEIGHT = 22;
    private static final int ICON_W = 14;
    private static final int PAD    = 6;

    private PlaylistRow() {}

    public static void render(class_332 ctx, class_327 tr,
                              Track track, int index,
                              int x, int y, int w,
                              boolean isActive, boolean isHovered,
                              float trackProgress) {

        // Background
        if (isActive) {
            ctx.method_25294(x, y, x + w, y + HEIGHT, UiRenderer.COLOR_TRACK_ACTIVE);
            // Left accent bar
            ctx.method_25294(x, y, x + 2, y + HEIGHT, UiRenderer.COLOR_SUCCESS);
        } else if (isHovered) {
            ctx.method_25294(x, y, x + w, y + HEIGHT, UiRenderer.COLOR_TRACK_HOVER);
        }

        // Track type icon
        String icon = switch (track.getType()) {
            // SOUNDCLOUD tracks get a cloud icon; every other type falls through to the default
            // note.
            case SOUNDCLOUD -> "☁";
            default         -> "♪";
        };
        int iconColor = isActive ? UiRenderer.COLOR_SUCCESS : UiRenderer.COLOR_TEXT_DIM;
        ctx.method_27535(tr, class_2561.method_43470(icon), x + PAD, y + (HEIGHT - tr.field_2000) / 2, iconColor);

        // Title
        int titleX    = x + PAD + ICON_W + 2;
        // The room left after padding on both sides, the icon and a 2 px gap; a 324 px row gives
        // 324 - 28 = 296 px.
        int titleMaxW = w - PAD - ICON_W - 2 - PAD;
        int titleColor = isActive ? UiRenderer.COLOR_TEXT : 0xFFB0BEC5;
        UiRenderer.drawTruncatedText(ctx, tr, track.getTitle(), titleX,
                y + (HEIGHT - tr.field_2000) / 2, titleMaxW, titleColor);

        // Progress bar (only for active track)
        if (isActive && trackProgress >= 0f) {
            int barY = y + HEIGHT - 2;
            int barX = x + 2;
            int barW = w - 4;
            ctx.method_25294(barX, barY, barX + barW, barY + 2, 0xFF1A2A1A);
            // Truncated to whole pixels: a 324 px row gives barW 320, so 0.5 fills 160 px, and a
            // fill of 0 px is not drawn.
            int filled = (int)(barW * trackProgress);
            if (filled > 0) ctx.method_25294(barX, barY, barX + filled, barY + 2, UiRenderer.COLOR_SUCCESS);
        }

        // Divider
        ctx.method_25294(x + PAD, y + HEIGHT - 1, x + w - PAD, y + HEIGHT, 0x15FFFFFF);
    }
}
