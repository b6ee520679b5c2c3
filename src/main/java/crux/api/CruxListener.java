/*
 * Callback set that CruxApi.receive dispatches to, with one method per inbound message type; a
 * string field the client left out arrives as "", and a missing stream amount arrives as 0.
 */
package crux.api;

import java.util.UUID;

/** What Crux clients report; every method is a no-op unless overridden. */
public interface CruxListener {
    default void onCruxJoin(UUID player, CruxApi.ClientInfo client) {}
    default void onKey(UUID player, String key) {}
    default void onDialog(UUID player, String dialog, String choice) {}
    default void onMenu(UUID player, String menu, String choice) {}
    default void onWindow(UUID player, String window, String clicked) {}
    default void onText(UUID player, String prompt, String text) {}
    default void onClose(UUID player, String screen) {}
    default void onStream(UUID player, String provider, String kind, String user, long amount, String message) {}
}
