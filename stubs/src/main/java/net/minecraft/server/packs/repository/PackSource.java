// Stand-in for Minecraft's PackSource: where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = new PackSource() { };
    PackSource BUILT_IN = new PackSource() { };
    PackSource FEATURE = new PackSource() { };
    PackSource WORLD = new PackSource() { };
    PackSource SERVER = new PackSource() { };
}
