/*
 * Tests the player and world calls Crux exposes on a running server: actions on a CPlayer,
 * holograms built from text displays, mob culling, per-player ghost blocks, claim checks across
 * four claim plug-ins, random teleport, and the same calls under Folia's schedulers. Many changes
 * are queued and take effect only on Server.tick, so tests check state both before and after a
 * tick.
 */
package crux.server.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import com.palmergames.bukkit.towny.TownyAPI;
import com.sk89q.worldguard.WorldGuard;
import crux.server.core.CPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.angeschossen.lands.api.LandsIntegration;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

import standin.Server;

/** J13 player actions, J14 holograms and cull, J15 ghost blocks, J16 claims, J17 random teleport and Folia, through Host. */
class PlayerWorldTest extends Boot {

    @Test
    void playerCallsChangeThePlayerOnTheNextTick() {
        CruxBukkit crux = start();
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        CPlayer player = crux.player(ann.getUniqueId());
        player.send("hi");
        // send takes effect at once: the text is already the newest message.
        assertEquals("hi", ann.messages().get(ann.messages().size() - 1));
        Server.move(ann, new Location(Bukkit.getWorld("world"), 20.5, 4, 0.5, 90, 10));
        // Reads back as 1, 70, -3, so each coordinate is floored (-2.5 gives -3).
        player.teleport("world_nether", 1.5, 70, -2.5);
        // An unknown world is ignored, so the nether position stands.
        player.teleport("nowhere", 0, 0, 0);
        assertEquals(List.of("world_nether", 1, 70, -3), List.of(player.world(), player.x(), player.y(), player.z()));
        // Teleport keeps the yaw 90 set by the earlier move.
        assertEquals(90, ann.getLocation().getYaw());
        assertEquals(List.of("127.0.0.1", 0, ann.getEntityId()), List.of(player.ip(), player.ping(), player.entityId()));
        ann.setOp(true);
        assertTrue(player.op());
        // Being op does not make external true; only an explicitly set permission does.
        assertFalse(player.external("crux.fly"), "op alone is not an explicit permission");
        ann.setPermission("crux.fly", true);
        assertTrue(player.external("crux.fly"));
        ann.setHealth(5);
        ann.setFireTicks(80);
        ann.setFoodLevel(3);
        player.gamemode("Creative");
        player.fly(true);
        player.heal();
        player.feed();
        player.god(true);
        player.nick("§6Annie");
        player.closePanel();
        player.run("stats");
        // Before the tick none of the queued calls have run, so the mode is still survival.
        assertEquals(GameMode.SURVIVAL, ann.getGameMode());
        Server.tick();
        assertEquals(GameMode.CREATIVE, ann.getGameMode());
        assertTrue(ann.getAllowFlight());
        // heal gives health 20 and puts out the fire, and feed gives food 20 and saturation 10.
        assertEquals(List.of(20.0, 0, 20, 10f), List.of(ann.getHealth(), ann.getFireTicks(), ann.getFoodLevel(), ann.getSaturation()));
        assertTrue(ann.isInvulnerable());
        // nick sets both the display name and the player-list name.
        assertEquals(List.of("§6Annie", "§6Annie"), List.of(ann.getDisplayName(), ann.getPlayerListName()));
        assertEquals(1, ann.closes());
        // run shows up as "/stats" in the player's messages.
        assertEquals("/stats", ann.messages().get(ann.messages().size() - 1));
        ann.setFlying(true);
        player.fly(false);
        // An unrecognised mode name ends in survival after the tick, not the earlier creative.
        player.gamemode("bogus");
        Server.tick();
        // fly(false) also stops a flight already under way.
        assertFalse(ann.getAllowFlight() || ann.isFlying());
        assertEquals(GameMode.SURVIVAL, ann.getGameMode());
        crux.gods.add(bob.getUniqueId());
        // Bob is in gods, so the hit returns false and his health stays 20.
        assertFalse(Server.hit(ann, bob, 5, false));
        assertEquals(20, bob.getHealth());
        player.kick("bye");
        Server.tick();
        assertFalse(ann.isOnline());
        // Once kicked, the player is no longer known to Crux.
        assertNull(crux.player(ann.getUniqueId()));
    }

