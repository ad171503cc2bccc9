/*
 * Drives the whole mod through the client from Loader.start. Keys, clicks, scrolls and dropped
 * files are fed in, and results are read from the AudioEngine, from field_1755 (the screen the
 * tests check) and from Frame. Frame renders one 640x400 frame and records every text drawn. All
 * tests share one client and engine started once, and reset clears the playlist, the status and
 * the open screen before each test so no state carries over. The fixed coordinates are
 * scaled-pixel points on the player panel.
 */
package dev.musicplayer;

import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.Track;
import dev.musicplayer.gui.HudPosition;
import dev.musicplayer.gui.MusicPlayerScreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ControlsScreen;
import standin.Loader;

import static dev.musicplayer.TestClient.audio;
import static dev.musicplayer.TestClient.await;
import static dev.musicplayer.TestClient.awaitAudioIdle;
import static dev.musicplayer.TestClient.click;
import static dev.musicplayer.TestClient.press;
import static dev.musicplayer.TestClient.sleep;
import static dev.musicplayer.TestClient.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The screens, keys and HUD as the stand-in client drives them (640x400 scaled pixels). */
class ScreensTest {
    /**
     * Static because the single client started in start uses this folder for the whole class.
     */
    @TempDir static Path game;
    static class_310 client;
    static AudioEngine engine;

    // the player panel at 640x400: rows from y 62, URL field at y 256, controls at y 348
    static final int ROW_X = 200, FIRST_ROW_Y = 67, FIELD_Y = 262, CONTROLS_Y = 355;

    /**
     * Client and engine are shared by every test. MusicPlayerClient.audioEngine is read only after
     * Loader.start has run.
     */
    @BeforeAll
    static void start() throws Exception {
        client = Loader.start(game.toFile());
        engine = MusicPlayerClient.audioEngine;
    }

    @BeforeEach
    void reset() {
        // a load the test before queued would start its clip during this one
        awaitAudioIdle();
        // Clearing the status and passing null to method_1507 return to the state the key tests
        // expect. The last sleep keeps the test's first command from being dropped as within 200
        // ms of clearPlaylist.
        engine.clearPlaylist();
        engine.statusMessage = "";
        client.method_1507(null);
        sleep(210);
    }

    static void add(String... names) {
        for (String n : names) engine.addTrack(Track.fromFile(audio(n)));
    }

    /**
     * Pressing M from the in-game state opens the player. The assertion fails if any other screen
     * is open instead.
     */
    static MusicPlayerScreen openPlayer() {
        press('M');
        return assertInstanceOf(MusicPlayerScreen.class, client.field_1755);
    }

    /** A frame as the game draws it, with the texts it drew. */
    static class Frame extends class_332 {
        /**
         * Filled by the method_27535 override in draw order, with duplicates kept, so tests can
         * count repeats.
         */
        final List<String> texts = new ArrayList<>();
        final BufferedImage image;

        Frame() { this(new BufferedImage(640, 400, BufferedImage.TYPE_INT_ARGB)); }
        /**
         * Draws into the 640x400 image through its Graphics2D. Because rendering happens in the
         * constructor, each new Frame is a snapshot of the state at that moment.
         */
        private Frame(BufferedImage image) {
            super(image.createGraphics());
            this.image = image;
            client.render(this, 0, 0);
        }

        @Override
        public void method_27535(class_327 renderer, class_2561 text, int x, int y, int argb) {
            texts.add(text.getString());
            super.method_27535(renderer, text, x, y, argb);
        }
    }

    @Test
    void titleScreenButtonOpensThePlayerAndClosingReturns() {
        // The last child must be the Music Player button. At x 320 it alone covers y 275, and no
        // other button reaches anywhere below it.
        class_437 title = new class_442();
        client.method_1507(title);
        List<class_339> buttons = title.children();
        class_339 music = buttons.get(buttons.size() - 1);
        assertEquals("♪ Music Player", music.getMessage().getString());
        for (class_339 b : buttons) assertEquals(b == music, b.isMouseOver(320, 275));
        for (int y = 276; y < 400; y++) for (class_339 b : buttons) assertFalse(b != music && b.isMouseOver(320, y));

        click(320, 275);
        assertInstanceOf(MusicPlayerScreen.class, client.field_1755);
        // Key 256 must close the player and bring back the same title screen instance it was
        // opened from.
        press(256);
        assertSame(title, client.field_1755);
    }

