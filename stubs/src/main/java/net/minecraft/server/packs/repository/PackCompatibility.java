// Stand-in for Minecraft's PackCompatibility: a pack's format against the game's.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    static PackCompatibility forFormat(int packFormat, int current) {
        return packFormat < current ? TOO_OLD : packFormat > current ? TOO_NEW : COMPATIBLE;
    }
}
