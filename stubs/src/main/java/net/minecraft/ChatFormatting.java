// Stand-in for Minecraft's ChatFormatting: the colours and formats this mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA, DARK_GRAY, GRAY, AQUA, GREEN, RED, GOLD, YELLOW, WHITE, UNDERLINE
}
