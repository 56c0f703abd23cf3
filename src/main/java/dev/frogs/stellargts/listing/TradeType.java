/*
 * Kinds of asset a listing can hold: item, pokemon or credit.
 */
package dev.frogs.stellargts.listing;

public enum TradeType {
    ITEM,
    POKEMON,
    CREDIT
}
