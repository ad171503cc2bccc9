package dev.musicplayer.audio;

import java.io.File;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One playlist entry: a local file (source is its absolute path) or a SoundCloud URL (source is
 * the URL exactly as given).
 */
@Environment(EnvType.CLIENT)
public class Track {

    @Environment(EnvType.CLIENT)
    public enum Type { LOCAL, SOUNDCLOUD }

    private final Type type;
    private final String source;
    private String title;

    public Track(Type type, String source, String title) {
        this.type = type;
        this.source = source;
        this.title = title;
    }

    /** Назва — ім'я файлу без розширення. */
    public static Track fromFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return new Track(Type.LOCAL, file.getAbsolutePath(), dot > 0 ? name.substring(0, dot) : name);
    }

    /** Назва — сам URL, доки fetchTitle не замінить її. */
    public static Track fromSoundCloud(String url) {
        return new Track(Type.SOUNDCLOUD, url, url);
    }

    public Type getType() { return type; }
    public String getSource() { return source; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