    @Test
    void keysInGameOpenThePlayerAndControlPlayback() {
        // While the player is open, '.' must not start playback, and the sleep gives a wrongly
        // started load time to show. Once closed, '.' plays and then pauses, '/' moves to index 1
        // and plays, and ',' stops.
        add("long.mp3", "tone.ogg");
        openPlayer();
        press('.');
        sleep(300);
        assertFalse(engine.isPlaying());
        press(256);
        assertNull(client.field_1755);

        press('.');
        await("playing", engine::isPlaying);
        press('.');
        assertTrue(engine.isPaused());
        press('/');
        await("the next track plays", () -> engine.getCurrentIndex() == 1 && engine.isPlaying());
        press(',');
        assertFalse(engine.isPlaying());
    }

    @Test
    void playerScreenShowsItsSections() {
        openPlayer();
        List<String> texts = new Frame().texts;
        // Each label must appear as an exact drawn string, including the HUD button's corner name
        // and the five transport symbols.
        for (String s : List.of("♪  MUSIC PLAYER", "PLAYLIST", "Drag & drop files or paste a URL below", "ADD TRACK",
                "Volume  100%", "+ Add", "Discord", "✕ Clear", "HUD: Знизу ліворуч", "⏮", "▶", "⏸", "⏹", "⏭")) {
            assertTrue(texts.contains(s), s);
        }
        add("long.mp3");
        engine.play(0);
        await("playing", engine::isPlaying);
        // With a track playing, the header shows "▶ long", the row shows "long", the status is
        // drawn, and the drag-and-drop hint no longer appears.
        engine.statusMessage = "SoundCloud: 42%";
        texts = new Frame().texts;
        assertTrue(texts.contains("▶ long"));
        assertTrue(texts.contains("long"));
        assertTrue(texts.contains("SoundCloud: 42%"));
        assertFalse(texts.contains("Drag & drop files or paste a URL below"));
    }

    @Test
    void rowClickPlaysAndTheFieldAddsSoundCloudUrls() {
        add("tone.wav", "long.mp3");
        MusicPlayerScreen screen = openPlayer();
        // Rows are 22 pixels apart, so FIRST_ROW_Y + 22 hits the second row, index 1.
        click(ROW_X, FIRST_ROW_Y + 22);
        await("the clicked row plays", () -> engine.getCurrentIndex() == 1 && engine.isPlaying());

        // The URL field is the screen's first class_342 child. Its text is read with method_1882
        // and set with method_1852.
        class_342 field = (class_342) screen.children().stream().filter(c -> c instanceof class_342).findFirst().get();
        // Clicking focuses the field, and typing then key 257 submit it: the URL becomes a
        // SOUNDCLOUD track at index 2 with the URL as its source, and the field is emptied.
        click(ROW_X, FIELD_Y);
        type("https://soundcloud.com/dj/some-track");
        press(257);
        assertEquals(3, engine.getPlaylist().size());
        assertEquals(Track.Type.SOUNDCLOUD, engine.getPlaylist().get(2).getType());
        assertEquals("https://soundcloud.com/dj/some-track", engine.getPlaylist().get(2).getSource());
        assertEquals("", field.method_1882());

        field.method_1852("https://soundcloud.com/dj/other");
        // A click at x 440 on the field's row submits the field the same way key 257 does.
        click(440, FIELD_Y);
        assertEquals(4, engine.getPlaylist().size());
        assertEquals("", field.method_1882());

        // Text that is not a link is refused and left in the field. A blank field adds nothing, so
        // the count stays 4.
        click(ROW_X, FIELD_Y);
        type("not a link");
        press(257);
        assertEquals("not a link", field.method_1882());
        field.method_1852("   ");
        click(440, FIELD_Y);
        assertEquals(4, engine.getPlaylist().size());
    }

