// Stand-in for Bukkit's server facade, reached by reflection for Vault: not part of the mod.
package org.bukkit;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimpleServicesManager;

/** A server with Vault and an in-memory economy plugin registered as its economy provider. */
public final class Bukkit {
    private static final SimpleServicesManager SERVICES = new SimpleServicesManager();
    static { SERVICES.register(Economy.class, new MemoryEconomy()); }

    private Bukkit() {}

    public static ServicesManager getServicesManager() { return SERVICES; }
}
