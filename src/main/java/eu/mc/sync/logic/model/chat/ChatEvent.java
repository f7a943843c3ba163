package eu.mc.sync.logic.model.chat;

/** Eine Chat-Zeile eines Spielers. */
public record ChatEvent(String player, String message) {
}
