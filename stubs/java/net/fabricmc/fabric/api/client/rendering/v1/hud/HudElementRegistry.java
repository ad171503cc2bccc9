// Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    // the game's chat layer draws nothing here
    private static final List<Map.Entry<class_2960, HudElement>> ELEMENTS =
        new ArrayList<>(List.of(Map.entry(VanillaHudElements.CHAT, (HudElement) (c, t) -> {})));

    public static synchronized void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        int i = 0;
        while (i < ELEMENTS.size() && !ELEMENTS.get(i).getKey().equals(before)) i++;
        ELEMENTS.add(i, Map.entry(id, element));
    }

    /** Stand-in client: draws every element in order. */
    public static synchronized void renderAll(class_332 context, class_9779 tickCounter) {
        for (Map.Entry<class_2960, HudElement> e : ELEMENTS) e.getValue().render(context, tickCounter);
    }
}
