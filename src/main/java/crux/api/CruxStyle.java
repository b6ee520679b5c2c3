package crux.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** UI colours by key, e.g. accent or bg, as 0xRRGGBB. */
public record CruxStyle(Map<String, Integer> colors) {
    /** Whitespace-separated {@code key=#rrggbb} pairs, the '#' optional; other tokens are ignored. */
    public static CruxStyle parse(String s) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String part : s.trim().split("\\s+")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String v = part.substring(eq + 1);
            if (v.startsWith("#")) v = v.substring(1);
            if (v.matches("[0-9a-fA-F]{6}")) m.put(part.substring(0, eq), Integer.parseInt(v, 16));
        }
        return new CruxStyle(Collections.unmodifiableMap(m));
    }
}
