/*
 * Holds one auction's persisted state and its bidding rules, with money kept as whole cents in
 * longs. A bid is checked by validateBid and held as a pending Intent. accept then copies that
 * intent into the highest bid and winner, bumps the counters and may extend the end. While an
 * intent is set, validateBid rejects new bids.
 */
package dev.frogs.stellargts.commerce;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class AuctionRecord {
    public String id = "", seller = "", sellerName = "", title = "", economy = "", phase = "OPEN", winner = "", winnerName = "";
    public long starting, highest, ends, originalEnd, revision, bids;
    public double sellerMultiplier = 1D;
    public Intent intent; public String recipient = "", stackJson = "", pokemonNbt = "", type = "";

    /**
     * A pending money operation. phase starts at DEBIT_INTENT and accept sets it to ACCEPTED.
     */
    public static final class Intent {
        public String operation = "", player = "", name = "", oldWinner = "", oldName = "";
        public String phase = "DEBIT_INTENT";
        public long amount, charge, oldAmount;
    }

    /**
     * Converts exactly: 12.34 becomes 1234, while 12.345 fails UNNECESSARY rounding and is
     * reported as having too many decimals. The 0 to 90 billion range keeps the result within a
     * long.
     */
    public static long cents(double value) {
        if (!Double.isFinite(value) || value < 0 || value > 90_000_000_000D) throw new IllegalArgumentException("Invalid currency amount");
        try { return BigDecimal.valueOf(value).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact(); }
        catch (ArithmeticException e) { throw new IllegalArgumentException("Auction amounts must use at most two decimal places", e); }
    }

    /**
     * With no winner the starting price is the minimum. Otherwise the minimum is the highest bid
     * plus the larger of the fixed and the percentage increment, with the percentage rounded up.
     * Example: highest 1000, 5% gives 50, fixed 100, so the minimum is 1100.
     */
    public long minimum(CommerceConfig c) {
        if (winner.isEmpty()) return starting;
        long percent = BigDecimal.valueOf(highest).multiply(BigDecimal.valueOf(c.incrementPercent)).divide(BigDecimal.valueOf(100), 0, RoundingMode.CEILING).longValueExact();
        return Math.addExact(highest, Math.max(c.incrementCents, percent));
    }

    // Only the difference to the bidder's own current highest bid is charged.
    public long charge(String player, long amount) { return amount - (winner.equals(player) ? highest : 0); }

    public void validateBid(String player, long amount, long expectedRevision, long now, CommerceConfig c) {
        if (!phase.equals("OPEN") || intent != null || now >= ends) throw new IllegalArgumentException("This auction is closed or awaiting recovery");
        if (seller.equals(player)) throw new IllegalArgumentException("You cannot bid on your own auction");
        // A bid made against a stale view fails here, because accept increments revision.
        if (revision != expectedRevision) throw new IllegalArgumentException("The auction changed. Review the latest bid first");
        if (amount < minimum(c)) throw new IllegalArgumentException("Your bid is below the current minimum");
    }

    /**
     * Expects intent to be set. Example: ends 1000, now 970, window 60, extension 60, originalEnd
     * 1000, maximum 600: min(1600, max(1000, 1030)) moves the end to 1030.
     */
    public void accept(long now, CommerceConfig c) {
        Intent i = intent; highest = i.amount; winner = i.player; winnerName = i.name; bids++; revision++;
        // Anti-sniping: a late bid extends the end, capped at the original end plus the maximum extension.
        if (c.snipeWindow > 0 && c.extensionSeconds > 0 && ends - now <= c.snipeWindow)
            ends = Math.max(ends, Math.min(originalEnd + c.maximumExtension, Math.max(ends, now + c.extensionSeconds)));
        i.phase = "ACCEPTED";
    }
}
