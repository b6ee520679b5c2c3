/*
 * Groups the record types that CruxApi.telegraph and CruxApi.skillBar serialise to JSON, with
 * Telegraph.circle as a shortcut.
 */
package crux.api;

/** RPG visuals: ground telegraphs and the skill bar. */
public final class CruxRpg {
    private CruxRpg() {}

    public record Telegraph(String id, String shape, double x, double y, double z, float r, float yaw,
                            float angle, float len, float w, int color, long ms) {
        public static Telegraph circle(String id, double x, double y, double z, float r, int color, long ms) {
            // A circle fixes angle at 360 and leaves yaw, len and w at 0.
            return new Telegraph(id, "circle", x, y, z, r, 0, 360, 0, 0, color, ms);
        }
    }

    public record Skill(String id, String item, String key) {}
}