    @Test
    void droppedAudioFilesAreAddedAndOthersIgnored() {
        openPlayer();
        // Only the mp3, ogg, flac and wav paths are taken, matched without regard to case. The txt
        // and m4a paths are ignored, and each title loses its extension.
        client.filesDropped(List.of(Path.of("/m/a.MP3"), Path.of("/m/b.ogg"), Path.of("/m/notes.txt"),
                Path.of("/m/d.Flac"), Path.of("/m/e.wav"), Path.of("/m/f.m4a")));
        assertEquals(List.of("a", "b", "d", "e"), engine.getPlaylist().stream().map(Track::getTitle).toList());
    }

    @Test
    void transportButtons() {
        add("long.mp3", "long.mp3");
        openPlayer();
        // Along CONTROLS_Y, the assertions show x 264 as previous, 290 as play, 316 as pause, 342
        // as stop and 368 as next.
        click(290, CONTROLS_Y);
        await("▶ plays", engine::isPlaying);
        sleep(600);
        click(316, CONTROLS_Y);
        assertTrue(engine.isPaused());
        float at = engine.getTrackProgress();
        // A second pause click leaves it paused, so that button does not toggle.
        click(316, CONTROLS_Y);
        assertTrue(engine.isPaused());
        sleep(300);
        click(290, CONTROLS_Y);
        assertTrue(engine.isPlaying());
        await("it goes on from the paused spot", () -> engine.getTrackProgress() >= at);

        click(368, CONTROLS_Y);
        assertEquals(1, engine.getCurrentIndex());
        sleep(210);
        click(264, CONTROLS_Y);
        assertEquals(0, engine.getCurrentIndex());
        await("⏮ plays", engine::isPlaying);
        click(342, CONTROLS_Y);
        assertFalse(engine.isPlaying());
    }

    @Test
    void clearAsksFirst() {
        for (int i = 0; i < 9; i++) add("long.mp3");
        add("tone.wav");
        MusicPlayerScreen screen = openPlayer();
        // Ten tracks make the list scroll. Scrolling down three steps here is what the final check
        // expects clearing to undo.
        client.mouseScrolled(ROW_X, 100, -3);
        // (190, 285) is the Clear button. It opens a class_410 confirmation instead of clearing at
        // once.
        click(190, 285);
        assertInstanceOf(class_410.class, client.field_1755);
        // The confirmation's button at x 330 returns to the same player screen with all 10 tracks
        // kept. The one at x 170, used next, clears them.
        click(330, 170);
        assertSame(screen, client.field_1755);
        assertEquals(10, engine.getPlaylist().size());

        click(190, 285);
        click(170, 170);
        assertSame(screen, client.field_1755);
        assertTrue(engine.getPlaylist().isEmpty());
        assertFalse(engine.isPlaying());
        // the list is shown from its top again: the track is in the header and in the first row
        add("tone.wav");
        assertEquals(2, Collections.frequency(new Frame().texts, "tone"));
    }

    @Test
    void hudButtonCyclesTheCornersAndTheChoiceIsKept() {
        MusicPlayerScreen screen = openPlayer();
        // Each click moves to the next corner and is stored at once, as a fresh HudPosition reads
        // it back. Four clicks in all bring it back to BOTTOM_LEFT.
        class_339 hud = screen.children().stream().filter(c -> c.getMessage().getString().startsWith("HUD: ")).findFirst().get();
        click(300, 285);
        assertEquals("HUD: Знизу праворуч", hud.getMessage().getString());
        assertEquals(HudPosition.Corner.BOTTOM_RIGHT, new HudPosition().getCorner());
        for (int i = 0; i < 3; i++) click(300, 285);
        assertEquals(HudPosition.Corner.BOTTOM_LEFT, MusicPlayerClient.hudPosition.getCorner());
        assertEquals(HudPosition.Corner.BOTTOM_LEFT, new HudPosition().getCorner());
    }

