/*
 * Runs SoundCloud playback end to end against SoundCloudServer, an HTTPS server started per test
 * over the tracks folder, where each page name under dj is a copy of long.mp3. The tests pass true
 * to start for a progressive stream and false for HLS, and a third argument of 1 instead of -1
 * makes a segment fail. Results are read from the engine's statusMessage and downloadProgress and
 * from cache files under musicplayer/cache, named by the hex hashCode of the page URL. Each test
 * has its own engine and stops it and the server afterward.
 */
package dev.musicplayer;

import com.sun.net.httpserver.HttpsServer;

import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.Track;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Loader;
import standin.soundcloud.SoundCloudServer;

import static dev.musicplayer.TestClient.audio;
import static dev.musicplayer.TestClient.await;
import static dev.musicplayer.TestClient.click;
import static dev.musicplayer.TestClient.press;
import static dev.musicplayer.TestClient.sleep;
import static dev.musicplayer.TestClient.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SoundCloud tracks through the stand-in SoundCloud server (stubs/hosts points its names here). */
class SoundCloudTest {
    @TempDir static Path game;
    @TempDir static Path tracks;
    static final String PAGE = "https://soundcloud.com/dj/";
    HttpsServer server;
    /**
     * A fresh engine per test. MusicPlayerClient.audioEngine is used only by the test that goes
     * through the player screen.
     */
    AudioEngine engine = new AudioEngine();

    @BeforeAll
    static void start() throws Exception {
        Loader.start(game.toFile());
        // Each page name gets a copy of long.mp3, so a cached or played file can be compared with
        // it byte for byte.
        Path dj = Files.createDirectories(tracks.resolve("dj"));
        for (String name : new String[] {"long-tone", "hls-tone", "gap-tone", "other"}) {
            Files.copy(audio("long.mp3").toPath(), dj.resolve(name + ".mp3"));
        }
    }

    @AfterEach
    void stop() {
        engine.shutdown();
        server.stop(0);
    }

    /**
     * Adds the page URL as a track, then plays the last index 210 ms later so the play command is
     * not dropped.
     */
    private void play(String url) {
        engine.addTrack(Track.fromSoundCloud(url));
        sleep(210);
        engine.play(engine.getPlaylist().size() - 1);
    }

    /**
     * Builds the cache name the tests expect: Integer.toHexString of the URL's String.hashCode
     * plus .mp3.
     */
    private static Path cached(String url) {
        return game.resolve("musicplayer/cache/" + Integer.toHexString(url.hashCode()) + ".mp3");
    }

    @Test
    void urlAddedOnThePlayerScreenGetsThePageTitle() throws Exception {
        server = SoundCloudServer.start(tracks, true, -1);
        // Closing any open screen first lets key M open the player.
        net.minecraft.class_310.method_1551().method_1507(null);
        press('M');
        click(200, ScreensTest.FIELD_Y);
        type(PAGE + "long-tone");
        press(257);
        Track added = MusicPlayerClient.audioEngine.getPlaylist().get(0);
        // The title starts as the URL and must turn into the page title fetched in the background.
        await("the page title", () -> added.getTitle().equals("Long tone by dj"));
    }

    @Test
    void progressiveStreamDownloadsWithProgressPlaysAndIsCached() throws Exception {
        server = SoundCloudServer.start(tracks, true, -1);
        Set<String> statuses = new LinkedHashSet<>();
        Set<Float> progress = new LinkedHashSet<>();
        play(PAGE + "long-tone");
        // Polls without sleeping to catch short-lived values. A status of the form "SoundCloud:
        // N%" and a fraction above 0.05 and at most 1 must both show up before playing starts.
        long deadline = System.currentTimeMillis() + 15000;
        while (!engine.isPlaying() && System.currentTimeMillis() < deadline) {
            statuses.add(engine.statusMessage);
            progress.add(engine.downloadProgress);
        }
        assertTrue(statuses.stream().anyMatch(s -> s.matches("SoundCloud: \\d+%")), statuses.toString());
        assertTrue(progress.stream().anyMatch(p -> p > 0.05f && p <= 1f), progress.toString());
        // Once playing, the status is empty, downloadProgress is back to -1, and the cached file
        // equals long.mp3 (mismatch -1).
        assertEquals("", engine.statusMessage);
        assertEquals(-1f, engine.downloadProgress);
        Path file = cached(PAGE + "long-tone");
        assertEquals(-1, Files.mismatch(file, audio("long.mp3").toPath()));

        // The second play must come from the cache. After 1.1 s, longer than one-second timestamp
        // steps, any rewrite would change the modification time.
        long modified = Files.getLastModifiedTime(file).toMillis();
        engine.stop();
        sleep(1100);
        play(PAGE + "long-tone");
        await("playing again", engine::isPlaying);
        assertEquals(modified, Files.getLastModifiedTime(file).toMillis());
    }

