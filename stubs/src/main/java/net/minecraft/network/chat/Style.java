// Stand-in for Minecraft's chat Style (WelveZo test host): colour, bold, underline, click and hover of a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format.getColor());
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean u) {
        return new Style(color, bold, u, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, underlined, e, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, bold, underlined, clickEvent, e);
    }

    /**
     * Gives the raw RGB as an Integer, where Minecraft returns a TextColor.
     */
    public Integer getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }
}
