package eu.mc.sync.logic.model.player;

/** Ein Spieler hat einen Fortschritt erzielt, z.B. "minecraft:story/mine_stone". */
public record PlayerAdvancementDoneEvent(String player, String advancement) {
}