    @Test
    void hlsStreamIsTakenOutOfTheTransportStreamAndPlays() throws Exception {
        server = SoundCloudServer.start(tracks, false, -1);
        play(PAGE + "hls-tone");
        await("playing", engine::isPlaying);
        // The bytes taken from the transport-stream segments must rebuild long.mp3 exactly.
        assertEquals(-1, Files.mismatch(cached(PAGE + "hls-tone"), audio("long.mp3").toPath()));
    }

    @Test
    void failedSegmentIsSkippedAndTheGappedTrackIsNotCached() throws Exception {
        // With a segment failing, playback still starts from a separate _gap file, and the normal
        // cache name is never written. The gap file is exactly 16 * 1024 bytes shorter than
        // long.mp3, the data of the skipped segment.
        server = SoundCloudServer.start(tracks, false, 1);
        play(PAGE + "gap-tone");
        await("playing", engine::isPlaying);
        assertFalse(Files.exists(cached(PAGE + "gap-tone")));
        Path played = cached(PAGE + "gap-tone").resolveSibling(Integer.toHexString((PAGE + "gap-tone").hashCode()) + "_gap.mp3");
        assertEquals(Files.size(audio("long.mp3").toPath()) - 16 * 1024, Files.size(played));
    }

    @Test
    void directDownloadCutShortIsNotCached() throws Exception {
        server = SoundCloudServer.start(tracks, true, -1);
        byte[] mp3 = Files.readAllBytes(audio("long.mp3").toPath());
        // A one-connection local socket announces the whole file's Content-Length but sends only
        // half and then closes. downloadDirect must therefore see the body as short, give null and
        // leave no cache file.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    // The request is read before answering, but its contents are not checked.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + mp3.length + "\r\n\r\n").getBytes());
                    s.getOutputStream().write(mp3, 0, mp3.length / 2);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            String url = "http://" + cut.getInetAddress().getHostAddress() + ":" + cut.getLocalPort() + "/cut.mp3";
            // get() yields the download's result, which must be null for the cut-short body.
            assertNull(engine.soundCloud.downloadDirect(PAGE + "cut-tone", url, null).get());
            assertFalse(Files.exists(cached(PAGE + "cut-tone")));
        }
    }

    @Test
    void unknownTrackAndStaleClientIdEndAsStatus() throws Exception {
        server = SoundCloudServer.start(tracks, true, -1);
        // An unknown page ends in the stream failure status, with downloadProgress reset to -1.
        play(PAGE + "no-such-track");
        await("the failure", () -> engine.statusMessage.equals("SoundCloud: не вдалось отримати потік"));
        assertEquals(-1f, engine.downloadProgress);

        play(PAGE + "long-tone");
        await("playing", engine::isPlaying);
        // a new server has a new client_id; the engine keeps the one it found
        server.stop(0);
        server = SoundCloudServer.start(tracks, true, -1);
        // "other" was never cached, so it needs a new stream request, and the kept client_id makes
        // that request fail with the same status.
        play(PAGE + "other");
        await("the failure", () -> engine.statusMessage.equals("SoundCloud: не вдалось отримати потік"));
        assertFalse(Files.exists(cached(PAGE + "other")));
    }
}
