/*
 * Turns combat events and timed polling into RPG feedback for Crux players through CruxApi. Damage
 * events produce floating numbers and per-mob health overlays, and each overlay's hide time is
 * recorded in hpShown. A repeating tick clears overlays whose time has passed, then reads mana,
 * stamina and bound skills. These are sent only when a change key differs from the one cached in
 * lastHud or lastSkills. AuraSkills and MMOCore data is read through the reflection helpers at the
 * bottom, and deaths and quits prune the shared maps.
 */
package crux.server.bukkit;

import crux.api.CruxApi;
import crux.api.CruxHud;
import crux.api.CruxRpg;
import crux.api.CruxWindow;
import crux.server.core.Crux;
import crux.server.core.L;
import crux.server.core.Rpg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires Crux to the server's RPG plugins (AuraSkills, MMOCore), reached through
 * reflection so neither is needed at compile time:
 *
 * • damage numbers - floating text for Crux players' hits, melee or projectile.
 * • mob HP overlay - hit non-player entities shown as "name hp/max" for a few
 *   seconds after each hit, cleared on death or when the time runs out.
 * • mana HUD      - AuraSkills / MMOCore mana and stamina polled every half
 *   second and shown as HUD bars.
 * • skill bar     - MMOCore's bound skills.
 * • stats window  - /stats: AuraSkills' skills as a slot grid, with stats and
 *   MMOCore class info listed beside it.
 *
 * Which plugins are present is checked once, at construction.
 */
final class CruxRpgBridge implements Listener {

    /**
     * Used only to fetch the Rpg module on each event and tick, so toggling the module takes
     * effect without reinstalling.
     */
    private final Crux crux;
    /**
     * These flags are fixed at construction, so a plugin enabled afterwards is never seen.
     */
    private final boolean aura;
    private final boolean mmocore;

    /**
     * Holds the last HUD change key per player; hud returns early when the new key equals this
     * one.
     */
    private final Map<UUID, String> lastHud = new ConcurrentHashMap<>();
    /**
     * Holds the comma-joined skill ids last sent per player, so the skill bar is resent only when
     * the bound set or order changes.
     */
    private final Map<UUID, String> lastSkills = new ConcurrentHashMap<>();
    /** player -> mob entity id -> hide-at epoch millis */
    private final Map<UUID, Map<Integer, Long>> hpShown = new ConcurrentHashMap<>();
    /**
     * It is never reset, so only the first tick failure is logged for the bridge's lifetime.
     */
    private boolean warned;

    private CruxRpgBridge(Crux crux) {
        this.crux = crux;
        var pm = Bukkit.getPluginManager();
        this.aura = pm.isPluginEnabled("AuraSkills");
        this.mmocore = pm.isPluginEnabled("MMOCore");
    }

    /**
     * The scheduler arguments are in ticks: the first run comes after 20 and later runs every 10,
     * which is every half second at 20 ticks per second. The stats hook is set only when at least
     * one plugin is present.
     */
    static void install(JavaPlugin plugin, Crux crux, boolean folia) {
        CruxRpgBridge b = new CruxRpgBridge(crux);
        Bukkit.getPluginManager().registerEvents(b, plugin);
        if (b.aura || b.mmocore) Rpg.statsWindow = b::statsWindow;
        Runnable tick = b::tick;
        if (folia) Folia.repeat(plugin, tick, 20L, 10L);
        else Bukkit.getScheduler().runTaskTimer(plugin, tick, 20L, 10L);
        if (b.aura) plugin.getLogger().info(L.t("p.8171525f"));
        if (b.mmocore) plugin.getLogger().info(L.t("p.7608cbf8"));
    }

    /**
     * Treats a missing module and a disabled one the same, so callers need only a null check.
     */
    private Rpg rpg() {
        Rpg r = crux.module(Rpg.class);
        return (r != null && r.on()) ? r : null;
    }

