// Stand-in for Minecraft's Pack: one resource pack the game knows.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public class Pack {
    private final String id;
    private final Component title;
    private final Component description;
    private final boolean required;
    private final PackCompatibility compatibility;
    private final PackSource source;

    public Pack(String id, Component title, Component description, boolean required,
                PackCompatibility compatibility, PackSource source) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.required = required;
        this.compatibility = compatibility;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public PackCompatibility getCompatibility() {
        return compatibility;
    }

    public PackSource getPackSource() {
        return source;
    }
}
