package eu.mc.sync.logic.model.player;

/** Ein Spieler hat den Server betreten. */
public record PlayerJoinEvent(String player) {
}
