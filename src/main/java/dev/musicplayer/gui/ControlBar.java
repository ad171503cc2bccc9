/*
 * Builds the five transport buttons in one row, centred horizontally and 10 px above the bottom of
 * a given panel, and hands each button to a consumer supplied by the caller, which adds it to the
 * screen. Each button's action calls the shared AudioEngine directly. Play and pause check the
 * engine state first, so each one only moves playback in its own direction.
 */
package dev.musicplayer.gui;

import dev.musicplayer.audio.AudioEngine;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

@Environment(EnvType.CLIENT)
public final class ControlBar {
    private static final int BTN_SIZE = 22;
    private static final int GAP      = 4;
    private static final int COUNT    = 5; // prev, play, pause, stop, next

    /**
     * Five 22 px buttons and four 4 px gaps give 5 * 22 + 4 * 4 = 126 px.
     */
    public static final int TOTAL_W = COUNT * BTN_SIZE + (COUNT - 1) * GAP;
    public static final int HEIGHT  = BTN_SIZE;

    private ControlBar() {}

    public static void register(Consumer<class_4185> register,
                                AudioEngine engine,
                                int panelX, int panelY, int panelW, int panelH) {
        int y      = panelY + panelH - BTN_SIZE - 10;
        // Example: a 340 px wide panel gives startX = panelX + (340 - 126) / 2 = panelX + 107.
        int startX = panelX + (panelW - TOTAL_W) / 2;

        register.accept(btn("⏮", startX,                   y, engine::previousTrack));
        register.accept(btn("▶", startX + (BTN_SIZE+GAP),   y, () -> {
            // Toggles only when paused or stopped, so pressing play while already playing does
            // nothing.
            if (engine.isPaused() || !engine.isPlaying()) engine.togglePlayPause();
        }));
        register.accept(btn("⏸", startX + (BTN_SIZE+GAP)*2, y, () -> {
            if (engine.isPlaying()) engine.togglePlayPause();
        }));
        register.accept(btn("⏹", startX + (BTN_SIZE+GAP)*3, y, engine::stop));
        register.accept(btn("⏭", startX + (BTN_SIZE+GAP)*4, y, engine::nextTrack));
    }

    private static class_4185 btn(String label, int x, int y, Runnable action) {
        return class_4185
                .method_46430(class_2561.method_43470(label), b -> action.run())
                .method_46434(x, y, BTN_SIZE, BTN_SIZE)
                .method_46431();
    }
}
