// Stand-in for Minecraft's HoverEvent: the tooltip shown over a piece of chat.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {
        }
    }
}
