package eu.mc.sync.logic.model.player;

/** Ein Spieler ist gestorben; die Todesnachricht als Klartext. */
public record PlayerDeathEvent(String player, String message) {
}
