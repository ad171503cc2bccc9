// Stand-in for Minecraft's ConfirmScreen (class_410): a question with Yes and No.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 message;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 6 + 96;
        method_37063(class_4185.method_46430(class_2561.method_43470("Yes"), b -> callback.accept(true))
            .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("No"), b -> callback.accept(false))
            .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);
        centered(ctx, title, 70);
        // The message is drawn as one unwrapped line; the game's ConfirmScreen wraps it to the
        // screen width.
        centered(ctx, message, 90);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void centered(class_332 ctx, class_2561 text, int y) {
        ctx.method_27535(field_22793, text, (field_22789 - field_22793.method_1727(text.getString())) / 2, y, 0xFFFFFFFF);
    }

    @Override
    public void method_25419() { callback.accept(false); }
}
