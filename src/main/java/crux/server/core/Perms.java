/*
 * Builds permission groups from the comma-separated groups setting, each with its perms, prefix
 * and suffix, keyed by lower-case name. Permission checks consult the player's stored overrides
 * first. Each player's overrides and group live in the store under perm.<node> and group.
 */
package crux.server.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Groups from the settings, each player's group and own nodes from player data. */
public final class Perms {
    /** Nodes are lower case. */
    public record Group(String name, String prefix, String suffix, Set<String> perms) {}

    private final Store store;
    private final boolean enabled;
    private final Map<String, Group> groups = new LinkedHashMap<>();

    Perms(Properties s, Store store) {
        this.store = store;
        this.enabled = Boolean.parseBoolean(s.getProperty("perms", "true"));
        // Without a groups setting, only a group named default is built; names are trimmed, and
        // nodes are lower-cased with empty entries dropped.
        for (String g : s.getProperty("groups", "default").split(",")) {
            String n = g.trim();
            Set<String> nodes = Arrays.stream(s.getProperty("group." + n + ".perms", "").split(","))
                    .map(x -> x.trim().toLowerCase(Locale.ROOT)).filter(x -> !x.isEmpty())
                    .collect(Collectors.toUnmodifiableSet());
            // The key is lower case while Group.name keeps the spelling from the settings.
            groups.put(n.toLowerCase(Locale.ROOT), new Group(n, s.getProperty("group." + n + ".prefix", ""),
                    s.getProperty("group." + n + ".suffix", ""), nodes));
        }
    }

    public boolean enabled() {
        return enabled;
    }

    /** Case-insensitive; null if unknown. */
    public Group group(String name) {
        return groups.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, Group> groups() {
        return Collections.unmodifiableMap(groups);
    }

    public String groupOf(UUID id) {
        String g = store.get(id, "group");
        // With no stored group the player falls back to default, which group finds only if the
        // settings define it.
        return g == null ? "default" : g;
    }

    /** The group whose prefix and suffix the player shows. */
    public Group display(UUID id) {
        return group(groupOf(id));
    }

    public void setGroup(UUID id, String name, String group) {
        Group g = group(group);
        store.set(id, "name", name);
        // A known group is stored under its configured spelling; an unknown name is stored as
        // given.
        store.set(id, "group", g == null ? group : g.name());
        store.save();
    }

    public void setPerm(UUID id, String name, String node, boolean value) {
        store.set(id, "name", name);
        store.set(id, "perm." + node.toLowerCase(Locale.ROOT), value);
        store.save();
    }

    /** The player's own node wins, then the group's nodes (exact, {@code *}, {@code prefix.*}), then op. */
    public boolean has(UUID id, boolean op, String node) {
        String n = node.toLowerCase(Locale.ROOT);
        String own = store.get(id, "perm." + n);
        // A stored own node decides alone, so an explicit false denies even an op.
        if (own != null) return Boolean.parseBoolean(own);
        Group g = display(id);
        // A prefix.* node loses only the star. For example, crux.admin.* becomes crux.admin. and
        // matches crux.admin.kick but not crux.admin itself.
        if (g != null) for (String p : g.perms())
            if (p.equals(n) || p.equals("*") || p.endsWith(".*") && n.startsWith(p.substring(0, p.length() - 1)))
                return true;
        // With no own node and no group match, op status decides.
        return op;
    }
}
