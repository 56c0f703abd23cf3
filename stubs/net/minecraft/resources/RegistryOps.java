// Stand-in for Minecraft's RegistryOps: not part of the mod.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

/** Dynamic ops; every format operation goes to the wrapped ops. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        // The registries argument is dropped here, so these ops only forward to the wrapped
        // format; Minecraft's RegistryOps keeps it to resolve registry entries.
        return new RegistryOps<>(delegate);
    }

    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createList(Stream<T> input) { return delegate.createList(input); }
    @Override public T createMap(Map<T, T> map) { return delegate.createMap(map); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Consumer<Consumer<T>>> getList(T input) { return delegate.getList(input); }
    @Override public DataResult<Consumer<BiConsumer<T, T>>> getMapEntries(T input) { return delegate.getMapEntries(input); }
}
