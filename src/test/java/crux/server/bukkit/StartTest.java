/*
 * Checks the plug-in's life cycle and the client session on crux:api. Starting writes the default
 * settings, publishes CruxApi and registers the claims owner. Stopping withdraws the API and saves
 * data, which a second start reads back. A second test shows that API sends reach only players
 * whose client said hello, and that quitting ends that membership.
 */
package crux.server.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import crux.api.CruxApi;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Server;

/** J1 start and stop from plugin.yml, J2 a client's session on crux:api. */
class StartTest extends Boot {

    @Test
    void startWiresSettingsDataAndApiAndStopSaves() {
        // Boot's start enables the plug-in and returns it, so its data folder and inner core can
        // be inspected.
        CruxBukkit crux = start();
        File data = crux.getDataFolder();
        assertTrue(new File(data, "config.properties").exists());
        assertTrue(CruxApi.available());
        assertSame(crux, BukkitClaims.owner);
        Player ann = Server.join("Ann");
        UUID id = ann.getUniqueId();
        assertTrue(crux.crux.extras.addMoney(id, 7));
        // Without AuraSkills or MMOCore there is nothing to show, so /stats still succeeds but
        // only prints its usage.
        assertTrue(Server.command(ann, "stats"));
        assertEquals("/stats", ann.messages().get(ann.messages().size() - 1), "no window: the usage");
        Server.stop();
        assertFalse(CruxApi.available());
        // data.properties is written on stop, which is what lets the balance and the name lookup
        // survive the restart below.
        assertTrue(new File(data, "data.properties").exists());
        CruxBukkit again = start();
        assertEquals(7, again.crux.extras.balance(id));
        // Names are stored lowercased, so "ann" finds the player who joined as "Ann".
        assertEquals(id, again.crux.mod.find("ann"));
    }

    @Test
    void sendsReachOnlyClientsThatSaidHello() {
        start();
        Player ann = Server.join("Ann"), bob = Server.join("Bob");
        Client.of(ann).hello(false);
        CruxApi api = CruxApi.get();
        assertTrue(api.isCruxPlayer(ann.getUniqueId()));
        assertFalse(api.isCruxPlayer(bob.getUniqueId()));
        // The version comes from the hello the Client helper sent.
        assertEquals("1.0", api.cruxPlayers().get(ann.getUniqueId()).version());
        api.toast(ann.getUniqueId(), "Hi", "there");
        api.toast(bob.getUniqueId(), "Hi", "there");
        // A broadcast goes to every Crux player, but only Ann qualifies, so she ends up with
        // exactly two messages.
        api.clearEntityModelAll(42);
        List<com.google.gson.JsonObject> got = Client.of(ann).api();
        assertEquals(2, got.size());
        assertEquals("toast", got.get(0).get("t").getAsString());
        assertEquals("there", got.get(0).get("sub").getAsString());
        assertEquals(42, got.get(1).get("entity").getAsInt());
        assertTrue(Client.of(bob).api().isEmpty());
        // Quitting drops the player from the Crux player set.
        Server.quit(ann);
        assertFalse(api.isCruxPlayer(ann.getUniqueId()));
    }
}
