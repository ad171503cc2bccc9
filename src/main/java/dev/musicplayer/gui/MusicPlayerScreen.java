/*
 * Implements the main player screen as one fixed 340 x 360 panel, centred in the window, with each
 * section placed at an offset from panelY given by the layout constants. method_25426 works out
 * the panel and list positions first, then creates the URL field, the buttons and the transport
 * row, all of which read those positions. The render pass draws the sections from top to bottom
 * and draws the widgets last, so they sit on top. The mouse, scroll, key and file-drop handlers
 * use the same geometry to hit-test rows and the volume slider, and pass each action on to the
 * shared AudioEngine.
 */
package dev.musicplayer.gui;

import dev.musicplayer.MusicPlayerClient;
import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.SoundCloudService;
import dev.musicplayer.audio.Track;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main Music Player screen. Layout:
 *   1. Header strip  (title + now-playing info)
 *   2. Scrollable playlist
 *   3. Input row     (URL field + Add button)
 *   4. Volume slider
 *   5. Control bar   (prev / play / pause / stop / next)
 */
@Environment(EnvType.CLIENT)
public class MusicPlayerScreen extends class_437 {

    // ── Layout ──────────────────────────────────────────────────────────────
    private static final int PANEL_W        = 340;
    private static final int PANEL_H        = 360;
    private static final int HEADER_H       = 24;
    private static final int VISIBLE_TRACKS = 7;
    private static final int PLAYLIST_H     = VISIBLE_TRACKS * PlaylistRow.HEIGHT; // 154
    private static final int STATUS_H       = 14;
    private static final int INPUT_H        = 20;
    private static final int VOLUME_H       = 26; // label + slider
    /**
     * 22 px of buttons plus 14 px of margin, 36 px in total.
     */
    private static final int CONTROLS_H     = ControlBar.HEIGHT + 14;
    private static final int PAD            = 8;

    // ── State ───────────────────────────────────────────────────────────────
    private final class_437      parent;
    private final AudioEngine    engine;

    private int panelX, panelY;
    private int listX, listY, listW;
    /**
     * Index of the first visible track; the scroll handler keeps it between 0 and the playlist
     * size minus VISIBLE_TRACKS.
     */
    private int scrollOffset     = 0;
    /**
     * Set by a press on the volume slider and cleared on release. While it is set, drag events
     * move the volume whatever the pointer height, and the slider is drawn in its dragging state.
     */
    private boolean draggingVolume = false;

    // ── Widgets ─────────────────────────────────────────────────────────────
    private class_342 urlField;
    private static final int SLIDER_H  = 10;

    // ── Constructor ─────────────────────────────────────────────────────────

    public MusicPlayerScreen(class_437 parent) {
        super(class_2561.method_43471("screen.musicplayer.title"));
        this.parent = parent;
        this.engine = MusicPlayerClient.audioEngine;
    }

    // ── Init ────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // These positions are computed before any widget is created, because initUrlField,
        // initButtons and ControlBar.register all read them.
        panelX  = (this.field_22789 - PANEL_W) / 2;
        panelY  = (this.field_22790 - PANEL_H) / 2;
        listX   = panelX + PAD;
        // With the constants above, this gives listY = panelY + 42.
        listY   = panelY + HEADER_H + PAD + 10; // +10 for section title above list
        listW   = PANEL_W - PAD * 2;

        initUrlField();
        initButtons();

