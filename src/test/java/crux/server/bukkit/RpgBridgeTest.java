/*
 * Drives the RPG bridge through the test Server and Client helpers and asserts on the JSON
 * messages a Crux client receives. Each test calls start, joins players, and makes the client say
 * hello. It then causes hits, ticks, commands or changes to AuraSkills and MMOCore data, and reads
 * back messages of one "t" type. Only hello'd clients ever receive anything, so every assertion
 * reads Ann's client and checks that Bob's stays empty.
 */
package crux.server.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.aurelium.auraskills.api.AuraSkillsApi;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.stat.Stat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.Indyuce.mmocore.api.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Server;

/** J10 the RPG bridge: damage numbers, mob HP overlay, mana/stamina HUD, skill bar, /stats window. */
class RpgBridgeTest extends Boot {

    /**
     * Reads every message the player's client has received so far and keeps only those whose "t"
     * field equals the given type, in arrival order.
     */
    private static List<JsonObject> received(Player player, String type) {
        return Client.of(player).api().stream().filter(message -> message.get("t").getAsString().equals(type)).toList();
    }

    private static List<String> texts(List<JsonObject> messages) {
        return messages.stream().map(message -> message.get("text").getAsString()).toList();
    }

    /**
     * Unwraps the nested "hud" object of each hud message so tests can read its text, id, bar and
     * barColor directly.
     */
    private static List<JsonObject> huds(Player player) {
        return received(player, "hud").stream().map(message -> message.getAsJsonObject("hud")).toList();
    }

    /**
     * Gives the entity id from each clearOverlay message, in order, so a test can see which
     * overlays were removed and when.
     */
    private static List<Integer> cleared(Player player) {
        return received(player, "clearOverlay").stream().map(message -> message.get("entity").getAsInt()).toList();
    }

    @Test
    void damageNumbersShowOnlyForCruxAttackersHittingOthers() {
        start();
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        Client.of(ann).hello(false);
        World world = ann.getWorld();
        Mob mob = world.spawn(new Location(world, 3, 4, 0), Mob.class);
        Projectile arrow = world.spawn(ann.getLocation(), Projectile.class);
        arrow.setShooter(ann);
        // A normal hit of 4.25 is shown with one decimal as "4.3"; the critical 12.6 below is
        // rounded to a whole number with a star prefix, "✦13".
        Server.hit(ann, mob, 4.25, false);
        Server.hit(ann, mob, 12.6, true);
        // An arrow shot by Ann counts as Ann's hit, so its 2 damage shows as "2.0".
        Server.hit(arrow, mob, 2, false);
        // Zero damage produces no number, and so does the arrow hitting its own shooter below.
        Server.hit(ann, mob, 0, false);
        Server.hit(arrow, ann, 2, false);
        // A mob hitting Ann and Bob hitting the mob also give Ann nothing, because only hits made
        // by her reach her client.
        Server.hit(mob, ann, 1, false);
        Server.hit(bob, mob, 1, false);
        List<JsonObject> numbers = received(ann, "floatingText");
        assertEquals(List.of("4.3", "✦13", "2.0"), texts(numbers));
        assertEquals(0xFFDD55, numbers.get(0).get("color").getAsInt());
        assertEquals(0xFF5555, numbers.get(1).get("color").getAsInt());
        // The number floats above the mob: its y of 4 plus 1.8 × 0.8 gives 5.44, while x stays at
        // the mob's 3.
        assertEquals(4 + 1.8 * 0.8, numbers.get(0).get("y").getAsDouble(), 1e-9);
        assertEquals(3, numbers.get(0).get("x").getAsDouble());
        assertTrue(Client.of(bob).api().isEmpty());
    }

