// Stand-in for Minecraft's Text (class_2561): a literal string or a translation key, resolved
// through the assets/*/lang/en_us.json files on the class path.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class class_2561 {
    private static Map<String, String> lang;
    private final String literal, key;

    private class_2561(String literal, String key) { this.literal = literal; this.key = key; }

    public static class_2561 method_43473() { return new class_2561("", null); }
    public static class_2561 method_43470(String text) { return new class_2561(text, null); }
    public static class_2561 method_43471(String key) { return new class_2561(null, key); }

    /** The text as shown. */
    public String getString() { return key == null ? literal : translate(key); }

    @Override public String toString() { return getString(); }

    public static synchronized String translate(String key) {
        if (lang == null) {
            lang = new HashMap<>();
            try {
                // the game reads each namespace's lang file; the stand-in reads all it can find
                for (String ns : standin.Loader.MOD_IDS) {
                    Enumeration<URL> urls = ClassLoader.getSystemResources("assets/" + ns + "/lang/en_us.json");
                    while (urls.hasMoreElements()) {
                        try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            Map<String, String> m = new Gson().fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
                            lang.putAll(m);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return lang.getOrDefault(key, key);
    }
}
