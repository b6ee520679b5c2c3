package example;

import crux.api.CruxApi;

import java.nio.file.Files;

import org.bukkit.entity.Player;

import standin.Client;
import standin.Server;

/** Starts Crux on the stand-in server, sends a joined client a toast and a HUD line, and prints what it received. */
public final class Example {
    public static void main(String[] args) throws Exception {
        Server.start(Files.createTempDirectory("crux-example"));
        Server.load();
        Player alex = Server.join("Alex");
        Client client = Client.of(alex);
        client.hello(false);
        CruxApi.get().toast(alex.getUniqueId(), "Welcome", "Crux is running");
        CruxApi.get().hud(alex.getUniqueId(), "greeting", "Hello, Alex");
        Server.tick();
        client.api().forEach(m -> System.out.println("crux:api -> " + m));
        Server.stop();
    }
}