    @Test
    void hologramShowsUpdatesInPlaceAndClearsWithLeftoversOnDisable() {
        CruxBukkit crux = start();
        Server.join("Ann");
        World world = Bukkit.getWorld("world");
        // One text display is spawned, with the lines joined by '\n' and a centred billboard.
        assertTrue(crux.hologram("shop", "world", 2.5, 6, -3.5, List.of("Shop", "open")));
        List<TextDisplay> shown = texts(world);
        assertEquals(1, shown.size());
        TextDisplay display = shown.get(0);
        assertEquals("Shop\nopen", display.getText());
        assertEquals(-3.5, display.getLocation().getZ());
        assertEquals(Display.Billboard.CENTER, display.getBillboard());
        crux.hologram("shop", "world", 2.5, 6, -3.5, List.of("Shop", "closed"));
        // An update rewrites the same entity instead of spawning a second one.
        assertEquals(List.of(display), texts(world));
        assertEquals("Shop\nclosed", display.getText());
        display.remove();
        crux.hologram("shop", "world", 2.5, 6, -3.5, List.of("Shop"));
        // If the display has gone, the next call spawns a fresh one.
        assertEquals("Shop", texts(world).get(0).getText(), "a vanished display is spawned again");
        // A point in an unloaded chunk still returns true, but no display appears.
        assertTrue(crux.hologram("far", "world", 500, 6, 500, List.of("Far")));
        assertEquals(1, texts(world).size(), "nothing in an unloaded chunk");
        // A stray display tagged crux_holo must also be removed on disable.
        world.spawn(new Location(world, 9, 5, 9), TextDisplay.class).addScoreboardTag("crux_holo");
        Server.disable(crux);
        assertTrue(texts(world).isEmpty());
    }

    private static List<TextDisplay> texts(World world) {
        return world.getEntities().stream().filter(TextDisplay.class::isInstance).map(TextDisplay.class::cast).toList();
    }

    @Test
    void cullKeepsTheFirstEligibleMobsPerChunkAndSparesTheRest() {
        CruxBukkit crux = start();
        World world = Bukkit.getWorld("world");
        Location here = new Location(world, 1, 4, 1);
        Mob first = world.spawn(here, Mob.class), named = world.spawn(here, Mob.class), second = world.spawn(here, Mob.class);
        Wolf wolf = world.spawn(here, Wolf.class), tamed = world.spawn(here, Wolf.class);
        Mob leashed = world.spawn(here, Mob.class), persistent = world.spawn(here, Mob.class);
        Mob alone = world.spawn(new Location(world, 40, 4, 1), Mob.class);
        named.setCustomName("Rex");
        tamed.setTamed(true);
        leashed.setLeashed(true);
        persistent.setRemoveWhenFarAway(false);
        // cull(1) keeps the first eligible mob in each chunk. Named, tamed, leashed and persistent
        // mobs are not eligible, and alone has a chunk to itself. Only second and the untamed wolf
        // are removed: 2 in all.
        assertEquals(2, crux.cull(1));
        assertFalse(second.isValid() || wolf.isValid());
        assertTrue(List.of(first, named, tamed, leashed, persistent, alone).stream().allMatch(Entity::isValid));
    }

    @Test
    void ghostsShowOnlyToTheViewerSkipBadStatesAndGoAway() {
        CruxBukkit crux = start();
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        World world = Bukkit.getWorld("world");
        // The unparsable state gets no display, so three positions give two ghosts.
        Runnable remove = crux.ghosts(ann.getUniqueId(), "world", List.of(new int[]{1, 5, 2}, new int[]{2, 5, 2}, new int[]{3, 5, 2}),
                List.of("minecraft:glass", "no such block", "minecraft:oak_stairs[facing=east]"));
        List<BlockDisplay> ghosts = world.getEntities().stream().filter(BlockDisplay.class::isInstance).map(BlockDisplay.class::cast).toList();
        assertEquals(2, ghosts.size());
        BlockDisplay glass = ghosts.get(0);
        assertEquals("minecraft:glass", glass.getBlock().getAsString());
        assertEquals("minecraft:oak_stairs[facing=east]", ghosts.get(1).getBlock().getAsString());
        // Each ghost is shifted by 0.05 and scaled 0.9, so block 1, 5, 2 sits at 1.05, 5.05, 2.05.
        assertEquals(List.of(1.05, 5.05, 2.05, 0.9f), List.of(glass.getLocation().getX(), glass.getLocation().getY(),
                glass.getLocation().getZ(), glass.getTransformation().getScale().x));
        // Only the viewer can see the ghosts.
        assertTrue(ann.canSee(glass));
        assertFalse(bob.canSee(glass));
        // The returned Runnable removes every ghost.
        remove.run();
        assertTrue(world.getEntities().stream().noneMatch(BlockDisplay.class::isInstance));
    }

