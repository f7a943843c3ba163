package eu.mc.sync.logic.model.player;

/** Ein Spieler hat den Server verlassen. */
public record PlayerQuitEvent(String player) {
}
