/*
 * Reads Vault transaction responses by reflection and turns a failed or rejected deposit into an
 * IllegalStateException, so a payout is never dropped without notice.
 */
package dev.frogs.stellargts.economy;

import java.lang.reflect.Method;

public final class VaultTransactions {
    private VaultTransactions() {
    }

    /** Vault may return a failed response instead of throwing; treat both as a failed payout. */
    public static void deposit(Method method, Object provider, String name, double amount) {
        try {
            if (!success(method.invoke(provider, name, amount))) {
                throw new IllegalStateException("Vault deposit was rejected; bank withdrawal held for review");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Vault deposit could not be verified; bank withdrawal held for review", e);
        }
    }

    /**
     * Calls transactionSuccess on Vault's response object; a null response, a missing method or a
     * method that throws all count as failure.
     */
    public static boolean success(Object response) {
        if (response == null) return false;
        try {
            return Boolean.TRUE.equals(response.getClass().getMethod("transactionSuccess").invoke(response));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
