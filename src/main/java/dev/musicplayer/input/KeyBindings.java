/*
 * Four key bindings are created in one shared category and registered through Fabric's helper. The
 * returned bindings are kept in public static fields. Those fields stay null until register has
 * run, so it must be called before any of them are read.
 */
package dev.musicplayer.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Registers all keybindings for the mod.
 *
 * Default keys (rebindable via Controls settings):
 *   Open GUI   — M
 *   Play/Pause — . (dot)
 *   Next Track — / (slash)
 *   Stop       — , (comma)
 */
@Environment(EnvType.CLIENT)
public class KeyBindings {
    /**
     * The category is identified by a namespaced id built from the mod namespace and a path.
     */
    public static final class_304.class_11900 CATEGORY =
        class_304.class_11900.method_74698(class_2960.method_60655("musicplayer", "category"));

    public static class_304 OPEN_GUI;
    public static class_304 PLAY_PAUSE;
    public static class_304 NEXT_TRACK;
    public static class_304 STOP;

    public static void register() {
        // The arguments are a translation key, an input type, a default GLFW key code and the
        // category.
        OPEN_GUI = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.musicplayer.open_gui",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_M,
            CATEGORY
        ));

        PLAY_PAUSE = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.musicplayer.play_pause",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_PERIOD,
            CATEGORY
        ));

        NEXT_TRACK = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.musicplayer.next_track",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_SLASH,
            CATEGORY
        ));

        STOP = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.musicplayer.stop",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_COMMA,
            CATEGORY
        ));
    }
}
