/*
 * Holds one market listing of an item, a pokemon or a credit amount, with price, seller and an
 * expiry in epoch seconds. The three factories stamp the current time and set expiry to now plus
 * the given seconds, then pass through the full constructor. Details text is a row of "Key=value"
 * pairs joined by " | "; clean rewrites " | " inside values so a value can never add a separator.
 * The pokemon tag is copied both on the way in and on the way out, and the stack is copied by the
 * factories and by its getter.
 */
package dev.frogs.stellargts.listing;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TradeListing {
    private final String id;
    private final UUID sellerId;
    private final String sellerName;
    private final TradeType type;
    private final ItemStack stack;
    private final String title;
    private final String details;
    private final CompoundTag pokemonTag;
    private final String assetId;
    private final long assetAmount;
    private final double price;
    private final long createdAtEpochSeconds;
    private final long expiresAtEpochSeconds;

    /**
     * Builds a listing with no asset: asset id "" and amount 0.
     */
    public TradeListing(String id, UUID sellerId, String sellerName, TradeType type, ItemStack stack, String title, String details, CompoundTag pokemonTag, double price, long createdAtEpochSeconds, long expiresAtEpochSeconds) {
        this(id, sellerId, sellerName, type, stack, title, details, pokemonTag, "", 0L, price, createdAtEpochSeconds, expiresAtEpochSeconds);
    }

    public TradeListing(String id, UUID sellerId, String sellerName, TradeType type, ItemStack stack, String title, String details, CompoundTag pokemonTag, String assetId, long assetAmount, double price, long createdAtEpochSeconds, long expiresAtEpochSeconds) {
        this.id = id;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        this.type = type;
        this.stack = stack;
        this.title = title;
        this.details = details;
        // A null tag becomes an empty one, so pokemonTag() never returns null.
        this.pokemonTag = pokemonTag == null ? new CompoundTag() : pokemonTag.copy();
        this.assetId = assetId == null ? "" : assetId;
        // A negative amount is kept as 0.
        this.assetAmount = Math.max(0, assetAmount);
        this.price = price;
        this.createdAtEpochSeconds = createdAtEpochSeconds;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
    }

    /**
     * Seconds is widened to long before the addition, so now 1000 with 3600 seconds gives expiry
     * 4600 without int overflow.
     */
    public static TradeListing item(String id, UUID sellerId, String sellerName, ItemStack stack, double price, int seconds) {
        long now = Instant.now().getEpochSecond();
        String title = stack.getHoverName().getString();
        String details = itemDetails(stack);
        return new TradeListing(id, sellerId, sellerName, TradeType.ITEM, stack.copy(), title, details, new CompoundTag(), price, now, now + seconds);
    }

    /**
     * Null or empty stacks get a fixed summary; otherwise pairs follow a fixed order and add drops
     * any whose value is blank.
     */
    public static String itemDetails(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "Summary=Empty hand";
        }
        // A stack whose item has no registry key reports "unknown" for id, namespace and path.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String id = itemId == null ? "unknown" : itemId.toString();
        List<String> parts = new ArrayList<>();
        String title = clean(stack.getHoverName().getString());
        add(parts, "Summary", stack.getCount() + "x " + title);
        add(parts, "Display Name", title);
        add(parts, "Item ID", id);
        add(parts, "Namespace", itemId == null ? "unknown" : itemId.getNamespace());
        add(parts, "Path", itemId == null ? "unknown" : itemId.getPath());
        add(parts, "Count", stack.getCount());
        add(parts, "Max Stack Size", stack.getMaxStackSize());
        add(parts, "Rarity", enumName(() -> stack.getRarity().name()));
        add(parts, "Damageable", yesNo(stack::isDamageableItem));
        // Durability is only listed for damageable items: max 250 and damage 10 give "240/250",
        // and damage past the max shows 0 rather than a negative.
        if (stack.isDamageableItem()) {
            int damage = stack.getDamageValue();
            int maxDamage = Math.max(0, stack.getMaxDamage());
            add(parts, "Damage", damage);
            add(parts, "Max Damage", maxDamage);
            add(parts, "Durability", Math.max(0, maxDamage - damage) + "/" + maxDamage);
        }
        add(parts, "Custom Name", yesNo(() -> stack.has(DataComponents.CUSTOM_NAME)));
        // The component text is cleaned first, then cut to 900 characters, which is 897 kept plus
        // "...".
        String components = clean(stack.getComponents().toString());
        add(parts, "Components", components.isBlank() ? "None" : truncate(components, 900));
        return String.join(" | ", parts);
    }

    /**
     * The icon is copied here and the tag is copied by the constructor, so later changes by the
     * caller do not reach the listing.
     */
    public static TradeListing pokemon(String id, UUID sellerId, String sellerName, ItemStack icon, String title, String details, CompoundTag pokemonTag, double price, int seconds) {
        long now = Instant.now().getEpochSecond();
        return new TradeListing(id, sellerId, sellerName, TradeType.POKEMON, icon.copy(), title, details, pokemonTag, price, now, now + seconds);
    }

    /**
     * Details are assembled by hand in the same pair format, and the credit id becomes the
     * listing's asset id.
     */
    public static TradeListing credit(String id, UUID sellerId, String sellerName, ItemStack icon, String title, String creditId, long amount, double price, int seconds) {
        long now = Instant.now().getEpochSecond();
        String details = "Summary=" + clean(title)
                + " | Credit ID=" + clean(creditId)
                + " | Amount=" + amount
                + " | Custody=StellarCrates atomic escrow";
        return new TradeListing(id, sellerId, sellerName, TradeType.CREDIT, icon.copy(), title, details, new CompoundTag(), creditId, amount, price, now, now + seconds);
    }

    public String id() { return id; }
    public UUID sellerId() { return sellerId; }
    public String sellerName() { return sellerName; }
    public TradeType type() { return type; }
    /**
     * Returns a copy so a caller cannot change the listed stack.
     */
    public ItemStack stack() { return stack.copy(); }
    public boolean pokemon() { return type == TradeType.POKEMON; }
    public boolean credit() { return type == TradeType.CREDIT; }
    public String assetId() { return assetId; }
    public long assetAmount() { return assetAmount; }
    public CompoundTag pokemonTag() { return pokemonTag.copy(); }
    public String title() { return title; }
    public String details() { return details; }
    public double price() { return price; }
    public long createdAtEpochSeconds() { return createdAtEpochSeconds; }
    public long expiresAtEpochSeconds() { return expiresAtEpochSeconds; }
    /**
     * Past expiry the value stays at 0: expiry 4600 checked at 4700 gives 0, not -100.
     */
    public int secondsLeft() {
        long left = expiresAtEpochSeconds - Instant.now().getEpochSecond();
        return (int) Math.max(0, left);
    }

    /**
     * True from the expiry second onward, since secondsLeft never goes below 0.
     */
    public boolean expired() {
        return secondsLeft() <= 0;
    }

    /**
     * Null values and values that are blank after cleaning add no pair at all.
     */
    private static void add(List<String> parts, String key, Object value) {
        if (value == null) {
            return;
        }
        String text = clean(value.toString());
        if (!text.isBlank()) {
            parts.add(key + "=" + text);
        }
    }

    /**
     * Any runtime exception from the check reports "Unknown" instead of breaking the whole details
     * string.
     */
    private static String yesNo(BooleanSupplier supplier) {
        try {
            return supplier.getAsBoolean() ? "Yes" : "No";
        } catch (RuntimeException exception) {
            return "Unknown";
        }
    }

    /**
     * Turns an enum name into display case, e.g. "UNCOMMON" into "Uncommon" and "A_B" into "A b";
     * null, blank or a thrown exception give "Unknown".
     */
    private static String enumName(Supplier<String> supplier) {
        try {
            String value = supplier.get();
            if (value == null || value.isBlank()) {
                return "Unknown";
            }
            String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
            return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
        } catch (RuntimeException exception) {
            return "Unknown";
        }
    }

    /**
     * Line breaks become spaces and " | " becomes " / ", so one value stays one pair when details
     * are split on the separator; null becomes "".
     */
    private static String clean(String raw) {
        return raw == null ? "" : raw.replace('\n', ' ').replace('\r', ' ').replace(" | ", " / ").trim();
    }

    /**
     * The result is never longer than max including the "..." (null gives ""); with max below 3
     * only "..." remains.
     */
    private static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text == null ? "" : text;
        }
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }
}
