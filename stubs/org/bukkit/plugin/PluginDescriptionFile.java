// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** plugin.yml: top-level "key: value" lines and the commands section (one level of properties). */
public class PluginDescriptionFile {
    private final Map<String, String> top = new HashMap<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        top.put("name", name);
        top.put("version", version);
        top.put("main", main);
    }

    /**
     * Bukkit parses plugin.yml as YAML and throws InvalidDescriptionException when name, version
     * or main is missing; here every value stays a string, lines without a colon (such as list
     * items) are dropped, and nothing is checked.
     */
    public PluginDescriptionFile(InputStream in) throws IOException {
        String section = null, command = null;
        int depth = 0;
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
            int c = line.indexOf(':'), indent = line.length() - line.stripLeading().length();
            if (c < 0 || line.isBlank() || line.trim().startsWith("#")) continue;
            String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim().replaceAll("^['\"]|['\"]$", "");
            if (indent == 0) {
                top.put(k, v);
                section = k;
                command = null;
            } else if (!"commands".equals(section)) {
                continue;
            } else if (command == null || indent <= depth) {
                commands.put(command = k, new LinkedHashMap<>());
                depth = indent;
            } else {
                commands.get(command).put(k, v);
            }
        }
    }

    public String getName() { return top.get("name"); }
    public String getVersion() { return top.get("version"); }
    public String getMain() { return top.get("main"); }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
