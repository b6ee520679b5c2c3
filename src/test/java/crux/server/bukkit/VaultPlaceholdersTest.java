/*
 * Reaches Crux's Vault economy, Vault permissions and PlaceholderAPI expansion the way another
 * plug-in would: through Bukkit's services manager and PlaceholderAPI.setPlaceholders. Settings
 * and data files are seeded on disk before start so that titles, playtime, streaks and AFK have
 * known values. Amounts are whole numbers: deposits are floored and withdrawals are rounded up.
 * Without Vault or PlaceholderAPI present, nothing is registered and tokens come back unchanged.
 */
package crux.server.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.Server;

/** J4 Vault economy, J5 Vault permissions, J6 PlaceholderAPI tokens, as another plug-in reaches them. */
class VaultPlaceholdersTest extends Boot {

    @Test
    void anotherPluginMovesMoneyAndGroupsAndTheTokensFollow() throws Exception {
        // The name-based offline id, keying the seeded data rows that Ann's tokens below show once
        // she joins.
        UUID annId = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes(UTF_8));
        Path data = Files.createDirectories(dir.resolve("plugins/Crux"));
        // The bundled defaults are copied and then afk-seconds=0 is appended, so both players
        // count as AFK at once.
        Files.writeString(data.resolve("config.properties"), new String(
                CruxBukkit.class.getResourceAsStream("/config.properties").readAllBytes(), UTF_8) + "\nafk-seconds=0\n");
        // The streak was last counted yesterday, so joining today raises it from 4 to 5; 3725
        // seconds read as "1h 2m" and 62 minutes.
        Files.writeString(data.resolve("data.properties"), annId + ".title=&6Hero\n" + annId + ".playtime=3725\n"
                + annId + ".streak=4\n" + annId + ".day=" + LocalDate.now().minusDays(1) + "\n");
        CruxBukkit crux = start("Vault", "PlaceholderAPI");
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        Permission permission = Bukkit.getServicesManager().load(Permission.class);
        assertTrue(economy.depositPlayer("Ann", 20).transactionSuccess());
        assertTrue(economy.withdrawPlayer("Ann", 8).transactionSuccess());
        assertTrue(economy.depositPlayer("Bob", 8).transactionSuccess());
        // Bob is in the default group, which lacks crux.fly until he is moved to vip.
        assertFalse(permission.playerHas("world", "Bob", "crux.fly"));
        assertTrue(permission.playerAddGroup(bob, "vip"));
        assertTrue(permission.playerHas("world", "Bob", "crux.fly"));
        String tokens = "%crux_MONEY%|%crux_group%|%crux_prefix%|%crux_suffix%|%crux_title%|%crux_playtime%"
                + "|%crux_playtime_minutes%|%crux_daily_streak%|%crux_afk%|%crux_nope%";
        // The uppercase %crux_MONEY% still resolves, giving 20 − 8 = 12. An unknown token is left
        // as written, and the & codes from the data file become section signs.
        assertEquals("12|default|\u00a77||\u00a76Hero|1h 2m|62|5|true|%crux_nope%", PlaceholderAPI.setPlaceholders(ann, tokens));
        assertEquals("8|vip|\u00a76[VIP] |\u00a7r||0h 0m|0|1|true|%crux_nope%", PlaceholderAPI.setPlaceholders(bob, tokens));
        // The plug-in's own placeholders method fills the same tokens for a player id.
        assertEquals("vip 8", crux.placeholders(bob.getUniqueId(), "%crux_group% %crux_money%"));
        // For an id with no online player the text comes back unchanged.
        assertEquals("%crux_money%", crux.placeholders(UUID.randomUUID(), "%crux_money%"), "offline: as written");
    }

    @Test
    void economyFloorsDepositsCeilsWithdrawalsAndRefusesShortOrNegative() {
        CruxBukkit crux = start("Vault");
        Player ann = Server.join("Ann");
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        // 10.9 is floored to 10 and then 2.1 is rounded up to 3, leaving 7.
        economy.depositPlayer("Ann", 10.9);
        EconomyResponse withdrawn = economy.withdrawPlayer("Ann", 2.1);
        assertEquals(7, withdrawn.balance);
        assertEquals(7, crux.crux.extras.balance(ann.getUniqueId()));
        // Withdrawing more than the balance and negative amounts all fail, so the balance stays 7.
        assertEquals(ResponseType.FAILURE, economy.withdrawPlayer("Ann", 8).type);
        assertEquals(ResponseType.FAILURE, economy.withdrawPlayer("Ann", -1).type);
        assertEquals(ResponseType.FAILURE, economy.depositPlayer("Ann", -5).type);
        assertEquals(7, economy.getBalance("Ann"));
        assertTrue(economy.has("Ann", 7));
        assertFalse(economy.has("Ann", 7.5));
        // Formatting floors too, so 12.9 reads "12".
        assertEquals("12", economy.format(12.9));
        economy.depositPlayer("Cid", 5);
        // A never-joined name still gets an account, keyed by the id Bukkit gives that offline
        // name.
        assertEquals(5, crux.crux.extras.balance(Bukkit.getOfflinePlayer("Cid").getUniqueId()), "offline name");
        assertEquals(ResponseType.NOT_IMPLEMENTED, economy.bankBalance("town").type);
        assertTrue(economy.getBanks().isEmpty());
        Economy other = (Economy) Proxy.newProxyInstance(Economy.class.getClassLoader(),
                new Class<?>[] {Economy.class}, (proxy, method, args) -> null);
        // Once another provider is registered at Normal priority, load returns it, so Crux's
        // economy ranks below it.
        Bukkit.getServicesManager().register(Economy.class, other, Server.present("Bank"), ServicePriority.Normal);
        assertSame(other, Bukkit.getServicesManager().load(Economy.class), "Crux yields to a higher economy");
    }

    @Test
    void permissionGroupsAndNodesByNameAndOfflinePlayer() {
        start("Vault");
        Player ann = Server.join("Ann");
        Permission permission = Bukkit.getServicesManager().load(Permission.class);
        // "admin" is refused here while "VIP" is accepted further down.
        assertFalse(permission.playerAddGroup("world", "Ann", "admin"));
        assertFalse(permission.playerRemoveGroup("world", "Ann", "vip"), "only the current group");
        // Group names are matched without regard to case and stored lowercase.
        assertTrue(permission.playerAddGroup("world", "Ann", "VIP"));
        assertArrayEquals(new String[] {"vip"}, permission.getPlayerGroups("world", "Ann"));
        // Removing the current group puts the player back in default.
        assertTrue(permission.playerRemoveGroup("world", "Ann", "Vip"));
        assertEquals("default", permission.getPrimaryGroup("world", "Ann"));
        assertTrue(permission.playerAdd("world", "Ann", "Crux.Fly"));
        // Removing a node the default group grants stores an explicit false that overrides the
        // group.
        assertTrue(permission.playerRemove("world", "Ann", "crux.stats"));
        assertTrue(permission.playerHas("world", "Ann", "crux.fly"));
        assertFalse(permission.playerHas("world", "Ann", "crux.stats"));
        ann.setPermission("server.node", true);
        assertTrue(permission.playerHas("world", "Ann", "server.node"));
        // The name overload also consults the online player's own Bukkit permissions, while the
        // OfflinePlayer overload answers from Crux's data alone.
        assertFalse(permission.playerHas("world", ann, "server.node"), "offline overload: Crux alone");
        OfflinePlayer cid = Bukkit.getOfflinePlayer("Cid");
        assertTrue(permission.playerAddGroup("world", "Cid", "vip"));
        assertTrue(permission.playerHas("world", cid, "crux.fly"));
        assertFalse(permission.playerHas("world", cid, "crux.build"));
        Server.ops.add(cid.getUniqueId());
        // For a node neither the player nor the group sets, op status decides.
        assertTrue(permission.playerHas("world", cid, "crux.build"), "op where no node decides");
        assertTrue(permission.groupHas("world", "VIP", "Crux.Fly"));
        assertFalse(permission.groupHas("world", "admin", "crux.fly"));
        // Groups cannot be edited through Vault, so groupAdd is refused.
        assertFalse(permission.groupAdd("world", "vip", "crux.build"));
        assertArrayEquals(new String[] {"default", "vip"}, permission.getGroups());
    }

    @Test
    void nothingRegisteredWithoutVaultOrPlaceholderApi() {
        CruxBukkit crux = start();
        Player ann = Server.join("Ann");
        assertNull(Bukkit.getServicesManager().load(Economy.class));
        assertNull(Bukkit.getServicesManager().load(Permission.class));
        assertEquals("%crux_money%", PlaceholderAPI.setPlaceholders(ann, "%crux_money%"));
        assertEquals("%crux_money%", crux.placeholders(ann.getUniqueId(), "%crux_money%"));
    }
}
