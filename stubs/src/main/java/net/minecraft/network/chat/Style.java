// Stand-in for Minecraft's Style: formats plus click and hover events.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(EnumSet.noneOf(ChatFormatting.class), null, null);

    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Set<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /**
     * Formats simply accumulate here. In Minecraft, a new colour replaces the previous colour and
     * RESET clears the style.
     */
    public Style applyFormats(ChatFormatting... add) {
        Set<ChatFormatting> merged = EnumSet.noneOf(ChatFormatting.class);
        merged.addAll(formats);
        merged.addAll(Set.of(add));
        return new Style(merged, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(formats, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(formats, clickEvent, event);
    }
}