    @Test
    void volumeFollowsDragAndWheelWithinZeroToOne() {
        openPlayer();
        // Pressing at x 320 sets 0.5, and drags past either end clamp to 0 and 1, even off the
        // screen at y 500.
        client.mousePressed(320, 328, 0, false);
        assertEquals(0.5f, engine.getVolume(), 0.01f);
        client.mouseDragged(20, 328, 0);
        assertEquals(0f, engine.getVolume());
        client.mouseDragged(600, 500, 0);
        assertEquals(1f, engine.getVolume());
        client.mouseReleased(600, 500, 0);
        // Each wheel notch moves 0.05: from 1, -2 notches give 0.9, and +5 from 0.9 clamps at 1.
        client.mouseScrolled(300, 328, -2);
        assertEquals(0.9f, engine.getVolume(), 0.001f);
        assertTrue(new Frame().texts.contains("Volume  90%"));
        client.mouseScrolled(300, 328, 5);
        assertEquals(1f, engine.getVolume());
    }

    @Test
    void listScrollsOnlyPastSevenTracks() {
        // Seven tracks fit without scrolling, so a wheel step leaves the first row at index 0.
        for (int i = 0; i < 7; i++) add("long.mp3");
        openPlayer();
        client.mouseScrolled(ROW_X, 100, -1);
        click(ROW_X, FIRST_ROW_Y);
        assertEquals(0, engine.getCurrentIndex());

        // With ten tracks, one step moves the list by a row. This changes the pixel at (479, 65)
        // and makes the first row index 1.
        add("long.mp3", "long.mp3", "long.mp3");
        int thumb = new Frame().image.getRGB(479, 65);
        client.mouseScrolled(ROW_X, 100, -1);
        assertNotEquals(thumb, new Frame().image.getRGB(479, 65));
        sleep(210);
        click(ROW_X, FIRST_ROW_Y);
        assertEquals(1, engine.getCurrentIndex());
    }

    @Test
    void hudShowsTheTrackOrStatusInItsCornerOnlyInGame() {
        // In the default bottom-left corner the HUD covers (10, 355). After the move to TOP_RIGHT,
        // that pixel shows the ground colour again and (630, 12) changes. A status message takes
        // the title's place after ▶.
        add("long.mp3");
        engine.play(0);
        await("playing", engine::isPlaying);
        Frame frame = new Frame();
        assertTrue(frame.texts.contains("▶ long"));
        int ground = 0xFF5D8C3A;
        assertNotEquals(ground, frame.image.getRGB(10, 355));

        MusicPlayerClient.hudPosition.setCorner(HudPosition.Corner.TOP_RIGHT);
        engine.statusMessage = "Помилка: broken";
        frame = new Frame();
        assertTrue(frame.texts.contains("▶ Помилка: broken"));
        assertEquals(ground, frame.image.getRGB(10, 355));
        assertNotEquals(0xFF78A7FF, frame.image.getRGB(630, 12));
        // Restored to BOTTOM_LEFT, the corner the other tests expect.
        MusicPlayerClient.hudPosition.setCorner(HudPosition.Corner.BOTTOM_LEFT);

        // With the player open, the status is drawn only without ▶, so the HUD is not drawn over
        // the screen.
        openPlayer();
        frame = new Frame();
        assertTrue(frame.texts.contains("Помилка: broken"));
        assertFalse(frame.texts.contains("▶ Помилка: broken"));
    }

    @Test
    void discordButtonOpensTheInvite() {
        openPlayer();
        // System.out is swapped only around the click and restored in finally, so a failing click
        // cannot leave output captured. The check looks for the line the client prints when asked
        // to open a URL.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            click(459, 30);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Opening URL: https://discord.example/invite"));
    }

    @Test
    void controlsListTheFourBindingsUnderTheModsCategory() {
        // ControlsScreen.lines gives the category header, then each binding indented with its key.
        assertEquals(List.of("Music Player", "    Open Music Player: M", "    Play / Pause: .", "    Next Track: /", "    Stop: ,"),
                ControlsScreen.lines());
    }
}
