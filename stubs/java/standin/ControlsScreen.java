// Stand-in for Minecraft's Controls screen: every key binding under its category, with the names
// from the lang files.
package standin;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class ControlsScreen extends class_437 {
    private final class_437 parent;

    public ControlsScreen(class_437 parent) {
        super(class_2561.method_43470("Controls"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
            .method_46434(field_22789 / 2 - 100, field_22790 - 30, 200, 20).method_46431());
    }

    /** The lines the screen shows: a category, then its bindings. */
    public static java.util.List<String> lines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        String category = null;
        for (class_304 k : class_304.ALL) {
            String c = class_2561.translate(k.getCategory().translationKey());
            // Bindings keep registration order, so a category that returns after another is listed
            // again; the game's list sorts them by category.
            if (!c.equals(category)) lines.add(category = c);
            lines.add("    " + class_2561.translate(k.getTranslationKey()) + ": " + keyName(k.getCode()));
        }
        return lines;
    }

    private static String keyName(int code) {
        // The game shows translated key names instead.
        return code > 32 && code < 97 ? Character.toString(code) : "key " + code;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);
        int y = 20;
        for (String line : lines()) {
            ctx.method_27535(field_22793, class_2561.method_43470(line), 40, y, 0xFFFFFFFF);
            y += 12;
        }
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
