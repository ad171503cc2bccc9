/*
 * Reads and writes the playlist as a UTF-8 text file. load turns each tab-separated line back into
 * a Track, and save writes the list out in the same three-field form that load reads. Both find
 * the path afresh through saveFile. Both report I/O failures to the log instead of throwing, so
 * callers always get a list back or a silent no-op.
 */
package dev.musicplayer.audio;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the playlist in musicplayer/playlist.txt of the game folder, one track a line:
 * type, source and title separated by tabs.
 */
@Environment(EnvType.CLIENT)
public class PlaylistSaver {

    private static final Logger LOGGER = LoggerFactory.getLogger("musicplayer/playlist");
    private static final String FILE_NAME = "playlist.txt";

    // The client does not exist yet when the saver is made, so the folder is found on each call.
    private Path saveFile() {
        return class_310.method_1551().field_1697.toPath().resolve("musicplayer").resolve(FILE_NAME);
    }

    public List<Track> load() {
        List<Track> tracks = new ArrayList<>();
        Path file = saveFile();
        // A missing file gives an empty list rather than an error, and the list can still be added
        // to.
        if (!Files.exists(file)) return tracks;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // The limit of 3 keeps any tabs after the second one inside the title. A bad line
                // falls into the catch below: "garbled line" has no tab, so it gives one part and
                // valueOf rejects it, and a line with a valid type but too few tabs fails on
                // parts[1] or parts[2].
                String[] parts = line.split("\t", 3);
                try {
                    tracks.add(new Track(Track.Type.valueOf(parts[0]), parts[1], parts[2]));
                } catch (RuntimeException e) {
                    LOGGER.warn("Пропускаю нечитабельний рядок плейлиста: {}", line);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Не вдалось завантажити плейлист", e);
        }
        return tracks;
    }

    public void save(List<Track> tracks) {
        Path file = saveFile();
        try {
            // newBufferedWriter does not create missing folders, so the musicplayer folder is made
            // first. The writer then replaces any earlier file.
            Files.createDirectories(file.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (Track t : tracks) {
                    w.write(t.getType().name() + "\t" + t.getSource() + "\t" + t.getTitle());
                    w.newLine();
                }
            }
        } catch (IOException e) {
            LOGGER.error("Не вдалось зберегти плейлист", e);
        }
    }
}
