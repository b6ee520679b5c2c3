package crux.server.bukkit;

import crux.api.CruxApi;
import crux.api.CruxDialog;
import crux.api.CruxListener;
import crux.api.CruxStyle;
import crux.server.core.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.conversation.Conversation;
import org.betonquest.betonquest.conversation.ConversationIO;
import org.betonquest.betonquest.kernel.registry.feature.ConversationIORegistry;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shows BetonQuest conversations as Crux dialogs: registers a "crux"
 * conversation IO and routes dialog answers and closes back to the
 * conversation.
 */
public final class CruxBetonQuest {

    private CruxBetonQuest() {}

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** player → the conversation IO currently showing their dialog. */
    private static final Map<UUID, CruxIO> ACTIVE = new ConcurrentHashMap<>();

    /** Bind the provider. The player's answer arrives as a choice button —
     *  either a 1-based option number for BetonQuest, or "end", which ends
     *  the conversation. */
    public static void install(JavaPlugin plugin) {
        ConversationIORegistry registry =
                BetonQuest.getInstance().getComponentLoader().get(ConversationIORegistry.class);
        // Conversations configured with the "crux" IO get a CruxIO.
        registry.register("crux", CruxIO::new);

        CruxApi.get().listen(new CruxListener() {
            @Override
            public void onDialog(UUID player, String dialogId, String choiceId) {
                CruxIO io = ACTIVE.get(player);
                if (io != null && dialogId.equals(io.dialogId)) io.answer(choiceId);
            }

            @Override
            public void onClose(UUID player, String screenId) {
                CruxIO io = ACTIVE.get(player);
                // Closing the current dialog ends the conversation; closes of older dialogs are
                // ignored.
                if (io != null && screenId.equals(io.dialogId)) io.conversation.endConversation();
            }
        });
    }

    /** The component as a legacy section-code string; empty for null. */
    private static String legacy(Component c) {
        return c == null ? "" : LEGACY.serialize(c);
    }

    private static final class CruxIO implements ConversationIO {
        final Conversation conversation;
        final UUID player;
        String npc = "", text = "", dialogId = "";
        boolean finalLine;

        /** In the order given — see {@link #display} for the numbering that
         *  BetonQuest addresses a player's answers by. */
        final List<String> options = new ArrayList<>();

        CruxIO(Conversation conversation, OnlineProfile profile) {
            this.conversation = conversation;
            // Only the UUID is kept; display looks the player up again each time.
            this.player = profile.getPlayer().getUniqueId();
        }

        @Override
        public void begin() {
            // Replaces any earlier IO registered for this player.
            ACTIVE.put(player, this);
        }

        @Override
        public void setNpcResponse(Component npcName, Component response) {
            this.npc = legacy(npcName);
            this.text = legacy(response);
        }

        @Override
        public void addPlayerOption(Component option, ConfigurationSection details) {
            options.add(legacy(option));
        }

        @Override
        public void display() {
            Player p = Bukkit.getPlayer(player);
            // An offline player is shown nothing, and dialogId keeps its old value.
            if (p == null) return;

            // A fresh id per display, so answers to an older dialog are ignored.
            dialogId = "bq" + SEQ.incrementAndGet() % 100_000;

            List<CruxDialog.Choice> choices = new ArrayList<>();
            // Numbered from 1 in display order, as passPlayerAnswer expects;
            // at most six are shown.
            for (int i = 0; i < options.size() && i < 6; i++)
                choices.add(new CruxDialog.Choice(String.valueOf(i + 1), options.get(i)));

            // No options left: offer a single choice that ends the conversation.
            finalLine = choices.isEmpty();
            // The "end" choice is handled in answer().
            if (finalLine) choices.add(new CruxDialog.Choice("end", "…"));

            // The NPC's configured style, if any.
            String st = Ui.npcStyle(npc);
            CruxApi.get().dialog(player, new CruxDialog(dialogId, npc, text, choices),
                    st == null ? null : CruxStyle.parse(st));
        }

        void answer(String choiceId) {
            if (choiceId.equals("end")) { conversation.endConversation(); return; }
            try {
                // Ids other than "end" that are not numbers are dropped.
                conversation.passPlayerAnswer(Integer.parseInt(choiceId));
            } catch (NumberFormatException ignored) {}
        }

        @Override
        public void clear() {
            // dialogId and finalLine survive a clear, so an answer to the last dialog still
            // matches until the next display.
            options.clear();
            npc = "";
            text = "";
        }

        @Override
        public void end(Runnable callback) {
            // The two-argument remove leaves a newer IO for the same player in place.
            ACTIVE.remove(player, this);
            // The screen is closed here unless the last dialog was a final line.
            if (!finalLine) CruxApi.get().closeScreen(player);
            // The callback may be null.
            if (callback != null) callback.run();
        }
    }
}
