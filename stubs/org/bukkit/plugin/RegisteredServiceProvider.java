// Stand-in for Bukkit's RegisteredServiceProvider: not part of the mod.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;

    public RegisteredServiceProvider(Class<T> service, T provider) { this.service = service; this.provider = provider; }

    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
}
