package dev.musicplayer;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the stand-in client, waits for what the audio thread does, and finds the test audio. */
final class TestClient {
    private TestClient() {}

    static File audio(String name) {
        return new File("src/test/resources/audio/" + name).getAbsoluteFile();
    }

    static void click(double x, double y) {
        class_310.method_1551().mousePressed(x, y, 0, false);
        class_310.method_1551().mouseReleased(x, y, 0);
    }

    static void press(int key) {
        class_310.method_1551().keyPressed(key, 0);
        class_310.method_1551().tick();
    }

    static void type(String text) {
        text.codePoints().forEach(c -> class_310.method_1551().charTyped(c, 0));
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting until " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