    @Test
    void eachClaimPluginIsAskedAndAnAbsentOrFailingOneSkipped() {
        CruxBukkit crux = start("WorldGuard", "GriefPrevention", "Towny", "Lands");
        World world = Bukkit.getWorld("world");
        // The first region spans y 60 to 70; the second lies wholly below y 64 and is not counted
        // at x 105.
        WorldGuard.regions.add(new WorldGuard.Region(world, 0, 60, 0, 9, 70, 9));
        WorldGuard.regions.add(new WorldGuard.Region(world, 100, 0, 0, 109, 50, 9));
        GriefPrevention.instance.dataStore.claims.add(new GriefPrevention.Claim(world, 20, 0, 29, 9));
        // Towny's chunk 3, 0 covers x 48 to 63, hence the check at 50; Lands' chunk 5, 0 covers x
        // 80 to 95, hence 85.
        TownyAPI.getInstance().townBlocks.add(world.getChunkAt(3, 0));
        LandsIntegration.claimed.add(world.getChunkAt(5, 0));
        // A misspelt world gives unclaimed, and every plug-in still answers afterwards.
        assertFalse(crux.claimed("wrold", 25, 5), "an unknown world is unclaimed and switches no plug-in off");
        for (int x : new int[]{5, 25, 50, 85}) assertTrue(crux.claimed("world", x, 5), "claim at " + x);
        assertFalse(crux.claimed("world", 105, 5), "a region below y 64");
        Server.disable(Bukkit.getPluginManager().getPlugin("WorldGuard"));
        // Once WorldGuard is disabled, its region no longer counts.
        assertFalse(crux.claimed("world", 5, 5));
        GriefPrevention.instance = null;
        // With GriefPrevention's instance null that claim is skipped, while Towny and Lands keep
        // answering.
        assertFalse(crux.claimed("world", 25, 5));
        assertTrue(crux.claimed("world", 50, 5) && crux.claimed("world", 85, 5));
    }

    @Test
    void rtpLandsOnTheFirstSafeCandidateOrGivesNull() {
        CruxBukkit crux = start();
        Bukkit.getWorld("world").getBlockAt(5, 4, 5).setType(Material.LAVA);
        Predicate<String> ground = state -> !state.contains("lava");
        List<int[]> landed = new ArrayList<>();
        // Lava at 5, 5 rules out the first candidate, so the first call lands on -20, 7 at y 4,
        // while the second, with only 5, 5, gets null.
        crux.rtp("world", List.of(new int[]{5, 5}, new int[]{-20, 7}), ground, landed::add);
        crux.rtp("world", List.of(new int[]{5, 5}), ground, landed::add);
        // Nothing lands before a tick.
        assertTrue(landed.isEmpty());
        Server.tick(2);
        assertEquals(2, landed.size());
        assertNull(landed.get(0));
        // Results arrive in completion order: the one-candidate call finishes first with null, the
        // two-candidate call after it.
        assertArrayEquals(new int[]{-20, 4, 7}, landed.get(1));
    }

    @Test
    void onFoliaEntityGlobalAndRegionSchedulersRunItAll() {
        CruxBukkit crux = start();
        Server.folia = crux.folia = true;
        Server.disable(crux);
        // Re-enabling with folia set makes Crux start on Folia's schedulers.
        Server.enable(crux);
        Player ann = Server.join("Ann");
        crux.player(ann.getUniqueId()).gamemode("adventure");
        List<int[]> landed = new ArrayList<>();
        crux.rtp("world", List.of(new int[]{3, 3}), state -> true, landed::add);
        Server.tick(20);
        assertEquals(GameMode.ADVENTURE, ann.getGameMode());
        // The candidate 3, 3 lands at y 4.
        assertArrayEquals(new int[]{3, 4, 3}, landed.get(0));
        // A task owned by Crux is still scheduled after the 20 ticks.
        assertTrue(Server.tasks.stream().anyMatch(task -> task.plugin == crux), "the RPG tick repeats");
    }
}
