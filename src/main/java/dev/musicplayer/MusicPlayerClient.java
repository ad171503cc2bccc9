/*
 * Sets up the client-side music player: at init it builds the shared audio engine, HUD and
 * playlist store, then registers the lifecycle, tick and HUD callbacks. When the client has
 * started, it creates the HUD position and loads the saved tracks into the engine. On stopping, it
 * saves the playlist before shutting the engine down. Each client tick polls four key bindings and
 * drives the engine, and a HUD element placed before the chat layer draws the HUD.
 */
package dev.musicplayer;

import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.PlaylistSaver;
import dev.musicplayer.audio.Track;
import dev.musicplayer.gui.HudPosition;
import dev.musicplayer.gui.MusicHud;
import dev.musicplayer.gui.MusicPlayerScreen;
import dev.musicplayer.input.KeyBindings;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class MusicPlayerClient implements ClientModInitializer {

    public static final String MOD_ID = "musicplayer";

    /**
     * Static, so other classes reach the one engine, HUD and store created in onInitializeClient.
     */
    public static AudioEngine audioEngine;
    public static MusicHud hud;
    public static PlaylistSaver playlistSaver;
    /**
     * Stays null until the client-started callback runs, so code that reads it earlier sees null.
     */
    public static HudPosition hudPosition;

    @Override
    public void onInitializeClient() {
        audioEngine = new AudioEngine();
        hud = new MusicHud();
        playlistSaver = new PlaylistSaver();

        KeyBindings.register();

        // Завантажуємо існуючи треки, коли клієнт стартує
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            hudPosition = new HudPosition();

            List<Track> saved = playlistSaver.load();
            for (Track t : saved) {
                audioEngine.addTrack(t);
            }
        });

        // Зберігаемо треки, коли клієнт зупиняється
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Saving comes before shutdown so the list is still complete; shutdown then stops the
            // clip and ends the audio thread.
            playlistSaver.save(audioEngine.getPlaylist());
            audioEngine.shutdown();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each binding is checked on its own, so several actions can fire in one tick, in this
            // order. The engine ignores next-track presses that come less than 200 ms apart, but
            // not play/pause presses.
            if (KeyBindings.OPEN_GUI.method_1436()) {
                client.method_1507(new MusicPlayerScreen(client.field_1755));
            }
            if (KeyBindings.PLAY_PAUSE.method_1436()) {
                audioEngine.togglePlayPause();
            }
            if (KeyBindings.NEXT_TRACK.method_1436()) {
                audioEngine.nextTrack();
            }
            if (KeyBindings.STOP.method_1436()) {
                audioEngine.stop();
            }
        });

        // Рендеримо HUD
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.CHAT,
            class_2960.method_60655(MOD_ID, "music_hud"),
            (context, tickCounter) -> {
                // HUД приховується коли GUI перед нами
                if (class_310.method_1551().field_1755 == null) {
                    // Drawn only while field_1755 is null; the screen opened above is given that
                    // same field.
                    hud.render(context, tickCounter);
                }
            }
        );
    }
}
