package dev.frogs.stellargts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SellerSearchTest {
    @Test void sellerTokenIsSplitFromText() {
        UUID id = UUID.randomUUID();
        SellerSearch s = SellerSearch.parse("pika " + SellerSearch.query(id).toUpperCase());
        assertEquals(id, s.seller());
        assertEquals("pika", s.text());
        SellerSearch none = SellerSearch.parse(null);
        assertNull(none.seller());
        assertEquals("", none.text());
    }
}
