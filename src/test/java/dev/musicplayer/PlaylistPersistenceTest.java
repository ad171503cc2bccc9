/*
 * Checks the playlist round trip through Loader.start and client.stop. A prepared playlist.txt
 * with one unreadable line and a hud.properties are written under the game folder first. The
 * started client must have loaded both, and stopping it must write the playlist back, including a
 * track added in between. Finally the file is deleted and PlaylistSaver.load must give an empty
 * list.
 */
package dev.musicplayer;

import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.PlaylistSaver;
import dev.musicplayer.audio.Track;
import dev.musicplayer.gui.HudPosition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlaylistPersistenceTest {
    @TempDir Path game;

    @Test
    void playlistIsRestoredWhenTheClientStartsAndSavedWhenItStops() throws Exception {
        Path dir = Files.createDirectories(game.resolve("musicplayer"));
        // The middle line has no tab, so load skips it and two tracks remain.
        Files.writeString(dir.resolve("playlist.txt"),
                "LOCAL\t/music/a.mp3\tA song\ngarbled line\nSOUNDCLOUD\thttps://soundcloud.com/dj/x\tX by dj\n");
        Files.writeString(dir.resolve("hud.properties"), "corner=TOP_RIGHT");

        class_310 client = Loader.start(game.toFile());
        AudioEngine engine = MusicPlayerClient.audioEngine;
        List<Track> tracks = engine.getPlaylist();
        assertEquals(2, tracks.size());
        assertEquals(Track.Type.LOCAL, tracks.get(0).getType());
        assertEquals("/music/a.mp3", tracks.get(0).getSource());
        assertEquals("A song", tracks.get(0).getTitle());
        assertEquals(Track.Type.SOUNDCLOUD, tracks.get(1).getType());
        assertEquals("X by dj", tracks.get(1).getTitle());
        // Restored tracks select index 0 but do not start playing.
        assertEquals(0, engine.getCurrentIndex());
        assertFalse(engine.isPlaying());
        assertEquals(HudPosition.Corner.TOP_RIGHT, MusicPlayerClient.hudPosition.getCorner());

        // The added track's title loses its extension but keeps the space. The saved file keeps
        // playlist order, and the skipped line is gone.
        engine.addTrack(Track.fromFile(new File("/music/b side.flac")));
        client.stop();
        assertEquals(List.of("LOCAL\t/music/a.mp3\tA song", "SOUNDCLOUD\thttps://soundcloud.com/dj/x\tX by dj",
                "LOCAL\t/music/b side.flac\tb side"), Files.readAllLines(dir.resolve("playlist.txt")));

        Files.delete(dir.resolve("playlist.txt"));
        // PlaylistSaver finds its folder through the running client, so a fresh instance reads the
        // same path.
        assertTrue(new PlaylistSaver().load().isEmpty());
    }
}
