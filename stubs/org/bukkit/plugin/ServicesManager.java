// Stand-in for Bukkit's ServicesManager: not part of the mod.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
