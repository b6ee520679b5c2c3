package crux.server.core;

import java.util.UUID;

/** A player as the core sees it; each platform wraps its own. */
public interface CPlayer {
    UUID id();
    String name();
    void send(String message);
    boolean op();
    void kick(String reason);
    String world();
    int x();
    int y();
    int z();
    void teleport(String world, double x, double y, double z);
    void gamemode(String mode);
    String ip();
    int ping();
    /** Whether the platform grants the node explicitly. */
    boolean external(String node);
    void closePanel();
    boolean fly(boolean on);
    boolean heal();
    boolean feed();
    boolean god(boolean on);
    boolean nick(String display);
    void reducedDebug(boolean on);
    int entityId();
    boolean run(String command);
}
