// Stand-in for net.minecraft.network.chat.ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    /**
     * Lacks vanilla's OPEN_FILE and CHANGE_PAGE actions.
     */
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }
}