    // ---- damage numbers + mob HP ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damage(EntityDamageByEntityEvent e) {
        // Running at MONITOR with ignoreCancelled means this handler sees only hits that went
        // through, after other handlers have adjusted the damage.
        Rpg r = rpg();
        if (r == null || !(r.damageNumbers() || r.hpBars())) return;
        if (!(e.getEntity() instanceof LivingEntity victim)) return;
        Player attacker = attacker(e.getDamager());
        // A player hitting themselves, for example with their own arrow, gets no number or
        // overlay.
        if (attacker == null || attacker == victim) return;
        CruxApi api = CruxApi.get();
        UUID id = attacker.getUniqueId();
        if (!api.isCruxPlayer(id)) return;
        double dmg = e.getFinalDamage();

        if (r.damageNumbers() && dmg > 0) {
            // The crit marker needs Old.CRITICAL as well as the event's own flag.
            boolean crit = Old.CRITICAL && e.isCritical();
            // The text is placed at 80% of the victim's height, measured from its feet.
            Location at = victim.getLocation().add(0, Old.height(victim) * 0.8, 0);
            // Damage of 10 or more is rounded to a whole number, so 12.6 shows as "13". Smaller
            // damage keeps one decimal, so 7.34 shows as "7.3". A crit adds a ✦ prefix.
            String text = (crit ? "✦" : "") + (dmg >= 10 ? String.valueOf(Math.round(dmg))
                    : String.format(Locale.ROOT, "%.1f", dmg));
            api.floatingText(id, at.getX(), at.getY(), at.getZ(), text,
                    crit ? r.critColor() : r.damageColor(), 900L);
        }
        if (r.hpBars() && !(victim instanceof Player)) {
            double max = maxHealth(victim);
            // The damage event fires before health is reduced, so the remaining health is
            // estimated by subtracting the damage and clamping at 0. For example, 20 health and 25
            // damage gives 0.
            double after = Math.max(0, victim.getHealth() - dmg);
            String name = victim.getCustomName() != null ? victim.getCustomName() : pretty(victim.getType().name());
            // The fill is after/max, or 0 when max is not positive. The colour is green above 30%,
            // so max 20 with 6 left (exactly 0.3) shows red.
            api.overlay(id, victim.getEntityId(), name + " §7" + Math.round(after) + "/" + Math.round(max),
                    0xFFFFFF, (float) (max <= 0 ? 0 : after / max),
                    after / Math.max(1, max) > 0.3 ? 0x55DD55 : 0xDD4444);
            // Every hit replaces the deadline with now + hpSeconds·1000, so repeated hits keep the
            // overlay up.
            hpShown.computeIfAbsent(id, k -> new ConcurrentHashMap<>())
                    .put(victim.getEntityId(), System.currentTimeMillis() + (long) r.hpSeconds() * 1000);
        }
    }

    @EventHandler
    public void death(EntityDeathEvent e) {
        int eid = e.getEntity().getEntityId();
        // A dying entity's overlay is removed from every player who still has it shown, before the
        // timer would do so.
        for (var en : hpShown.entrySet()) {
            if (en.getValue().remove(eid) != null) CruxApi.get().clearOverlay(en.getKey(), eid);
        }
    }

    /** A player who leaves is forgotten, so the next session is sent its HUD and skill bar again. */
    @EventHandler
    public void quit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        lastHud.remove(id);
        lastSkills.remove(id);
        hpShown.remove(id);
    }

    /**
     * Counts a hit as a player's when it is direct or from a projectile a player shot; any other
     * shooter or damager gives null.
     */
    private static Player attacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr
                && pr.getShooter() instanceof Player p) return p;
        return null;
    }

    @SuppressWarnings("deprecation") // getMaxHealth() is deprecated but still available
    private static double maxHealth(LivingEntity e) {
        return e.getMaxHealth();
    }

    /**
     * Turns an enum-style type name into a label, for example "ZOMBIE_VILLAGER" becomes "Zombie
     * villager".
     */
    private static String pretty(String type) {
        String s = type.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---- overlay expiry + mana HUD ----

    private void tick() {
        // Expiry runs before the Rpg check, so overlays are still cleared after the module is
        // switched off.
        long now = System.currentTimeMillis();
        CruxApi api = CruxApi.get();
        for (var en : hpShown.entrySet())
            en.getValue().entrySet().removeIf(x -> {
                if (x.getValue() > now) return false;
                api.clearOverlay(en.getKey(), x.getKey());
                return true;
            });

        Rpg r = rpg();
        if (r == null || !(aura || mmocore)) return;
        for (var p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            if (!api.isCruxPlayer(id)) continue;
            // Failures are caught per player, so one bad player's data does not stop the loop for
            // others.
            try {
                if (r.manaHud()) hud(api, p);
                if (r.skillBar() && mmocore) skills(api, p);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                if (!warned) {
                    warned = true;
                    Bukkit.getLogger().warning(L.t("p.42b5ab1a") + ex);
                }
            }
        }
    }

    /**
     * Builds at most two bars, MP and SP, each stored as value, max and colour beside a parallel
     * label list.
     */
    private void hud(CruxApi api, Player p) throws ReflectiveOperationException {
        StringBuilder key = new StringBuilder();
        List<double[]> bars = new ArrayList<>(); // value, max, color
        List<String> labels = new ArrayList<>();
        // Only one mana bar shows, preferring AuraSkills; stamina comes from MMOCore only.
        if (aura) {
            Object user = auraUser(p.getUniqueId());
            if (user != null) {
                bars.add(new double[]{num(user, "getMana"), num(user, "getMaxMana"), 0x3D8BFF});
                labels.add("MP");
            }
        }
        if (mmocore) {
            Object data = mmoData(p.getUniqueId());
            if (data != null) {
                double maxMana = mmoStat(data, "MAX_MANA"), maxStamina = mmoStat(data, "MAX_STAMINA");
                // MMOCore mana is used only when AuraSkills is absent. If AuraSkills is installed
                // but the user is not loaded, no MP bar is added.
                if (!aura && maxMana > 0) {
                    bars.add(new double[]{num(data, "getMana"), maxMana, 0x3D8BFF});
                    labels.add("MP");
                }
                if (maxStamina > 0) {
                    bars.add(new double[]{num(data, "getStamina"), maxStamina, 0x55CC55});
                    labels.add("SP");
                }
            }
        }
        // The key uses rounded numbers. For example, mana 42.6/100 and stamina 30/50 give
        // "43/100;30/50;", so changes smaller than rounding send nothing.
        for (int i = 0; i < bars.size(); i++)
            key.append(Math.round(bars.get(i)[0])).append('/').append(Math.round(bars.get(i)[1])).append(';');
        String k = key.toString();
        if (k.equals(lastHud.get(p.getUniqueId()))) return;
        lastHud.put(p.getUniqueId(), k);
        for (int i = 0; i < bars.size(); i++) {
            double[] b = bars.get(i);
            // The element ids become "rpg_mp" and "rpg_sp". The fill is capped at 1, and it is 0
            // when max is not positive.
            api.hud(p.getUniqueId(), new CruxHud("rpg_" + labels.get(i).toLowerCase(Locale.ROOT),
                    labels.get(i) + " " + Math.round(b[0]) + " / " + Math.round(b[1]),
                    "bottom_left", 0xFFFFFF,
                    (float) (b[1] <= 0 ? 0 : Math.min(1, b[0] / b[1])), (int) b[2]));
        }
    }

    // ---- skill bar (MMOCore's bound skills, from reflection so no hard dep) ----

    private void skills(CruxApi api, Player p) throws ReflectiveOperationException {
        Object data = mmoData(p.getUniqueId());
        if (data == null) return;
        // Maps each slot to bound-skill info; each entry is then read through getClassSkill,
        // getSkill and getHandler.
        Map<?, ?> bound = (Map<?, ?>) call(data, "getBoundSkills"); // slot -> bound skill info
        List<CruxRpg.Skill> slots = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        // Copying into a TreeMap orders the entries by slot. Keys that cannot be compared throw a
        // ClassCastException, which tick catches.
        for (var en : new TreeMap<>(bound).entrySet()) {
            Object info = en.getValue();
            Object classSkill = call(info, "getClassSkill");
            Object skill = call(classSkill, "getSkill");
            String sid = String.valueOf(call(call(skill, "getHandler"), "getId")).toLowerCase(Locale.ROOT);
            // Lowercases the id, replaces characters outside a-z0-9_.- with an underscore and cuts
            // it to 32 characters, so "Fire Bolt!" becomes "fire_bolt_".
            sid = sid.replaceAll("[^a-z0-9_.-]", "_");
            if (sid.length() > 32) sid = sid.substring(0, 32);
            Object icon = call(skill, "getIcon");
            // The icon becomes an item key through Old.key, or an empty string when it is not an
            // ItemStack.
            String item = icon instanceof ItemStack st ? Old.key(st.getType()) : "";
            slots.add(new CruxRpg.Skill(sid, item, String.valueOf(en.getKey())));
            key.append(sid).append(',');
        }
        // The key holds only skill ids, so a changed icon alone does not resend the bar.
        String k = key.toString();
        if (!k.equals(lastSkills.get(p.getUniqueId()))) {
            lastSkills.put(p.getUniqueId(), k);
            api.skillBar(p.getUniqueId(), slots);
        }
    }

    // ---- stats window ----

    private CruxWindow statsWindow(UUID id) {
        // Returns null when there is nothing to show or any reflective step fails; unlike tick,
        // every failure is logged.
        try {
            List<CruxWindow.Slot> slots = new ArrayList<>();
            List<String> side = new ArrayList<>();
            if (aura) {
                Object user = auraUser(id);
                if (user != null) {
                    Object registry = call(auraApi(), "getGlobalRegistry");
                    for (Object skill : (Iterable<?>) call(registry, "getSkills")) {
                        if (!(Boolean) call(skill, "isEnabled")) continue;
                        // display names are resolved per Locale by the API
                        String name = (String) skill.getClass()
                                .getMethod("getDisplayName", Locale.class)
                                .invoke(skill, Locale.getDefault());
                        // The method is found by the declared Skill interface type, because
                        // getMethod matches declared parameter types, not the runtime class.
                        int lv = (Integer) user.getClass()
                                .getMethod("getSkillLevel",
                                        Class.forName("dev.aurelium.auraskills.api.skill.Skill"))
                                .invoke(user, skill);
                        String skillId = String.valueOf(call(skill, "name")).toLowerCase(Locale.ROOT);
                        // The slot id is cut to 32 characters, and the count is at least 1, so
                        // level 0 still shows one item.
                        slots.add(new CruxWindow.Slot(
                                skillId.length() > 32 ? skillId.substring(0, 32) : skillId,
                                auraIcon(skillId), Math.max(1, lv), "§e" + name, List.of("§7Lv. " + lv), false));
                    }
                    side.add("§bMP " + Math.round(num(user, "getMana")) + " / " + Math.round(num(user, "getMaxMana")));
                    side.add("§6Power " + ((Integer) call(user, "getPowerLevel")));
                    side.add("");
                    for (Object stat : (Iterable<?>) call(registry, "getStats")) {
                        if (!(Boolean) call(stat, "isEnabled")) continue;
                        String n = (String) stat.getClass()
                                .getMethod("getDisplayName", Locale.class)
                                .invoke(stat, Locale.getDefault());
                        double v = (Double) user.getClass()
                                .getMethod("getStatLevel", Class.forName("dev.aurelium.auraskills.api.stat.Stat"))
                                .invoke(user, stat);
                        // Whole values print without decimals, so 5.0 shows as "5", while other
                        // values keep one decimal, so 2.5 stays "2.5".
                        side.add("§7" + n + " §f" + (v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v)));
                    }
                }
            }
            if (mmocore) {
                Object data = mmoData(id);
                if (data != null) {
                    Object profess = call(data, "getProfess");
                    // A player with no class shows "-" before the level.
                    side.add("§d" + (profess == null ? "-" : call(profess, "getName")) + " §fLv. " + call(data, "getLevel"));
                    side.add("§bMP " + Math.round(num(data, "getMana")) + "  §aSP " + Math.round(num(data, "getStamina")));
                }
            }
            // Neither plugin yielded data, so no window is opened.
            if (slots.isEmpty() && side.isEmpty()) return null;
            Player p = Bukkit.getPlayer(id);
            // The title carries the player's name only when they are online.
            return new CruxWindow("crux_stats", (p == null ? "" : p.getName() + " — ") + "Stats", 5, slots, side, List.of(), false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Bukkit.getLogger().warning("[Crux] /stats: " + e);
            return null;
        }
    }

    /**
     * Maps known AuraSkills skill ids to display items; any other id falls back to a book.
     */
    private static String auraIcon(String skill) {
        return switch (skill) {
            case "farming" -> "minecraft:wheat";
            case "foraging" -> "minecraft:oak_log";
            case "mining" -> "minecraft:iron_pickaxe";
            case "fishing" -> "minecraft:fishing_rod";
            case "excavation" -> "minecraft:iron_shovel";
            case "archery" -> "minecraft:bow";
            case "defense" -> "minecraft:iron_chestplate";
            case "fighting" -> "minecraft:iron_sword";
            case "endurance" -> "minecraft:golden_apple";
            case "agility" -> "minecraft:feather";
            case "alchemy" -> "minecraft:brewing_stand";
            case "enchanting" -> "minecraft:enchanting_table";
            case "sorcery" -> "minecraft:blaze_rod";
            case "healing" -> "minecraft:splash_potion";
            case "forging" -> "minecraft:anvil";
            default -> "minecraft:book";
        };
    }

    // ---- reflection plumbing (no compile-time need for either plugin) ----

    private static Object auraApi() throws ReflectiveOperationException {
        return Class.forName("dev.aurelium.auraskills.api.AuraSkillsApi").getMethod("get").invoke(null);
    }

    private static Object auraUser(UUID id) throws ReflectiveOperationException {
        // The user is returned only when it exists and reports isLoaded, so callers see unloaded
        // users as null.
        Object user = auraApi().getClass().getMethod("getUser", UUID.class).invoke(auraApi(), id);
        return user != null && (Boolean) call(user, "isLoaded") ? user : null;
    }

    private static Object mmoData(UUID id) throws ReflectiveOperationException {
        // Calls the static PlayerData.get(UUID), so no instance is needed first.
        return Class.forName("net.Indyuce.mmocore.api.player.PlayerData")
                .getMethod("get", UUID.class).invoke(null, id);
    }

    /**
     * Reads one named stat, such as "MAX_MANA", from the stats object through its getStat(String)
     * method.
     */
    private static double mmoStat(Object data, String stat) throws ReflectiveOperationException {
        Object stats = call(data, "getStats");
        Method m = stats.getClass().getMethod("getStat", String.class);
        return ((Number) m.invoke(stats, stat)).doubleValue();
    }

    /**
     * Finds a public no-argument method by name, inherited ones included. setAccessible allows
     * invoking a public method declared on a non-public class.
     */
    private static Object call(Object o, String method) throws ReflectiveOperationException {
        Method m = o.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /**
     * A result that is not a Number throws a ClassCastException, which every caller catches.
     */
    private static double num(Object o, String method) throws ReflectiveOperationException {
        return ((Number) call(o, method)).doubleValue();
    }
}
