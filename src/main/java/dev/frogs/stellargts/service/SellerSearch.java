package dev.frogs.stellargts.service;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A market query split into an optional "seller:&lt;uuid&gt;" token and the remaining free text.
 * Without a valid token, seller is null and the whole query is the text.
 */
public record SellerSearch(UUID seller, String text) {
    private static final Pattern TOKEN = Pattern.compile("(?i)(?<=^|\\s)seller:([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})(?=\\s|$)");

    public static SellerSearch parse(String query) {
        String q = query == null ? "" : query;
        Matcher m = TOKEN.matcher(q);
        if (!m.find()) return new SellerSearch(null, q.trim());
        return new SellerSearch(UUID.fromString(m.group(1)), (q.substring(0, m.start()) + " " + q.substring(m.end())).trim());
    }

    /** The query that shows one seller's listings; 43 characters, well within the 128 a payload carries. */
    public static String query(UUID seller) { return "seller:" + seller; }
}
