// Stand-in for DataFixerUpper's DynamicOps: not part of the mod.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The subset of the real interface that the item codecs use. */
public interface DynamicOps<T> {
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> input);
    T createMap(Map<T, T> map);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Consumer<Consumer<T>>> getList(T input);
    DataResult<Consumer<BiConsumer<T, T>>> getMapEntries(T input);

    default T createInt(int value) { return createNumeric(value); }
    default T emptyMap() { return createMap(Map.of()); }
}
