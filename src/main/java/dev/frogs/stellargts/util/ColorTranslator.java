/*
 * Turns a marked-up string into a chat component with colour and formatting. translate finds each
 * gradient tag, passes the text between tags to appendLegacy starting from an empty style, and
 * colours the gradient body one character at a time through lerp. appendLegacy reads its text left
 * to right, keeping a running style that hex tags and ampersand codes change and that applies to
 * everything after them. Ampersand codes and hex tags inside a gradient body are emitted as plain
 * characters.
 */
package dev.frogs.stellargts.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ColorTranslator {
    /**
     * The lazy body group closes each gradient at the nearest end tag; groups 1 and 2 are the
     * start and end colours.
     */
    private static final Pattern GRADIENT = Pattern.compile("<gradient:(#[0-9a-fA-F]{6}):(#[0-9a-fA-F]{6})>(.*?)</gradient>");
    private static final Pattern HEX = Pattern.compile("<(#[0-9a-fA-F]{6})>");

    private ColorTranslator() {
    }

    public static MutableComponent translate(String input) {
        MutableComponent out = Component.empty();
        Matcher gradient = GRADIENT.matcher(input);
        // Marks the start of text not yet emitted; because each segment restarts from Style.EMPTY,
        // a colour set before a gradient does not carry past it.
        int cursor = 0;
        while (gradient.find()) {
            appendLegacy(out, input.substring(cursor, gradient.start()), Style.EMPTY);
            appendGradient(out, gradient.group(3), parseHex(gradient.group(1)), parseHex(gradient.group(2)));
            cursor = gradient.end();
        }
        appendLegacy(out, input.substring(cursor), Style.EMPTY);
        return out;
    }

    private static void appendGradient(MutableComponent out, String text, int start, int end) {
        if (text.isEmpty()) {
            return;
        }
        // Dividing by length minus one gives the last character the exact end colour, e.g. "abc"
        // gets t = 0, 0.5, 1; a single character would divide by zero without the floor of 1, and
        // instead gets the start colour.
        int length = Math.max(1, text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            float t = (float) i / (float) length;
            int color = lerp(start, end, t);
            out.append(Component.literal(String.valueOf(text.charAt(i)))
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color))));
        }
    }

    private static void appendLegacy(MutableComponent out, String text, Style base) {
        Style style = base;
        String remaining = text;
        while (!remaining.isEmpty()) {
            Matcher hex = HEX.matcher(remaining);
            int nextHex = hex.find() ? hex.start() : -1;
            int nextLegacy = remaining.indexOf('&');
            // Picks whichever marker comes first, or -1 when neither is present.
            int next = nextHex < 0 ? nextLegacy : nextLegacy < 0 ? nextHex : Math.min(nextHex, nextLegacy);
            if (next < 0) {
                out.append(Component.literal(remaining).withStyle(style));
                return;
            }
            if (next > 0) {
                out.append(Component.literal(remaining.substring(0, next)).withStyle(style));
                remaining = remaining.substring(next);
                continue;
            }
            // A match at position 0 not starting with "<#" must be an ampersand; substring(1, 8)
            // keeps "#RRGGBB" for parseHex.
            if (remaining.startsWith("<#") && remaining.length() >= 9 && remaining.charAt(8) == '>') {
                style = style.withColor(TextColor.fromRgb(parseHex(remaining.substring(1, 8))));
                remaining = remaining.substring(9);
                continue;
            }
            if (remaining.startsWith("&") && remaining.length() >= 2) {
                // Lower-casing makes "&A" act like "&a"; an unknown code gives null and falls
                // through to the literal path below.
                ChatFormatting formatting = ChatFormatting.getByCode(remaining.toLowerCase(Locale.ROOT).charAt(1));
                if (formatting != null) {
                    style = formatting == ChatFormatting.RESET ? Style.EMPTY : style.applyFormat(formatting);
                    remaining = remaining.substring(2);
                    continue;
                }
            }
            // A lone trailing '&' or unknown code is emitted as one plain character so the loop
            // always advances.
            out.append(Component.literal(remaining.substring(0, 1)).withStyle(style));
            remaining = remaining.substring(1);
        }
    }

    private static int parseHex(String hex) {
        // The patterns guarantee six hex digits, so the parse cannot fail on tag colours.
        return Integer.parseInt(hex.replace("#", ""), 16);
    }

    /**
     * Blends each 8-bit channel separately and rounds, e.g. 0x000000 to 0xFF0000 at t = 0.5 gives
     * red 127.5, rounded to 128, so 0x800000.
     */
    private static int lerp(int start, int end, float t) {
        int sr = (start >> 16) & 0xFF;
        int sg = (start >> 8) & 0xFF;
        int sb = start & 0xFF;
        int er = (end >> 16) & 0xFF;
        int eg = (end >> 8) & 0xFF;
        int eb = end & 0xFF;
        int r = Math.round(sr + (er - sr) * t);
        int g = Math.round(sg + (eg - sg) * t);
        int b = Math.round(sb + (eb - sb) * t);
        return (r << 16) | (g << 8) | b;
    }
}
