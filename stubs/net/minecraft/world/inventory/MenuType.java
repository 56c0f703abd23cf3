// Stand-in for Minecraft's MenuType: not part of the mod.
package net.minecraft.world.inventory;

/** A kind of menu screen, known by its id. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>("anvil");
    private final String id;

    private MenuType(String id) { this.id = id; }
    @Override public String toString() { return "minecraft:" + id; }
}
