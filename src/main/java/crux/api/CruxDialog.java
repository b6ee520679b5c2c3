package crux.api;

import java.util.List;

/** An NPC line with the player's choices. */
public record CruxDialog(String id, String npc, String text, List<Choice> choices) {
    public record Choice(String id, String text) {}
}
