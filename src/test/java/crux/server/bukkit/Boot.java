package crux.server.bukkit;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Starts the stand-in server and loads Crux from its plugin.yml, as a server does. */
abstract class Boot {
    @TempDir Path dir;

    /** The named plug-ins are there before Crux enables. */
    CruxBukkit start(String... present) {
        Server.start(dir);
        for (String p : present) Server.present(p);
        return (CruxBukkit) Server.load();
    }

    @AfterEach
    void stop() {
        Server.stop();
    }
}
