/*
 * This mixin targets the title screen and appends a centred "Music Player" button at the end of
 * its init method. Pressing the button opens MusicPlayerScreen, passing the title screen in.
 */
package dev.musicplayer.mixin;

import dev.musicplayer.gui.MusicPlayerScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects a "Music Player" button into the TitleScreen,
 * placed below the standard Minecraft buttons.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public class TitleScreenMixin extends class_437 {
    /**
     * The constructor exists only because the class extends the screen base type.
     */
    protected TitleScreenMixin() { super(class_2561.method_43473()); }

    /**
     * TAIL runs this after the standard buttons are added, each time init runs.
     */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void addMusicButton(CallbackInfo ci) {
        // Place at: centered x, below all standard buttons
        int btnWidth = 200, btnHeight = 20;
        // With width 854, btnX is 427-100=327.
        int btnX = this.field_22789 / 2 - btnWidth / 2;
        // With height 480, btnY is 120+168=288, below the standard buttons.
        int btnY = this.field_22790 / 4 + 168;

        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("♪ Music Player"),
            btn -> this.field_22787.method_1507(new MusicPlayerScreen(this))
        ).method_46434(btnX, btnY, btnWidth, btnHeight).method_46431());
    }
}
