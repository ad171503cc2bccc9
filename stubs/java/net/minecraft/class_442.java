// Stand-in for Minecraft's TitleScreen (class_442): enter the game, the controls, quit.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Minecraft")); }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100, y = field_22790 / 4 + 48;
        // Singleplayer just closes the screen here; the game opens its world list.
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"),
            b -> field_22787.method_1507(null)).method_46434(x, y, 200, 20).method_46431());
        // The game's title screen shows Options here, not Controls.
        method_37063(class_4185.method_46430(class_2561.method_43470("Controls..."),
            b -> field_22787.method_1507(new standin.ControlsScreen(this))).method_46434(x, y + 24, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"),
            b -> field_22787.scheduleStop()).method_46434(x, y + 84, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF1E3A5F);
        String name = "MINECRAFT (stand-in)";
        ctx.method_27535(field_22793, class_2561.method_43470(name),
            (field_22789 - field_22793.method_1727(name)) / 2, 40, 0xFFFFFFFF);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25422() { return false; }
}
