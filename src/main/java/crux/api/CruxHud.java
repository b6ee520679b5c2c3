package crux.api;

/** A HUD element; x, y of -1 leave the position to the anchor, bar -1 shows no bar. */
public record CruxHud(String id, String text, String anchor, int color, float bar, int barColor,
                      float x, float y, String icon, int width) {
    public CruxHud(String id, String text, String anchor, int color, float bar, int barColor) {
        this(id, text, anchor, color, bar, barColor, -1, -1, "", 0);
    }
}
