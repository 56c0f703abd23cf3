// Stand-in for Minecraft's ItemStack: not part of the mod.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/** An item, a count and the item's components with this stack's changes. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, DataComponentPatch.EMPTY);
    /** {"id": "minecraft:...", "count": 1-99, "components": {changed components}}; no empty stacks. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            if (stack.count < 1 || stack.count > 99) return DataResult.error(() -> "Value " + stack.count + " outside of range [1:99]");
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("id"), ops.createString(stack.getItem().toString()));
            map.put(ops.createString("count"), ops.createInt(stack.count));
            DataComponentPatch patch = stack.components.asPatch();
            if (!patch.isEmpty()) {
                DataResult<T> components = DataComponentPatch.CODEC.encodeStart(ops, patch);
                if (components.isError()) return components;
                map.put(ops.createString("components"), components.getOrThrow());
            }
            return DataResult.success(ops.createMap(map));
        }

        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMapEntries(input).flatMap(entries -> {
                Map<String, T> fields = new HashMap<>();
                entries.accept((k, v) -> ops.getStringValue(k).result().ifPresent(key -> fields.put(key, v)));
                if (!fields.containsKey("id")) return DataResult.error(() -> "No key id in " + input);
                String text = ops.getStringValue(fields.get("id")).result().orElse("");
                ResourceLocation id = ResourceLocation.tryParse(text);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "Unknown registry key in ResourceKey[minecraft:root / minecraft:item]: " + text);
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == Items.AIR) return DataResult.error(() -> "Item must not be minecraft:air");
                DataResult<Integer> count = fields.containsKey("count") ? Codec.INT.parse(ops, fields.get("count")) : DataResult.success(1);
                if (count.result().filter(c -> c >= 1 && c <= 99).isEmpty()) return DataResult.error(() -> "Invalid count in " + input);
                DataResult<DataComponentPatch> patch = fields.containsKey("components") ? DataComponentPatch.CODEC.parse(ops, fields.get("components")) : DataResult.success(DataComponentPatch.EMPTY);
                return patch.map(p -> new ItemStack(item, count.getOrThrow(), p));
            });
        }
    };
    /** Like CODEC, with the empty stack as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encodeStart(ops, stack);
        }

        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            boolean[] any = {false};
            var entries = ops.getMapEntries(input).result();
            entries.ifPresent(e -> e.accept((k, v) -> any[0] = true));
            return entries.isPresent() && !any[0] ? DataResult.success(EMPTY) : CODEC.parse(ops, input);
        }
    };
    /** Count (0 for empty), item id, then the changed components. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        buf.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        // The item goes out as a text id, while vanilla writes it as its numeric registry id.
        buf.writeUtf(stack.getItem().toString());
        DataComponentPatch.STREAM_CODEC.encode(buf, stack.components.asPatch());
    }, buf -> {
        int count = buf.readVarInt();
        return count <= 0 ? EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count, DataComponentPatch.STREAM_CODEC.decode(buf));
    });

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item, count, DataComponentPatch.EMPTY); }

    private ItemStack(ItemLike item, int count, DataComponentPatch patch) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = PatchedDataComponentMap.fromPatch(item == null ? DataComponentMap.EMPTY : this.item.components(), patch);
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    /**
     * Ignores the unbreakable component, which in vanilla makes an item with damage components not
     * damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }
    /**
     * Returns the stored rarity as is, while vanilla raises it a step (common and uncommon to
     * rare, rare to epic) when the stack is enchanted.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    /**
     * Falls back straight to the item's name, while vanilla consults the item_name component
     * before it.
     */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public DataComponentMap getComponents() { return isEmpty() ? DataComponentMap.EMPTY : components; }
    public <T> T set(DataComponentType<? super T> type, T value) { return components.set(type, value); }
    public <T> T get(DataComponentType<? extends T> type) { return components.get(type); }
    public boolean has(DataComponentType<?> type) { return components.has(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return components.getOrDefault(type, fallback); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
