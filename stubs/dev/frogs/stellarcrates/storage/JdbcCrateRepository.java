// Stand-in for StellarCrates' credit repository, only for its insufficient-credits error: not part of the mod.
package dev.frogs.stellarcrates.storage;

public final class JdbcCrateRepository {
    private JdbcCrateRepository() {}

    public static final class InsufficientCreditsException extends IllegalStateException {
        public InsufficientCreditsException(String message) { super(message); }
    }
}
