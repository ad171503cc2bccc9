/*
 * Keeps the screen corner where the music HUD box is drawn and saves that choice as one
 * corner=NAME line in a properties file under a musicplayer directory. It also turns the corner
 * into pixel coordinates for the box. The constructor resolves the file and loads any saved value.
 * Every change made through setCorner or cycleNext writes the file at once. calcX and calcY take
 * the box size as arguments, so the same corner logic serves a box of any width and height.
 */
package dev.musicplayer.gui;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class HudPosition {

    private static final Logger LOGGER = LoggerFactory.getLogger("musicplayer/hud");
    private static final String FILE_NAME = "hud.properties";

    @Environment(EnvType.CLIENT)
    public enum Corner {
        BOTTOM_LEFT("Знизу ліворуч"),
        BOTTOM_RIGHT("Знизу праворуч"),
        TOP_LEFT("Зверху ліворуч"),
        TOP_RIGHT("Зверху праворуч");

        public final String label;
        Corner(String label) { this.label = label; }
    }

    private Corner corner = Corner.BOTTOM_LEFT;
    private final Path saveFile;

    public HudPosition() {
        class_310 mc = class_310.method_1551();
        // A failure to create the directory is ignored here; a later save then fails and logs an
        // error instead.
        Path dir = mc.field_1697.toPath().resolve("musicplayer");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        this.saveFile = dir.resolve(FILE_NAME);
        load();
    }

    public static HudPosition create() { return new HudPosition(); }

    public Corner getCorner() { return corner; }

    public void setCorner(Corner corner) {
        this.corner = corner;
        save();
    }

    public void cycleNext() {
        Corner[] values = Corner.values();
        // Wraps with modulo in declaration order: BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT,
        // then back to BOTTOM_LEFT.
        this.corner = values[(corner.ordinal() + 1) % values.length];
        save();
    }

    public int calcX(int screenW, int boxW, int padding) {
        return switch (corner) {
            case BOTTOM_LEFT, TOP_LEFT   -> padding;
            case BOTTOM_RIGHT, TOP_RIGHT -> screenW - boxW - padding;
        };
    }

    public int calcY(int screenH, int boxH, int padding) {
        return switch (corner) {
            // Bottom corners leave an extra 22 px below the box; for example, screenH 240, boxH 26
            // and padding 6 give y = 240 - 26 - 6 - 22 = 186.
            case BOTTOM_LEFT, BOTTOM_RIGHT -> screenH - boxH - padding - 22;
            case TOP_LEFT, TOP_RIGHT       -> padding + 2;
        };
    }

    private void save() {
        try (BufferedWriter w = Files.newBufferedWriter(saveFile, StandardCharsets.UTF_8)) {
            w.write("corner=" + corner.name());
        } catch (IOException e) {
            LOGGER.error("Не вдалось зберегти позицію HUD", e);
        }
    }

    private void load() {
        if (!Files.exists(saveFile)) return;
        try {
            for (String line : Files.readAllLines(saveFile, StandardCharsets.UTF_8)) {
                if (line.startsWith("corner=")) {
                    String val = line.substring(7).trim();
                    // An unknown name makes valueOf throw, and the catch below handles it, so the
                    // corner keeps its default or the last valid line read before it.
                    corner = Corner.valueOf(val);
                }
            }
        } catch (Exception ignored) {
            LOGGER.warn("Не вдалось завантажити позицію HUD, використовую default");
        }
    }
}
