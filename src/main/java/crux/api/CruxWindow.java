package crux.api;

import java.util.List;

/** A window of item slots with side text and buttons. */
public record CruxWindow(String id, String title, int rows, List<Slot> slots, List<String> side,
                         List<String> buttons, boolean modal) {
    public record Slot(String id, String icon, int count, String name, List<String> lore, boolean glow) {}
}
