/*
 * Checks that ColorTranslator turns & colour codes into one text with a styled sibling for each
 * run.
 */
package dev.frogs.stellargts.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import org.junit.jupiter.api.Test;

class ColorTranslatorTest {
    @Test void legacyCodesBecomeStyledParts() {
        Component text = ColorTranslator.translate("&aGreen &lbold");
        assertEquals("Green bold", text.getString());
        List<Component> parts = text.getSiblings();
        // The &l code starts a second part, so the text splits into two siblings.
        assertEquals(2, parts.size());
        TextColor green = TextColor.fromLegacyFormat(ChatFormatting.GREEN);
        assertEquals("Green ", parts.get(0).getString());
        assertEquals(green, parts.get(0).getStyle().getColor());
        assertFalse(parts.get(0).getStyle().isBold());
        assertEquals("bold", parts.get(1).getString());
        assertEquals(green, parts.get(1).getStyle().getColor());
        // The green from &a carries into the part after &l, which adds bold only there, so the
        // first part stays not bold.
        assertTrue(parts.get(1).getStyle().isBold());
    }
}
