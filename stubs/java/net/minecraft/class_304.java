// Stand-in for Minecraft's KeyBinding (class_304): counts the presses of its key made while no
// screen is open; method_1436() takes one of them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    /** The game's controls, in registration order. */
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final int code;
    private final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Stand-in client: a key pressed in game. */
    public static void onKeyPressed(int code) {
        for (class_304 k : ALL) {
            if (k.code == code) synchronized (k) { k.timesPressed++; }
        }
    }

    public String getTranslationKey() { return translationKey; }
    public int getCode() { return code; }
    public class_11900 getCategory() { return category; }

    /** KeyBinding.Category. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }

        public String translationKey() { return "key.category." + id.namespace() + "." + id.path(); }
    }
}