    @Test
    void hpOverlayShowsMobHealthUntilExpiryOrDeath() throws Exception {
        Path settings = dir.resolve("plugins/Crux/config.properties");
        Files.createDirectories(settings.getParent());
        // A one-second lifetime makes the expiry below testable within the run.
        Files.writeString(settings, "rpg.hp-seconds=1");
        start();
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        Client.of(ann).hello(false);
        World world = ann.getWorld();
        Mob grim = world.spawn(ann.getLocation(), Mob.class, spawned -> spawned.setCustomName("Grim"));
        ArmorStand stand = world.spawn(ann.getLocation(), ArmorStand.class);
        // Grim starts at 20 HP, so 7.5 damage leaves 12.5, shown rounded as 13 with a fraction of
        // 12.5 / 20 = 0.625.
        Server.hit(ann, grim, 7.5, false);
        Server.hit(ann, grim, 6.5, false);
        // Hitting a player gives no overlay, so three overlays are expected, not four.
        Server.hit(ann, bob, 1, false);
        Server.hit(ann, stand, 20, false);
        List<JsonObject> shown = received(ann, "overlay");
        // The armor stand has no custom name, so a readable type name is used, and the 20 damage
        // takes it to 0.
        assertEquals(List.of("Grim §713/20", "Grim §76/20", "Armor stand §70/20"), texts(shown));
        assertEquals(0.625f, shown.get(0).get("hp").getAsFloat());
        assertEquals(0x55DD55, shown.get(0).get("barColor").getAsInt());
        assertEquals(0.3f, shown.get(1).get("hp").getAsFloat());
        // At 6 / 20 = 0.3 the bar switches to a different color from the one used at 0.625.
        assertEquals(0xDD4444, shown.get(1).get("barColor").getAsInt());
        // A kill sends clearOverlay right away instead of waiting for the lifetime.
        assertEquals(List.of(stand.getEntityId()), cleared(ann), "death clears at once");
        // Twenty ticks are not enough, so expiry follows elapsed real time rather than the tick
        // count; hence the sleep before the next tick.
        Server.tick(20);
        assertEquals(List.of(stand.getEntityId()), cleared(ann), "one second has not passed");
        Thread.sleep(1000);
        Server.tick(10);
        assertEquals(List.of(stand.getEntityId(), grim.getEntityId()), cleared(ann));
    }

    @Test
    void manaHudAndSkillBarAreResentOnlyWhenTheyChange() {
        // Both RPG plug-ins are present, so mana comes from AuraSkills and stamina from MMOCore;
        // only two hud lines are sent, and MMOCore's mana of 80 gets no bar of its own.
        start("AuraSkills", "MMOCore");
        Player ann = Server.join("Ann");
        Client.of(ann).hello(false);
        AuraSkillsApi.User user = new AuraSkillsApi.User();
        // 49.6 of 100 is drawn as "MP 50" with a bar fraction of 0.496.
        user.mana = 49.6;
        user.maxMana = 100;
        AuraSkillsApi.get().users.put(ann.getUniqueId(), user);
        PlayerData data = new PlayerData(ann.getUniqueId());
        data.mana = 80;
        data.stamina = 30;
        data.stats.values.put("MAX_MANA", 200.0);
        data.stats.values.put("MAX_STAMINA", 50.0);
        // Bindings are added slot 2 first, yet the skill bar lists slot 1 first, so entries are
        // ordered by key.
        data.bound.put(2, new PlayerData.Bound(new PlayerData.ClassSkill(new PlayerData.Skill(
                new PlayerData.Handler("Fire Bolt!"), new ItemStack(Material.BLAZE_ROD)))));
        data.bound.put(1, new PlayerData.Bound(new PlayerData.ClassSkill(new PlayerData.Skill(
                new PlayerData.Handler("Heal"), null))));
        Server.tick(20);
        List<JsonObject> hud = huds(ann);
        assertEquals(List.of("MP 50 / 100", "SP 30 / 50"), texts(hud));
        assertEquals("rpg_mp", hud.get(0).get("id").getAsString());
        assertEquals(0.496f, hud.get(0).get("bar").getAsFloat());
        assertEquals(0x3D8BFF, hud.get(0).get("barColor").getAsInt());
        assertEquals("rpg_sp", hud.get(1).get("id").getAsString());
        assertEquals(0x55CC55, hud.get(1).get("barColor").getAsInt());
        // Ids are lowercased with non-letters turned into underscores, so "Fire Bolt!" becomes
        // "fire_bolt_", and a skill with no item gets an empty item string.
        assertEquals("[{\"id\":\"heal\",\"item\":\"\",\"key\":\"1\"},{\"id\":\"fire_bolt_\",\"item\":\"minecraft:blaze_rod\",\"key\":\"2\"}]",
                received(ann, "skillBar").get(0).get("skills").toString());
        // 50.2 still rounds to "MP 50", so nothing is resent: both counts stay as before.
        user.mana = 50.2;
        Server.tick(10);
        assertEquals(2, received(ann, "hud").size());
        assertEquals(1, received(ann, "skillBar").size());
        String skills = received(ann, "skillBar").get(0).get("skills").toString();
        Server.quit(ann);
        // The rejoined player has a fresh client with no messages, and the earlier state is not
        // treated as already sent.
        ann = Server.join("Ann");
        Client.of(ann).hello(false);
        Server.tick(10);
        assertEquals(List.of("MP 50 / 100", "SP 30 / 50"), texts(huds(ann)), "a rejoin is sent it all again");
        assertEquals(List.of(skills), received(ann, "skillBar").stream().map(message -> message.get("skills").toString()).toList());
        // Mana above the maximum shows the raw text "MP 120 / 100" while the bar is clamped to 1.
        user.mana = 120;
        // Removing a binding changes the bar, so a second skillBar message follows.
        data.bound.remove(1);
        Server.tick(10);
        hud = huds(ann);
        assertEquals("MP 120 / 100", hud.get(2).get("text").getAsString());
        assertEquals(1f, hud.get(2).get("bar").getAsFloat());
        assertEquals(2, received(ann, "skillBar").size());
        // Once the AuraSkills user is marked not loaded, later hud messages, from the fifth on,
        // carry only the stamina line.
        user.loaded = false;
        Server.tick(10);
        assertEquals(List.of("SP 30 / 50"), texts(huds(ann).subList(4, huds(ann).size())), "a user not loaded: no mana bar");
    }

