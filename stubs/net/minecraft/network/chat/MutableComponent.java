// Stand-in for Minecraft's MutableComponent: not part of the mod.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MutableComponent implements Component {
    /**
     * Only literal text is held here; Minecraft's MutableComponent holds any contents, such as
     * translatable or keybind text.
     */
    final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) { return setStyle(style.applyTo(this.style)); }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && text.equals(c.text) && style.equals(c.style) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, style, siblings); }
    @Override public String toString() {
        StringBuilder out = new StringBuilder("literal{" + text + "}");
        if (!style.isEmpty() || !siblings.isEmpty()) {
            out.append('[');
            if (!style.isEmpty()) out.append("style=").append(style).append(siblings.isEmpty() ? "" : ", ");
            if (!siblings.isEmpty()) out.append("siblings=").append(siblings);
            out.append(']');
        }
        return out.toString();
    }
}
