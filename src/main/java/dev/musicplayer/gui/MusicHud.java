/*
 * Draws the in-game music HUD: a bordered box that holds one line of text and a thin progress bar,
 * placed at the corner chosen in the shared HudPosition. Each call reads the current track, the
 * status message and the progress values from the shared AudioEngine, so the box resizes to fit
 * its text on every frame. A non-empty status message replaces the track title. Download progress
 * takes over the bar while it is non-negative.
 */
package dev.musicplayer.gui;

import dev.musicplayer.MusicPlayerClient;
import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.Track;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public class MusicHud {

    private static final int PADDING       = 6;
    private static final int BAR_HEIGHT    = 3;

    private static final int TEXT_COLOR    = 0xFFECEFF1;
    private static final int BAR_BG        = 0x80000000;
    private static final int BAR_FG        = 0xFF1DB954;
    private static final int BG_COLOR      = 0xC0111318;
    private static final int BORDER        = 0xFF2A3050;

    public void render(class_332 ctx, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        AudioEngine     engine = MusicPlayerClient.audioEngine;
        Track track            = engine.getCurrentTrack();
        String status          = engine.statusMessage;

        if (track == null && status.isEmpty()) return;

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        // With a status message but no track, the title is empty and the box shows only the icon
        // and the status.
        String title = track != null ? track.getTitle() : "";
        String icon  = engine.isPlaying() ? "▶ " : engine.isPaused() ? "⏸ " : "";
        String text  = icon + (status.isEmpty() ? title : status);

        int textW = client.field_1772.method_1727(text);
        int boxW  = textW + PADDING * 2;
        // The height holds one text line, padding above and below it, the bar and a 2 px gap; a 9
        // px font gives 9 + 12 + 3 + 2 = 26.
        int boxH  = client.field_1772.field_2000 + PADDING * 2 + BAR_HEIGHT + 2;

        HudPosition pos = MusicPlayerClient.hudPosition;
        // The box is measured before this check, and nothing is drawn until the shared position
        // store exists.
        if (pos == null) return;
        int x = pos.calcX(screenW, boxW, PADDING);
        int y = pos.calcY(screenH, boxH, PADDING);

        // Background
        ctx.method_25294(x, y, x + boxW, y + boxH, BG_COLOR);
        UiRenderer.drawBorder(ctx, x, y, boxW, boxH, BORDER);

        // Text
        ctx.method_27535(client.field_1772,
                class_2561.method_43470(text),
                x + PADDING, y + PADDING,
                TEXT_COLOR);

        // Status progress bar
        int barY = y + PADDING + client.field_1772.field_2000 + 2;
        int barW = boxW - PADDING * 2;
        ctx.method_25294(x + PADDING, barY, x + PADDING + barW, barY + BAR_HEIGHT, BAR_BG);
        float dl = engine.downloadProgress;
        float pr = engine.getTrackProgress();
        // A negative value means there is no download or no track progress. Download progress is
        // checked first, so it wins when both are set. The fill width is truncated: barW 100 and
        // 0.456 give 45 px.
        if (dl >= 0f) {
            ctx.method_25294(x + PADDING, barY, x + PADDING + (int)(barW * dl), barY + BAR_HEIGHT, UiRenderer.COLOR_WARNING);
        } else if (pr >= 0f) {
            ctx.method_25294(x + PADDING, barY, x + PADDING + (int)(barW * pr), barY + BAR_HEIGHT, BAR_FG);
        }
    }
}
