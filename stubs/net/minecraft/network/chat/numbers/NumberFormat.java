// Stand-in for Minecraft's NumberFormat (scoreboard number display): not part of the mod.
package net.minecraft.network.chat.numbers;

public interface NumberFormat {
}