    @Test
    void statsOpensAWindowOfAuraSkillsAndMmoCoreData() {
        // The /stats window merges AuraSkills skills and stats with MMOCore class data for the
        // caller.
        start("AuraSkills", "MMOCore");
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        Client.of(ann).hello(false);
        Client.of(bob).hello(false);
        AuraSkillsApi aura = AuraSkillsApi.get();
        Skill mining = new Skill("MINING", "Mining", true);
        Stat strength = new Stat("STRENGTH", "Strength", true), luck = new Stat("LUCK", "Luck", true);
        // FIGHTING is registered disabled, so only Mining and Runecraft become slots.
        aura.registry.skills.addAll(List.of(mining, new Skill("FIGHTING", "Fighting", false), new Skill("RUNECRAFT", "Runecraft", true)));
        aura.registry.stats.addAll(List.of(strength, luck));
        AuraSkillsApi.User user = new AuraSkillsApi.User();
        user.mana = 50;
        user.maxMana = 100;
        user.levels.put(mining, 12);
        user.statLevels.put(strength, 12.0);
        user.statLevels.put(luck, 2.5);
        aura.users.put(ann.getUniqueId(), user);
        PlayerData data = new PlayerData(ann.getUniqueId());
        data.profess = new PlayerData.Profess("Mage");
        data.level = 7;
        data.mana = 40.4;
        data.stamina = 9.6;
        assertTrue(Server.command(ann, "stats"));
        JsonObject window = received(ann, "window").get(0).getAsJsonObject("window");
        assertEquals("crux_stats", window.get("id").getAsString());
        assertEquals("Ann — Stats", window.get("title").getAsString());
        // Runecraft's level 0 still gives an item count of 1, and each skill gets its own icon.
        assertEquals("[{\"id\":\"mining\",\"icon\":\"minecraft:iron_pickaxe\",\"count\":12,\"name\":\"§eMining\",\"lore\":[\"§7Lv. 12\"],\"glow\":false},"
                + "{\"id\":\"runecraft\",\"icon\":\"minecraft:book\",\"count\":1,\"name\":\"§eRunecraft\",\"lore\":[\"§7Lv. 0\"],\"glow\":false}]",
                window.get("slots").toString());
        // Whole stat values drop their decimals (12.0 → "12"), while 2.5 stays as it is. The
        // MMOCore line rounds 40.4 to 40 and 9.6 to 10.
        assertEquals("[\"§bMP 50 / 100\",\"§6Power 12\",\"\",\"§7Strength §f12\",\"§7Luck §f2.5\",\"§dMage §fLv. 7\",\"§bMP 40  §aSP 10\"]",
                window.get("side").toString());
        // Bob has no data in either plug-in, so the command answers with its usage line instead of
        // a window.
        Server.command(bob, "stats");
        assertEquals("/stats", bob.messages().get(bob.messages().size() - 1), "no data, no window: the usage");
        assertTrue(received(bob, "window").isEmpty());
    }
}
