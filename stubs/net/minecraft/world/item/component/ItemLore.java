// Stand-in for Minecraft's ItemLore: not part of the mod.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final int MAX_LINES = 256;
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        if (lines.size() > MAX_LINES) throw new IllegalArgumentException("Got " + lines.size() + " lines, but maximum is " + MAX_LINES);
    }
}
