/*
 * Drives AudioEngine directly with files from TestClient.audio. It covers decoding of each format,
 * moving on when a track ends, pause and resume, one load replacing another, index bookkeeping
 * when tracks are removed or skipped, volume clamping and the error status for an unreadable file.
 * Each test gets a fresh engine and, afterward, waits for its audio thread to finish queued loads
 * before shutting it down. The 210 ms sleeps keep a command from falling within 200 ms of the one
 * before and being dropped.
 */
package dev.musicplayer;

import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.Track;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.musicplayer.TestClient.audio;
import static dev.musicplayer.TestClient.await;
import static dev.musicplayer.TestClient.awaitAudioIdle;
import static dev.musicplayer.TestClient.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AudioEngineTest {
    private final AudioEngine engine = new AudioEngine();

    @AfterEach
    void shutdown() {
        // Waits until the audio thread has no queued load left, so shutdown does not land in the
        // middle of one.
        awaitAudioIdle();
        engine.shutdown();
    }

    private void add(String... names) {
        for (String n : names) engine.addTrack(Track.fromFile(audio(n)));
    }

    @Test
    void eachFormatDecodesAndPlaysWithGrowingProgress() {
        // One engine serves all four formats, and clearing the playlist each round puts the new
        // track at index 0.
        for (String format : new String[] {"wav", "mp3", "ogg", "flac"}) {
            engine.clearPlaylist();
            add("tone." + format);
            // Spacing play 210 ms after addTrack keeps it from being dropped as a second command
            // within 200 ms.
            sleep(210);
            engine.play(0);
            await(format + " plays", engine::isPlaying);
            // Progress is sampled once playing starts and must then rise, which shows decoding
            // goes on. The empty status shows that no error was reported.
            float before = engine.getTrackProgress();
            await(format + " progress grows", () -> engine.getTrackProgress() > before);
            assertEquals("", engine.statusMessage);
        }
    }

    @Test
    void aTrackThatEndsMovesToTheNextWrappingToTheFirst() {
        // Starting at the last index (1) means the end of tone.ogg must wrap around to index 0
        // instead of stopping.
        add("tone.wav", "tone.ogg");
        engine.play(1);
        await("tone.ogg plays", engine::isPlaying);
        await("the first track plays after the last", () -> engine.getCurrentIndex() == 0 && engine.isPlaying());
    }

    @Test
    void pauseAndResumeKeepTheTrackAndItsPlace() {
        // The index must stay 0 through every round, so the first track has to outlast about 4.5 s
        // of toggling.
        add("long.mp3", "tone.wav", "tone.ogg");
        engine.play(0);
        await("long.mp3 plays", engine::isPlaying);
        float pausedAt = 0;
        for (int i = 0; i < 5; i++) {
            sleep(700);
            engine.togglePlayPause();
            // Even rounds (i = 0, 2, 4) pause and odd ones resume, so the loop ends paused, which
            // the checks after it rely on.
            if (i % 2 == 0) {
                pausedAt = engine.getTrackProgress();
                sleep(150);
                assertTrue(engine.isPaused());
                assertFalse(engine.isPlaying());
            } else {
                assertTrue(engine.isPlaying());
                float at = pausedAt;
                // the sound device reports the position in steps of about a second
                await("it goes on from the paused spot", () -> engine.getTrackProgress() >= at);
            }
            assertEquals(0, engine.getCurrentIndex());
        }
        sleep(500);
        assertEquals(0, engine.getCurrentIndex());
        assertTrue(engine.isPaused());
    }

    @Test
    void aLoadThatReplacesAnotherStopsItSoOnlyOneLinePlays() {
        add("long.mp3");
        // with no clip loaded yet, both toggles queue a load
        engine.togglePlayPause();
        engine.togglePlayPause();
        // Once both queued loads have run, only one running source line may exist across all
        // mixers, so the first clip must have been stopped when the second replaced it.
        awaitAudioIdle();
        await("the last load plays", engine::isPlaying);
        assertEquals(1, runningLines());
        engine.stop();
        await("no line plays after stop", () -> runningLines() == 0);
    }

    /**
     * Counts, over every mixer Java Sound reports, the source lines that are DataLines and
     * currently running.
     */
    private static long runningLines() {
        return Arrays.stream(AudioSystem.getMixerInfo()).map(AudioSystem::getMixer)
                .flatMap(mixer -> Arrays.stream(mixer.getSourceLines()))
                .filter(line -> line instanceof DataLine data && data.isRunning()).count();
    }

    @Test
    void indexRules() {
        // With index 2 current, removing index 5 is out of range and changes nothing. Removing
        // index 0, which lies before the current track, shifts the current index down from 2 to 1.
        add("long.mp3", "long.mp3", "long.mp3");
        engine.play(2);
        engine.stop();
        engine.removeTrack(5);
        assertEquals(3, engine.getPlaylist().size());
        engine.removeTrack(0);
        assertEquals(1, engine.getCurrentIndex());

        add("long.mp3");
        sleep(210);
        // Three tracks with current index 1: next gives 2, then wraps to 0. Previous from 0 wraps
        // back to 2 once it is no longer within 200 ms.
        engine.nextTrack();
        assertEquals(2, engine.getCurrentIndex());
        sleep(210);
        engine.nextTrack();
        assertEquals(0, engine.getCurrentIndex());
        // a second command within 200 ms is dropped
        engine.previousTrack();
        assertEquals(0, engine.getCurrentIndex());
        sleep(210);
        engine.previousTrack();
        assertEquals(2, engine.getCurrentIndex());

        // Clearing leaves index -1 and no current track, and stops playback.
        engine.clearPlaylist();
        assertTrue(engine.getPlaylist().isEmpty());
        assertEquals(-1, engine.getCurrentIndex());
        assertNull(engine.getCurrentTrack());
        assertFalse(engine.isPlaying());
    }

    @Test
    void volumeIsClampedAndAnUnreadableFileLeavesAnError(@TempDir Path dir) throws Exception {
        engine.setVolume(1.7f);
        assertEquals(1f, engine.getVolume());
        engine.setVolume(-0.3f);
        assertEquals(0f, engine.getVolume());

        File broken = Files.writeString(dir.resolve("broken.mp3"), "not audio at all").toFile();
        engine.addTrack(Track.fromFile(broken));
        engine.play(0);
        await("the error is shown", () -> engine.statusMessage.startsWith("Помилка: "));
        assertFalse(engine.isPlaying());
    }
}
