// Stand-in for Minecraft's MinecraftClient (class_310): the one client, its game folder, window,
// current screen, and the game's part of every tick, frame and input event.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class class_310 {
    private static class_310 instance;

    public final File field_1697;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final class_9779 tickCounter = new class_9779();
    private volatile boolean running = true;
    private double lastX, lastY;

    public class_310(File gameDir, int width, int height) {
        this.field_1697 = gameDir;
        this.window = new class_1041(width, height);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    /**
     * Null just closes the screen here; the game shows its title screen when null is set with no
     * world loaded.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    // ── the stand-in client's own part ──

    public void start() {
        method_1507(new class_442());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
    }

    public void scheduleStop() { running = false; }

    public boolean isRunning() { return running; }

    public void stop() {
        running = false;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    public void tick() { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this); }

    /** One frame: the world, the HUD, then the current screen. */
    public void render(class_332 ctx, int mouseX, int mouseY) {
        ctx.method_25294(0, 0, window.method_4486(), window.method_4502() * 2 / 3, 0xFF78A7FF);
        ctx.method_25294(0, window.method_4502() * 2 / 3, window.method_4486(), window.method_4502(), 0xFF5D8C3A);
        HudElementRegistry.renderAll(ctx, tickCounter);
        if (field_1755 != null) field_1755.method_25394(ctx, mouseX, mouseY, 0f);
    }

    /** A key press: to the screen, or in game to the key bindings (Escape goes to the title). */
    public void keyPressed(int key, int modifiers) {
        // The scancode is always 0 here; in the game, Escape pressed in game opens the pause menu
        // instead.
        if (field_1755 != null) field_1755.method_25404(new class_11908(key, 0, modifiers));
        else if (key == 256) method_1507(new class_442());
        else class_304.onKeyPressed(key);
    }

    public void charTyped(int codepoint, int modifiers) {
        if (field_1755 != null) field_1755.method_25400(new class_11905(codepoint, modifiers));
    }

    public void mousePressed(double x, double y, int button, boolean doubled) {
        lastX = x;
        lastY = y;
        // Modifiers are always 0 in the button input here, while the game passes the held modifier
        // keys.
        if (field_1755 != null) field_1755.method_25402(new class_11909(x, y, new class_11910(button, 0)), doubled);
    }

    public void mouseDragged(double x, double y, int button) {
        if (field_1755 != null) field_1755.method_25403(new class_11909(x, y, new class_11910(button, 0)), x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }

    public void mouseReleased(double x, double y, int button) {
        if (field_1755 != null) field_1755.method_25406(new class_11909(x, y, new class_11910(button, 0)));
    }

    public void mouseScrolled(double x, double y, double vertical) {
        if (field_1755 != null) field_1755.method_25401(x, y, 0, vertical);
    }

    public void filesDropped(List<Path> paths) {
        if (field_1755 != null) field_1755.method_29638(paths);
    }
}
