/*
 * Tests BankService against a bank.json in a temporary folder. reopen() stands for a server
 * restart by loading a fresh instance from that file. The payout tests swap a recording Wallet
 * into GtsServices's static economy field by reflection, and reset() clears that field after every
 * test.
 */
package dev.frogs.stellargts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.frogs.stellargts.economy.Economy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankServiceTest {
    private static final UUID ALICE = UUID.randomUUID();
    @TempDir Path dir;

    private BankService reopen() { BankService bank = new BankService(dir.resolve("bank.json")); bank.load(); return bank; }

    @Test void depositOnceIsIdempotentAcrossRestarts() {
        BankService bank = reopen();
        bank.depositOnce(ALICE, "alice", 12.5, "auction/sale/a1");
        // The repeated key auction/sale/a1 is credited once, and the key is still remembered after
        // the restart below.
        bank.depositOnce(ALICE, "alice", 12.5, "auction/sale/a1");
        assertEquals(12.5, bank.balance(ALICE));
        BankService again = reopen();
        again.depositOnce(ALICE, "alice", 12.5, "auction/sale/a1");
        assertEquals(12.5, again.balance(ALICE));
        again.depositOnce(ALICE, "alice", 0.29, "auction/sale/a2");
        assertEquals(12.79, again.totalBalance());
    }

    @Test void adminAdjustIsIdempotentAndNeverNegative() {
        BankService bank = reopen();
        bank.adminAdjust(ALICE, "alice", 500, "admin/t1", true);
        bank.adminAdjust(ALICE, "alice", 500, "admin/t1", true);
        // An adjustment of 500 shows as a balance of 5.0, so the amount is read in hundredths, and
        // the repeated key admin/t1 counts once.
        assertEquals(5.0, bank.balance(ALICE));
        // −501 would take 5.00 to −0.01, so it is refused, and the reopened file still holds 5.0.
        assertThrows(IllegalArgumentException.class, () -> bank.adminAdjust(ALICE, "alice", -501, "admin/t2", true));
        assertEquals(5.0, reopen().balance(ALICE));
    }

    @Test void incompleteFileIsRefusedNotEmptied() throws Exception {
        // A file holding only an empty accounts array makes load throw rather than start with no
        // accounts.
        Files.writeString(dir.resolve("bank.json"), "{\"accounts\":[]}");
        assertThrows(IllegalStateException.class, this::reopen);
    }

    /** A wallet that records payouts, or throws when the provider's answer is unknown. */
    static final class Wallet implements Economy {
        /**
         * paid sums the UUID deposits, and fractional answers fractionalMerchantPrices. When
         * failure is set, deposit throws it, which stands for an unknown provider answer.
         */
        double paid; boolean fractional = true; RuntimeException failure;
        @Override public void initialize(MinecraftServer server) {}
        @Override public boolean has(ServerPlayer player, double amount) { return false; }
        @Override public boolean withdraw(ServerPlayer player, double amount) { return false; }
        @Override public boolean fractionalMerchantPrices() { return fractional; }
        @Override public void deposit(String name, double amount) { throw new AssertionError("payouts go by UUID"); }
        @Override public void deposit(UUID id, String name, double amount) { if (failure != null) throw failure; paid += amount; }
        @Override public String format(double amount) { return "$" + amount; }
    }

    private Wallet wallet() throws Exception {
        // reset() below puts null back, so the fake does not leak into other tests.
        Wallet w = new Wallet(); var f = GtsServices.class.getDeclaredField("economy"); f.setAccessible(true); f.set(null, w); return w;
    }
    @AfterEach void reset() throws Exception { var f = GtsServices.class.getDeclaredField("economy"); f.setAccessible(true); f.set(null, null); }
    /**
     * The profile carries ALICE's UUID, so withdrawals for this player draw on the account
     * deposited under ALICE.
     */
    private ServerPlayer alice() { return new ServerPlayer(new MinecraftServer(dir), new GameProfile(ALICE, "alice")); }

    @Test void wholeUnitEconomiesKeepTheFraction() throws Exception {
        Wallet w = wallet(); w.fractional = false; BankService bank = reopen();
        bank.deposit(ALICE, "alice", 7.5);
        // Without fractional prices, asking for 2.5 is refused. withdraw(0) then takes only the
        // whole-unit part, paying 7.0 of the 7.5 and keeping 0.5.
        assertEquals("bank-withdraw-whole-units-only", bank.withdraw(alice(), 2.5).messageKey());
        assertTrue(bank.withdraw(alice(), 0).success());
        assertEquals(7.0, w.paid); assertEquals(0.5, bank.balance(ALICE));
    }

    @Test void anUnknownPayoutIsHeldForReview() throws Exception {
        Wallet w = wallet(); w.failure = new IllegalStateException("Pixelmon declined the payment"); BankService bank = reopen();
        bank.deposit(ALICE, "alice", 10);
        BankService.WithdrawResult r = bank.withdraw(alice(), 0);
        // The failed payout still debits the balance to 0 and records the withdrawal as pending
        // instead of refunding it.
        assertEquals("bank-withdraw-pending", r.messageKey()); assertEquals(0.0, bank.balance(ALICE));
        BankService again = reopen();
        assertEquals(1, again.pendingWithdrawalCount());
        // Each review line begins with an id of the form bank/<key> before " | ". Acknowledging
        // takes the part after the five-character bank/ prefix and clears the pending entry
        // without crediting anything back.
        String id = again.withdrawalReviews().getFirst().split(" \\| ")[0];
        assertTrue(id.startsWith("bank/"));
        again.acknowledgeWithdrawal(id.substring(5));
        assertEquals(0, reopen().pendingWithdrawalCount()); assertEquals(0.0, reopen().balance(ALICE));
    }
}
