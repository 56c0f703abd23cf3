// Stand-in for Minecraft's CompoundTag: not part of the mod.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Named tags of any type; getters give 0, "" or an empty tag for a missing key or another type. */
public class CompoundTag implements Tag {
    /** Writes a compound as a map of the target format; reads any map back, narrowing numbers as the real ops do. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag tag) { return DataResult.success(toOps(ops, tag)); }
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            try {
                return fromOps(ops, input) instanceof CompoundTag c ? DataResult.success(c) : DataResult.error(() -> "Not a compound tag: " + input);
            } catch (RuntimeException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {}

    @Override public byte getId() { return TAG_COMPOUND; }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        int t = tags.containsKey(key) ? tags.get(key).getId() : TAG_END;
        return t == type || type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE;
    }

    public void putByte(String key, byte v) { put(key, new ValueTag(TAG_BYTE, v)); }
    public void putInt(String key, int v) { put(key, new ValueTag(TAG_INT, v)); }
    public void putLong(String key, long v) { put(key, new ValueTag(TAG_LONG, v)); }
    public void putString(String key, String v) { put(key, new ValueTag(TAG_STRING, v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putIntArray(String key, int[] v) { put(key, new ValueTag(TAG_INT_ARRAY, v)); }
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number number(String key) { return contains(key, TAG_ANY_NUMERIC) ? (Number) ((ValueTag) get(key)).value : 0; }
    private Object value(String key, int type, Object fallback) { return contains(key, type) ? ((ValueTag) get(key)).value : fallback; }

    public byte getByte(String key) { return number(key).byteValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return (String) value(key, TAG_STRING, ""); }
    public int[] getIntArray(String key) { return (int[]) value(key, TAG_INT_ARRAY, new int[0]); }
    public boolean hasUUID(String key) { return getIntArray(key).length == 4; }
    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) get(key) : new CompoundTag(); }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /** SNBT with the keys sorted. */
    @Override public String toString() {
        return tags.keySet().stream().sorted().map(k -> ValueTag.key(k) + ":" + tags.get(k)).collect(Collectors.joining(",", "{", "}"));
    }

    private static <T> T toOps(DynamicOps<T> ops, Tag tag) {
        if (tag instanceof CompoundTag c) {
            Map<T, T> map = new LinkedHashMap<>();
            c.tags.keySet().stream().sorted().forEach(k -> map.put(ops.createString(k), toOps(ops, c.tags.get(k))));
            return ops.createMap(map);
        }
        Object v = ((ValueTag) tag).value;
        if (v instanceof Number n) return ops.createNumeric(n);
        if (v instanceof String s) return ops.createString(s);
        return ops.createList(java.util.Arrays.stream((int[]) v).mapToObj(ops::createNumeric));
    }

    private static <T> Tag fromOps(DynamicOps<T> ops, T input) {
        var map = ops.getMapEntries(input).result();
        if (map.isPresent()) {
            CompoundTag c = new CompoundTag();
            map.get().accept((k, v) -> c.put(ops.getStringValue(k).getOrThrow(), fromOps(ops, v)));
            return c;
        }
        var list = ops.getList(input).result();
        if (list.isPresent()) {
            // Only int arrays (such as UUIDs) are kept in tags here; this stand-in has no list tag.
            List<Tag> items = new ArrayList<>();
            list.get().accept(t -> items.add(fromOps(ops, t)));
            // An empty list passes this test and becomes an empty int array, where the game's
            // NbtOps gives an empty list tag.
            if (!items.stream().allMatch(t -> t.getId() >= TAG_BYTE && t.getId() <= TAG_INT)) throw new IllegalArgumentException("Unsupported list: " + input);
            return new ValueTag(TAG_INT_ARRAY, items.stream().mapToInt(t -> ((Number) ((ValueTag) t).value).intValue()).toArray());
        }
        var number = ops.getNumberValue(input).result();
        if (number.isPresent()) {
            BigDecimal d = new BigDecimal(number.get().toString());
            try {
                long l = d.longValueExact();
                return ValueTag.number(l == (byte) l ? TAG_BYTE : l == (short) l ? TAG_SHORT : l == (int) l ? TAG_INT : TAG_LONG, l);
            } catch (ArithmeticException e) {
                return ValueTag.number(d.floatValue() == d.doubleValue() ? TAG_FLOAT : TAG_DOUBLE, d.doubleValue());
            }
        }
        return new ValueTag(TAG_STRING, ops.getStringValue(input).getOrThrow());
    }
}
