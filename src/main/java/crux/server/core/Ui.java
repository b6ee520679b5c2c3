package crux.server.core;

import java.util.Properties;

/** Screen settings shared by the platform's dialogs. */
public final class Ui {
    static volatile Properties settings = new Properties();

    private Ui() {}

    /** The style setting for that NPC name, colour codes stripped; null if none. */
    public static String npcStyle(String npc) {
        return settings.getProperty("npc-style." + npc.replaceAll("[\u00a7&][0-9a-fk-orA-FK-OR]", ""));
    }
}
