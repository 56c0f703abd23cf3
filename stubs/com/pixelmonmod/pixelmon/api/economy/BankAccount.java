// Stand-in for Pixelmon's BankAccount: not part of the mod.
package com.pixelmonmod.pixelmon.api.economy;

import java.math.BigDecimal;

public interface BankAccount {
    BigDecimal getBalance();

    boolean hasBalance(BigDecimal amount);

    boolean take(BigDecimal amount);

    boolean add(BigDecimal amount);
}
