// Stand-in for the server console's output: not part of the mod.
package consolehost;

import java.io.PrintStream;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** Everything the host shows goes through here, one line at a time. */
public final class Console {
    public static PrintStream out = System.out;
    private Console() {}

    public static synchronized void line(String text) { out.println(text); out.flush(); }

    /** {@code <item id> x<count> "<hover name>" [lore1 | lore2]}, the lore part only when there is one. */
    public static String item(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        String lines = lore == null || lore.lines().isEmpty() ? ""
                : lore.lines().stream().map(c -> c.getString()).collect(Collectors.joining(" | ", " [", "]"));
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + " \"" + stack.getHoverName().getString() + "\"" + lines;
    }
}
