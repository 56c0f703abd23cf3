// Stand-in for Minecraft's NumberFormat (scoreboard number display): not part of the mod.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

public interface NumberFormat {
    MutableComponent format(int value);
}
