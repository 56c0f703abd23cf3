/*
 * Keeps chat message templates by key, with built-in defaults overlaid by YAML values, and turns
 * them into Components through ColorTranslator after replacing %name% placeholders. component
 * translates one template; prefixed places the "prefix" template before it. message and error wrap
 * free text in the operation-message and operation-error templates. failure builds a Failure
 * exception that carries the prefixed Component, and error returns that Component directly when
 * given a Failure. An unknown key resolves to the key text itself.
 */
package dev.frogs.stellargts.config;

import dev.frogs.stellargts.util.ColorTranslator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class GtsLocale {
    /**
     * Starts with the defaults; load overwrites these entries and also adds keys that exist only
     * in YAML.
     */
    private final Map<String, String> messages = new HashMap<>();

    /**
     * Every YAML value replaces the default with the same key, and keys absent from YAML keep
     * their built-in text.
     */
    public static GtsLocale load(SimpleYaml yaml) {
        GtsLocale locale = defaults();
        locale.messages.putAll(yaml.values());
        return locale;
    }

    /**
     * Templates contain &-style codes and gradient tags for ColorTranslator, plus %name%
     * placeholders that callers fill through the placeholders map.
     */
    public static GtsLocale defaults() {
        GtsLocale locale = new GtsLocale();
        locale.messages.put("prefix", "<gradient:#36e8ff:#b86bff>StellarGTS</gradient> &8>> ");
        locale.messages.put("no-permission", "&cYou do not have permission to do that.");
        locale.messages.put("reload", "&aStellarGTS reloaded.");
        locale.messages.put("not-player", "&cOnly players can use this command.");
        locale.messages.put("feature-disabled", "&cThat StellarGTS feature is disabled by the server.");
        locale.messages.put("rate-limited", "&cSlow down before trying that GTS action again.");
        locale.messages.put("moderation-restricted", "&cThis GTS action is currently restricted by staff. Claims and returns remain available unless the listing itself is held.");
        locale.messages.put("moderation-held", "&cThis listing is held for staff review.");
        locale.messages.put("duplicate-listing", "&cYou already have an identical active listing.");
        locale.messages.put("tcg-collectible-invalid", "&cThis collectible cannot be traded yet. It may be spent, already listed, display-only, or waiting for TCG recovery. Your item was preserved.");
        locale.messages.put("storage-error", "&cThe listing storage could not be saved. Nothing was changed.");
        locale.messages.put("transaction-locked", "&cThat listing is already being processed.");
        locale.messages.put("security-invalid-listing", "&cThat listing failed a safety check and cannot be used.");
        locale.messages.put("inventory-full", "&cYour inventory is full.");
        locale.messages.put("admin-removal-foreign", "&cAdmin removal of another player's listing is disabled.");
        locale.messages.put("empty-hand", "&cHold the item stack you want to list.");
        locale.messages.put("blacklisted-item", "&cThat item cannot be listed.");
        locale.messages.put("too-many-listings", "&cYou already have the maximum amount of listings.");
        locale.messages.put("listing-limits-status", "&b%player%&7: &f%used%&7/&e%limit% &7active listings &8(&7%mode%; default %default%&8)&7.");
        locale.messages.put("listing-limits-updated", "&aUpdated &f%player%&a: &e%limit% &atotal slots &8(&7%mode%&8)&a. Existing listings were not removed.");
        locale.messages.put("invalid-price", "&cPrice must be between %min% and %max%.");
        locale.messages.put("invalid-duration", "&cDuration must be between %min%s and %max%s.");
        locale.messages.put("created", "&aCreated listing &f%id% &afor &e%price%&a.");
        locale.messages.put("removed", "&aRemoved listing &f%id%&a.");
        locale.messages.put("not-found", "&cListing not found.");
        locale.messages.put("own-purchase", "&cYou cannot buy your own listing.");
        locale.messages.put("auction-requires-bid", "&eThis is an auction. Open the listing and use Bid, or /gts auction bid <id> <amount>.");
        locale.messages.put("auction-requires-cancel", "&eUse /gts auction cancel <id>. Funded auctions cannot be cancelled.");
        locale.messages.put("not-enough-money", "&cYou need &e%price% &cto buy this listing.");
        locale.messages.put("not-enough-credits", "&cYou do not have enough of that crate credit available.");
        locale.messages.put("invalid-credit-amount", "&cThat crate-credit amount is invalid or exceeds the server limit.");
        locale.messages.put("stellar-crates-unavailable", "&cSecure StellarCrates credit trading is unavailable on this server.");
        locale.messages.put("credit-escrow-error", "&cThe crate-credit escrow could not be verified. Nothing was transferred.");
        locale.messages.put("credit-purchase-pending", "&eThis credit purchase is safely locked pending reconciliation. Contact an admin; do not retry it.");
        locale.messages.put("credit-bank-required", "&cCrate-credit listings require the idempotent GTS bank to be enabled.");
        locale.messages.put("purchase-buyer", "&aYou bought &f%item% &afor &e%price%&a.");
        locale.messages.put("purchase-seller", "&aYour listing &f%item% &asold for &e%price%&a.");
        locale.messages.put("purchase-seller-banked", "&aYour listing &f%item% &asold for &e%price%&a while you were offline. The money is in your GTS bank.");
        locale.messages.put("broadcast-created", "&d%seller% &7listed &f%item% &7for &e%price%&7.");
        locale.messages.put("broadcasts-on", "&aYou will be told of new GTS listings.");
        locale.messages.put("broadcasts-off", "&7You will no longer be told of new GTS listings.");
        locale.messages.put("bank-disabled", "&cThe GTS bank is disabled.");
        locale.messages.put("bank-withdraw-disabled", "&cGTS bank withdrawals are disabled.");
        locale.messages.put("bank-balance", "&bGTS bank balance: &e%balance%&b.");
        locale.messages.put("bank-empty", "&cYour GTS bank is empty.");
        locale.messages.put("bank-withdrawn", "&aWithdrew &e%amount% &afrom your GTS bank. Remaining: &e%balance%&a.");
        locale.messages.put("bank-withdraw-failed", "&cThe GTS bank withdrawal could not be completed.");
        locale.messages.put("bank-withdraw-pending", "&eThe economy response was ambiguous. Your withdrawal is locked for admin review to prevent duplication.");
        locale.messages.put("bank-withdraw-whole-units-only", "&cThis economy only accepts whole-unit withdrawals. Fractional proceeds remain safely in your GTS bank.");
        locale.messages.put("operation-error", "&c%message%");
        locale.messages.put("operation-message", "&7%message%");
        locale.messages.put("broadcast-auction", "&bAuction &8| &7%message%");
        locale.messages.put("bank-notify", "&eYou have &f%balance% &ein your GTS bank from offline sales. Use &f/gts bank withdraw &eto claim it.");
        locale.messages.put("opening", "&7Opening the global trade system...");
        locale.messages.put("client-required", "&cThis server requires StellarEngine for custom GUIs.");
        locale.messages.put("pokemon-unavailable", "&cPixelmon integration is not available yet on this server runtime.");
        locale.messages.put("pokemon-empty-slot", "&cThere is no Pokemon in that party slot.");
        locale.messages.put("pokemon-blacklisted", "&cThat Pokemon cannot be listed.");
        locale.messages.put("pokemon-egg-blocked", "&cEggs cannot be listed on this server.");
        locale.messages.put("pokemon-untradeable", "&cThat Pokemon is marked as untradeable.");
        locale.messages.put("pokemon-last-able", "&cYou must keep at least one battle-ready Pokemon.");
        locale.messages.put("pokemon-storage-full", "&cYour Pokemon storage is full.");
        locale.messages.put("claimed", "&aClaimed &f%count% &aexpired listing(s).");
        locale.messages.put("cross-unavailable", "&cCross-server trading is unavailable. Your listing is protected.");
        locale.messages.put("cross-processing", "&bSecuring this cross-server transaction...");
        locale.messages.put("cross-held", "&eThis transaction is protected pending reconciliation. Contact an admin if it stays pending.");
        locale.messages.put("cross-declined", "&cPurchase declined. Check your Pixelmon balance and available storage.");
        locale.messages.put("cross-delivery-pending", "&eYour purchased asset is safe. Free a storage slot; delivery will retry here.");
        locale.messages.put("cross-returned", "&aYour cross-server listing has been returned.");
        locale.messages.put("cross-purchased", "&aCross-server purchase completed.");
        return locale;
    }

    /**
     * Translates without the prefix.
     */
    public Component component(String key, Map<String, String> placeholders) {
        return ColorTranslator.translate(resolve(key, placeholders));
    }

    /**
     * The prefix and the message are joined as raw text and translated together as one string; the
     * prefix gets no placeholders.
     */
    public Component prefixed(String key, Map<String, String> placeholders) {
        return ColorTranslator.translate(resolve("prefix", Map.of()) + resolve(key, placeholders));
    }

    /**
     * Null text is replaced by a default sentence before it is placed into operation-message.
     */
    public Component message(String text) {
        return prefixed("operation-message", Map.of("message", text == null ? "Request completed." : text));
    }

    /**
     * A Failure returns its stored prefixed Component as it is; any other throwable shows its
     * message in operation-error, with a fallback sentence when the message is null.
     */
    public Component error(Throwable error) {
        if (error instanceof Failure failure) return failure.component();
        String text = error.getMessage();
        return prefixed("operation-error", Map.of("message", text == null ? "The operation could not be completed." : text));
    }

    /**
     * The unprefixed Component becomes the exception's text message, and the prefixed one is kept
     * for display to players.
     */
    public Failure failure(String key, Map<String, String> placeholders) {
        return new Failure(component(key, placeholders), prefixed(key, placeholders));
    }

    /**
     * Extends IllegalArgumentException so it can be thrown along normal error paths; the private
     * constructor means only failure() can create one.
     */
    public static final class Failure extends IllegalArgumentException {
        private final Component component;

        private Failure(Component body, Component component) {
            super(body.getString());
            this.component = component;
        }

        public Component component() {
            return component;
        }
    }

    /**
     * Returns the untranslated template, or the key itself when no template exists.
     */
    public String raw(String key) {
        return messages.getOrDefault(key, key);
    }

    /**
     * Each placeholder is replaced literally wherever it appears. Example: "invalid-price" with
     * min=1 and max=100 gives "&cPrice must be between 1 and 100.". A placeholder with no entry in
     * the map stays as "%name%".
     */
    private String resolve(String key, Map<String, String> placeholders) {
        String message = messages.getOrDefault(key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }
}
