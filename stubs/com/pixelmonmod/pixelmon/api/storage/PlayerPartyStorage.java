// Stand-in for Pixelmon's PlayerPartyStorage (which is also the player's bank account): not part of the mod.
package com.pixelmonmod.pixelmon.api.storage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

/** Six party slots; a Pokémon added to a full party goes to the PC. Holds the bank balance. */
public class PlayerPartyStorage extends PokemonStorage implements BankAccount {
    private BigDecimal balance = BigDecimal.ZERO.setScale(2);

    public PlayerPartyStorage(UUID uuid) { super(uuid, 6); }

    @Override public synchronized boolean add(Pokemon pokemon) {
        return super.add(pokemon) || StorageProxy.getPCForPlayerNow(uuid).add(pokemon);
    }

    /** Pokémon that could battle: not eggs and not fainted. */
    public synchronized int countAblePokemon() {
        int able = 0;
        for (Pokemon pokemon : slots) if (pokemon != null && !pokemon.isEgg() && pokemon.getHealth() > 0) able++;
        return able;
    }

    @Override public synchronized BigDecimal getBalance() { return balance; }

    public synchronized void setBalance(BigDecimal balance) { this.balance = balance.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP); }

    @Override public synchronized boolean hasBalance(BigDecimal amount) { return balance.compareTo(amount) >= 0; }

    @Override public synchronized boolean take(BigDecimal amount) {
        if (amount.signum() < 0 || !hasBalance(amount)) return false;
        balance = balance.subtract(amount);
        return true;
    }

    @Override public synchronized boolean add(BigDecimal amount) {
        if (amount.signum() < 0) return false;
        balance = balance.add(amount);
        return true;
    }
}