        // Transport buttons at the bottom of the panel
        ControlBar.register(
                btn -> this.method_37063(btn),
                engine, panelX, panelY, PANEL_W, PANEL_H
        );
    }

    private void initUrlField() {
        // listY + 154 + 14 + 16 + 10, which is listY + 194; initButtons and renderInputRow repeat
        // this sum and must stay equal to it.
        int inputY = listY + PLAYLIST_H + STATUS_H + 16 + 10; // +16 for section title above input
        // 324 - 54 = 270 px wide, which leaves a 4 px gap before the 50 px Add button at listX +
        // listW - 50.
        urlField = new class_342(
                field_22793,
                listX, inputY, listW - 54, INPUT_H,
                class_2561.method_43473()
        );
        urlField.method_47404(class_2561.method_43470("SoundCloud URL..."));
        urlField.method_1880(512);
        urlField.method_1858(false);
        // Unlike the buttons, the field is added with method_25429, and the screen's method_25394
        // draws it explicitly.
        this.method_25429(urlField);
    }

    private void initButtons() {
        int inputY = listY + PLAYLIST_H + STATUS_H + 16 + 10; // +16 for section title above input

        // "+" Add track
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("+ Add"), btn -> addTrack())
                .method_46434(listX + listW - 50, inputY, 50, INPUT_H)
                .method_46431());

        // Discord — top right corner of header, size 54×14
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Discord"), btn ->
                        class_156.method_668().method_670("https://discord.example/invite"))
                .method_46434(panelX + PANEL_W - 58, panelY + 4, 54, 14)
                .method_46431());

        // × Clear — small strip below input row
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("✕ Clear"), btn ->
                        field_22787.method_1507(new class_410(
                                confirmed -> {
                                    // The screen is shown again whether or not the user confirmed;
                                    // only a confirmation clears the playlist and scrolls back to
                                    // the top.
                                    if (confirmed) { engine.clearPlaylist(); scrollOffset = 0; }
                                    field_22787.method_1507(this);
                                },
                                class_2561.method_43470("Clear playlist?"),
                                class_2561.method_43470("All tracks will be removed.")
                        )))
                .method_46434(listX, inputY + INPUT_H + 4, 70, 16)
                .method_46431());

        // HUD position button — next to Clear
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("HUD: " + MusicPlayerClient.hudPosition.getCorner().label),
                        btn -> {
                            // cycleNext also writes the new corner to disk; the button text is
                            // then rebuilt from the new label.
                            MusicPlayerClient.hudPosition.cycleNext();
                            btn.method_25355(class_2561.method_43470("HUD: " + MusicPlayerClient.hudPosition.getCorner().label));
                        })
                .method_46434(listX + 74, inputY + INPUT_H + 4, PANEL_W - PAD * 2 - 74, 16)
                .method_46431());
    }

    // ── Render ──────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Later draws cover earlier ones, so the panel is drawn first and the widgets last.
        method_25420(ctx, mouseX, mouseY, delta);

        renderPanel(ctx);
        renderHeader(ctx);
        renderPlaylist(ctx, mouseX, mouseY);
        renderStatusBar(ctx);
        renderInputRow(ctx, mouseX, mouseY);
        renderVolumeSlider(ctx, mouseX, mouseY);
        renderControlsLabel(ctx);

        // Widgets on top
        urlField.method_25394(ctx, mouseX, mouseY, delta);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    // ── Section renderers ───────────────────────────────────────────────────

    private void renderPanel(class_332 ctx) {
        UiRenderer.drawPanelWithAccent(ctx, panelX, panelY, PANEL_W, PANEL_H);
    }

    private void renderHeader(class_332 ctx) {
        // Centres the text vertically in the 24 px header; a 9 px font gives an offset of 7.
        int y = panelY + (HEADER_H - field_22793.field_2000) / 2;
        ctx.method_27535(field_22793,
                class_2561.method_43470("♪  MUSIC PLAYER"), panelX + PAD, y, UiRenderer.COLOR_TEXT);

        // Now playing — centered in remaining space, clamped to fit
        Track current = engine.getCurrentTrack();
        if (current != null) {
            String state = engine.isPlaying() ? "▶ " : engine.isPaused() ? "⏸ " : "";
            String info  = state + current.getTitle();
            // The width is taken after truncation to the 100 px that are drawn.
            int infoW  = Math.min(100, field_22793.method_1727(info));
            // Centres the clipped width on the middle of the panel, 170 px from its left edge.
            int infoX  = panelX + PANEL_W / 2 - infoW / 2;
            // Only draw if no overlap with Discord button area (panelX + PANEL_W - 65)
            if (infoX + infoW < panelX + PANEL_W - 65) {
                UiRenderer.drawTruncatedText(ctx, field_22793, info,
                        infoX, y, 100, 0xFF00BBD4);
            }
        }

        // Divider under header
        UiRenderer.drawDivider(ctx, panelX, panelY + HEADER_H, PANEL_W);
    }

    private void renderPlaylist(class_332 ctx, int mouseX, int mouseY) {
        UiRenderer.drawSectionTitle(ctx, field_22793, "Playlist",
                listX, listY - 10);

        UiRenderer.drawSection(ctx, listX, listY, listW, PLAYLIST_H);

        List<Track> tracks = engine.getPlaylist();

        // An empty playlist shows only the hint and returns before the scrollbar is drawn.
        if (tracks.isEmpty()) {
            String hint = "Drag & drop files or paste a URL below";
            int hintX = listX + (listW - field_22793.method_1727(hint)) / 2;
            int hintY = listY + PLAYLIST_H / 2 - field_22793.field_2000 / 2;
            ctx.method_27535(field_22793, class_2561.method_43470(hint), hintX, hintY, UiRenderer.COLOR_TEXT_DIM);
            return;
        }

        int currentIdx    = engine.getCurrentIndex();
        float trackProgress = engine.getTrackProgress();

        for (int i = 0; i < VISIBLE_TRACKS; i++) {
            // Screen row i shows track i + scrollOffset; the loop stops early when fewer tracks
            // remain than there are rows.
            int idx = i + scrollOffset;
            if (idx >= tracks.size()) break;

            boolean active  = (idx == currentIdx);
            boolean hovered = isMouseOverRow(mouseX, mouseY, i);
            int rowY = listY + i * PlaylistRow.HEIGHT;

            // Only the active row gets the track progress; every other row passes -1, which
            // PlaylistRow treats as no bar.
            PlaylistRow.render(ctx, field_22793, tracks.get(idx),
                    idx, listX, rowY, listW,
                    active, hovered,
                    active ? trackProgress : -1f);
        }

        // Scroll bar
        renderScrollbar(ctx, tracks.size());
    }

    private void renderScrollbar(class_332 ctx, int total) {
        if (total <= VISIBLE_TRACKS) return;
        int barX = listX + listW - 4, barY = listY, barH = PLAYLIST_H;
        ctx.method_25294(barX, barY, barX + 3, barY + barH, UiRenderer.COLOR_SCROLLBAR);
        // The thumb height scales with the visible share of the list, with a minimum of 16 px: 14
        // tracks give 154 * 7 / 14 = 77 px, and 100 tracks give 10, which is raised to 16.
        int thumbH = Math.max(16, barH * VISIBLE_TRACKS / total);
        // The thumb moves from listY at offset 0 to listY + barH - thumbH at the last offset; with
        // 14 tracks, offset 7 gives listY + 77.
        int thumbY = listY + (barH - thumbH) * scrollOffset / Math.max(1, total - VISIBLE_TRACKS);
        ctx.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, UiRenderer.COLOR_SCROLLTHUMB);
    }

    private void renderStatusBar(class_332 ctx) {
        String msg = engine.statusMessage;
        // With no status message, neither the text nor the download bar is drawn.
        if (msg.isEmpty()) return;

        int y = listY + PLAYLIST_H + 8;

        // Download progress bar (thin line under status text)
        float dl = engine.downloadProgress;
        // A negative download progress means no download is running, so the bar is drawn only for
        // values from 0 upward, just below the status text.
        if (dl >= 0f) {
            UiRenderer.drawProgressBar(ctx, listX, y + field_22793.field_2000 + 2, listW, 3, dl,
                    UiRenderer.COLOR_BG_LIGHT, UiRenderer.COLOR_ACCENT);
        }

        ctx.method_27535(field_22793, class_2561.method_43470(msg), listX, y,
                UiRenderer.COLOR_WARNING);
    }

    private void renderInputRow(class_332 ctx, int mouseX, int mouseY) {
        int inputY = listY + PLAYLIST_H + STATUS_H + 16 + 10;
        UiRenderer.drawSection(ctx, listX, inputY - 2, listW - 50, INPUT_H + 4);
        UiRenderer.drawSectionTitle(ctx, field_22793, "Add track", listX, inputY - 12);
    }

    private void renderVolumeSlider(class_332 ctx, int mouseX, int mouseY) {
        // panelY + 360 - 36 - 26 - 6 = panelY + 292, just above the transport row;
        // isMouseOverSlider uses the same formula.
        int sliderY = panelY + PANEL_H - CONTROLS_H - VOLUME_H - 6;
        int sliderW = PANEL_W - PAD * 2;

        // Label
        String label = String.format("Volume  %d%%", Math.round(engine.getVolume() * 100));
        ctx.method_27535(field_22793, class_2561.method_43470(label), listX, sliderY,
                UiRenderer.COLOR_TEXT_DIM);

        // Slider track + handle
        int trackY = sliderY + field_22793.field_2000 + 3;
        UiRenderer.drawSlider(ctx, listX, trackY, sliderW, SLIDER_H,
                engine.getVolume(), draggingVolume, mouseX, mouseY);

        // Divider above volume section
        UiRenderer.drawDivider(ctx, panelX, sliderY - 4, PANEL_W);
    }

    private void renderControlsLabel(class_332 ctx) {
        int y = panelY + PANEL_H - CONTROLS_H - 4;
        UiRenderer.drawDivider(ctx, panelX, y, PANEL_W);
    }

    // ── Input handling ───────────────────────────────────────────────────────

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798(), my = click.comp_4799();

        // Volume slider drag
        if (isMouseOverSlider(mx, my)) {
            draggingVolume = true;
            applyVolumeFromMouse(mx);
            return true;
        }

        // Playlist row click → play track
        if (mx >= listX && mx < listX + listW) {
            // Mirrors the row layout of renderPlaylist, so the clicked screen row maps to track
            // index i + scrollOffset.
            for (int i = 0; i < VISIBLE_TRACKS; i++) {
                int idx = i + scrollOffset;
                if (idx >= engine.getPlaylist().size()) break;
                int rowY = listY + i * PlaylistRow.HEIGHT;
                if (my >= rowY && my < rowY + PlaylistRow.HEIGHT) {
                    engine.play(idx);
                    return true;
                }
            }
        }

        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // Only the x position matters while dragging, so the pointer may leave the slider
        // vertically.
        if (draggingVolume) {
            applyVolumeFromMouse(click.comp_4798());
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (draggingVolume) { draggingVolume = false; return true; }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmt, double vAmt) {
        // Playlist scroll
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + PLAYLIST_H) {
            int max = Math.max(0, engine.getPlaylist().size() - VISIBLE_TRACKS);
            // Subtracts vAmt and clamps the result to [0, max]. With 10 tracks, max is 3: offset 2
            // and vAmt -1 give 3, and a further -1 stays at 3.
            scrollOffset = (int) Math.max(0, Math.min(max, scrollOffset - vAmt));
            return true;
        }
        // Volume scroll
        if (isMouseOverSlider(mx, my)) {
            // Each unit of vAmt changes the volume by 0.05; the sum is passed to setVolume without
            // clamping here.
            engine.setVolume(engine.getVolume() + (float) vAmt * 0.05f);
            return true;
        }
        return super.method_25401(mx, my, hAmt, vAmt);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Acts only while the URL field has focus; other key input goes to the base screen.
        if (urlField.method_25370() && input.method_74230()) {
            addTrack();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_29638(List<Path> paths) {
        for (Path p : paths) {
            File f = p.toFile();
            String n = f.getName().toLowerCase();
            // Names are lower-cased before the extension check, so TRACK.MP3 is accepted. Files of
            // other types are skipped without a message.
            if (n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".wav") || n.endsWith(".flac")) {
                engine.addTrack(Track.fromFile(f));
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void addTrack() {
        // Shared by the Add button and the key handler. Only text that SoundCloudService accepts
        // is added and then cleared from the field; any other text stays where it is.
        String url = urlField.method_1882().trim();
        if (url.isEmpty()) return;
        if (SoundCloudService.isSoundCloudUrl(url)) {
            Track t = Track.fromSoundCloud(url);
            engine.addTrack(t);
            urlField.method_1852("");
            // The track is added at once. Its title is replaced later, matched by URL, when the
            // asynchronous fetch completes.
            engine.soundCloud.fetchTitle(url).thenAccept(title ->
                    engine.replaceTrackTitle(url, title));
        }
    }

    /**
     * Uses the same row bounds as the click handler, here to decide the hover highlight.
     */
    private boolean isMouseOverRow(int mx, int my, int rowIndex) {
        int rowY = listY + rowIndex * PlaylistRow.HEIGHT;
        return mx >= listX && mx < listX + listW
                && my >= rowY && my < rowY + PlaylistRow.HEIGHT;
    }

    private boolean isMouseOverSlider(double mx, double my) {
        // Recomputes trackY the same way renderVolumeSlider does and widens the hit area by 2 px
        // above and below the 10 px track; all bounds are inclusive.
        int sliderY = panelY + PANEL_H - CONTROLS_H - VOLUME_H - 6
                + field_22793.field_2000 + 3;
        return mx >= listX && mx <= listX + PANEL_W - PAD * 2
                && my >= sliderY - 2 && my <= sliderY + SLIDER_H + 2;
    }

    private void applyVolumeFromMouse(double mx) {
        int sliderW = PANEL_W - PAD * 2;
        // Maps x to the range 0 to 1 over the track, leaving 5 px at each end. sliderW is 324, so
        // listX + 5 gives 0 and listX + 319 gives 1; points outside give values below 0 or above
        // 1.
        float v = (float)(mx - listX - 5) / (sliderW - 10);
        engine.setVolume(v);
    }

    /**
     * Closing the screen returns to the screen that opened it.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
