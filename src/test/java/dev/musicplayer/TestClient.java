/*
 * Helpers shared by the test classes: paths to the audio files under src/test/resources/audio,
 * input sent to the client from class_310.method_1551(), and polling waits capped at 15 s.
 */
package dev.musicplayer;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the stand-in client, waits for what the audio thread does, and finds the test audio. */
final class TestClient {
    private TestClient() {}

    static File audio(String name) {
        // The relative path resolves against the working folder, so the tests must run from the
        // project root.
        return new File("src/test/resources/audio/" + name).getAbsoluteFile();
    }

    static void click(double x, double y) {
        // A click is a press and a release at the same point with button 0.
        class_310.method_1551().mousePressed(x, y, 0, false);
        class_310.method_1551().mouseReleased(x, y, 0);
    }

    static void press(int key) {
        class_310.method_1551().keyPressed(key, 0);
        // One tick after each key lets its effect be processed before the caller checks it.
        class_310.method_1551().tick();
    }

    static void type(String text) {
        // Sends one charTyped per code point, so characters outside the BMP arrive whole.
        text.codePoints().forEach(c -> class_310.method_1551().charTyped(c, 0));
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        // Rechecks every 20 ms and fails with the named condition once 15 s pass.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting until " + what);
            sleep(20);
        }
    }

    /** Waits until each engine's audio thread ("musicplayer-audio") has no load left to run. */
    static void awaitAudioIdle() {
        // A thread counts as idle only while WAITING inside getTask, where idle ThreadPoolExecutor
        // workers wait for the next task. If no such thread exists, allMatch is true at once.
        await("the audio thread is idle", () -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().getName().equals("musicplayer-audio"))
                .allMatch(e -> e.getKey().getState() == Thread.State.WAITING
                        && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("getTask"))));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
