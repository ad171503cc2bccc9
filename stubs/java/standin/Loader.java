// Stand-in for Fabric Loader: reads fabric.mod.json of the mods on the class path and in the
// game folder's mods/, registers their mixin configs and calls their client entrypoints.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixins;

public final class Loader {
    public static final Set<String> MOD_IDS = new LinkedHashSet<>(List.of("minecraft"));
    private static final Set<String> SEEN = new HashSet<>();
    private static final List<String> CLIENT_ENTRYPOINTS = new ArrayList<>();

    private Loader() {}

    static synchronized void readMods() throws Exception {
        Enumeration<URL> urls = ClassLoader.getSystemResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (!SEEN.add(url.toString())) continue;
            JsonObject mod;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = new Gson().fromJson(r, JsonObject.class);
            }
            MOD_IDS.add(mod.get("id").getAsString());
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("client")) {
                for (JsonElement e : entrypoints.getAsJsonArray("client")) CLIENT_ENTRYPOINTS.add(e.getAsString());
            }
            if (mod.has("mixins")) {
                for (JsonElement e : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(e.getAsString());
            }
        }
    }

    /** The start of the game: mods/ on the class path, each client entrypoint, then the client. */
    public static synchronized class_310 start(File gameDir) throws Exception {
        File[] jars = new File(gameDir, "mods").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) Agent.instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
        }
        readMods();
        class_310 client = new class_310(gameDir, 640, 400);
        for (String entrypoint : CLIENT_ENTRYPOINTS) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        client.start();
        return client;
    }
}
