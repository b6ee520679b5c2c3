/*
 * Tests Crux's ties to other plug-ins on a running server: client messages become Bukkit events,
 * Skript effects become client messages, BetonQuest conversations become dialogs, and MythicMobs
 * mechanics become visuals. The helpers share the read map. received checks only the messages a
 * player got since its last call, comparing just the fields the expected JSON names, so each test
 * consumes messages in order. crux joins players, greets each as a Crux client and consumes what
 * they got on joining.
 */
package crux.server.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import ch.njol.skript.Skript;
import ch.njol.skript.registrations.EventValues;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.ITargetedLocationSkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.events.MythicMechanicLoadEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.betonquest.betonquest.conversation.Conversation;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Server;

/** J3 client messages as Bukkit events, J7 Skript effects and events, J8 BetonQuest dialogs, J9 MythicMobs mechanics. */
class IntegrationsTest extends Boot {
    /**
     * Per player, how many client messages received has already checked; later calls start from
     * that index.
     */
    private final Map<Player, Integer> read = new HashMap<>();

    private void received(Player player, String... expected) {
        List<JsonObject> all = Client.of(player).api();
        // Only the new tail is compared, and the mark moves to the end before the asserts, so a
        // failing call still consumes those messages.
        List<JsonObject> fresh = all.subList(read.getOrDefault(player, 0), all.size());
        read.put(player, all.size());
        // The count must match exactly, so one unexpected extra message fails the test.
        assertEquals(expected.length, fresh.size(), fresh.toString());
        for (int i = 0; i < expected.length; i++) assertFields(JsonParser.parseString(expected[i]), fresh.get(i));
    }

    private static void assertFields(JsonElement expected, JsonElement actual) {
        // Objects are compared only on the keys the expected one has, so {t:toast} matches
        // {t:toast,text:Hi}; anything else, arrays included, must be equal as a whole.
        if (expected.isJsonObject() && actual != null && actual.isJsonObject())
            expected.getAsJsonObject().entrySet().forEach(entry -> assertFields(entry.getValue(), actual.getAsJsonObject().get(entry.getKey())));
        else assertEquals(expected, actual);
    }

    private static void send(Player player, String type, Object... fields) {
        JsonObject message = new JsonObject();
        message.addProperty("t", type);
        // Fields alternate name then value, and each value goes through Gson, so 5 becomes a JSON
        // number and "2" a JSON string.
        for (int i = 0; i < fields.length; i += 2) message.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        Client.of(player).send(message.toString());
    }

    private List<Player> crux(String... names) {
        List<Player> players = Arrays.stream(names).map(Server::join).toList();
        players.forEach(player -> Client.of(player).hello(false));
        // Consumes what each player got on joining, so later received calls see only new messages.
        players.forEach(player -> received(player));
        return players;
    }

    @Test
    void clientMessagesFireBukkitEventsForOnlinePlayersAndDeathsClearModels() {
        CruxBukkit plugin = start();
        List<String> fired = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            // Listening on the base class catches every Crux event; the text added depends on the
            // subtype's own getters.
            @EventHandler public void on(CruxEvents.Base event) {
                String more = event instanceof CruxEvents.Choice choice ? choice.getChoice() + " " + choice.isMenu()
                        : event instanceof CruxEvents.Text text ? text.getText()
                        : event instanceof CruxEvents.WindowClick click ? click.getClicked()
                        : event instanceof CruxEvents.Stream stream
                                ? stream.getKind() + " " + stream.getUser() + " " + stream.getAmount() + " " + stream.getMessage() : "";
                fired.add(event.getClass().getSimpleName() + " " + event.getPlayer().getName() + " " + event.getId() + " " + more);
            }
        }, plugin);
        List<Player> players = crux("Ann", "Bob");
        Player ann = players.get(0), bob = players.get(1);
        send(ann, "key", "key", "G");
        send(ann, "dialog", "dialog", "d1", "choice", "2");
        send(ann, "menu", "menu", "m1", "choice", "3");
        send(ann, "window", "window", "w1", "clicked", "slot4");
        send(ann, "text", "prompt", "name", "text", "Zed");
        send(ann, "close", "screen", "d1");
        send(ann, "stream", "provider", "twitch", "kind", "tip", "user", "Zed", "amount", 5, "message", "gg");
        Mob mob = ann.getWorld().spawn(new Location(ann.getWorld(), 3, 4, 3), Mob.class);
        // The mob strikes itself for 20; its death must send clearEntityModel to both players.
        Server.hit(mob, mob, 20, false);
        // Bob quits before his key message, so no Key event for Bob may appear.
        Server.quit(bob);
        send(bob, "key", "key", "G");
        // The dialog and menu messages both become Choice events, told apart by isMenu, and close
        // becomes Close with the screen as its id.
        assertEquals(List.of("Join Ann 1.0 ", "Join Bob 1.0 ", "Key Ann G ", "Choice Ann d1 2 false", "Choice Ann m1 3 true",
                "WindowClick Ann w1 slot4", "Text Ann name Zed", "Close Ann d1 ", "Stream Ann twitch tip Zed 5 gg"), fired);
        // Both players get the clear, and nothing else, since the Bukkit events send no client
        // messages.
        for (Player player : players) received(player, "{t:clearEntityModel,entity:" + mob.getEntityId() + "}");
    }

    @Test
    void skriptEffectsReachTheirTargetsAndEventsGiveTheirValues() {
        // Skript's registries are static, so they are reset before start; the ADDONS and EVENTS
        // checks below then see only this run.
        Skript.reset();
        CruxBukkit plugin = start("Skript");
        List<Player> players = crux("Ann", "Bob");
        Player ann = players.get(0);
        Location at = new Location(ann.getWorld(), 1, 2, 3);
        Mob mob = ann.getWorld().spawn(at, Mob.class);
        int id = mob.getEntityId();
        String waypoint = "crux waypoint %string% at %location% with id %string% to %players%";
        String highlight = "crux highlight %entity% with color %string% to %players%";
        String model = "{t:entityModel,entity:" + id + ",model:golem,state:idle,replace:false,scale:1}";
        // Each row holds the expected message, the effect pattern, then its arguments. Options
        // turn into typed fields: color=#ff8800 becomes 16746496 (0xFF8800) and y=high becomes -1.
        // Floating text at y 2 is sent at y 3.5. An empty waypoint label gives clearMarker and an
        // empty highlight colour gives clearHighlight.
        Object[][] table = {
            {"{t:toast,text:Hi,sub:there}", "crux toast %string% with text %string% to %players%", "Hi", "there", ann},
            {"{t:hud,id:gold,text:'Gold 5'}", "crux hud %string% with id %string% to %players%", "Gold 5", "gold", ann},
            {"{t:hud,hud:{id:boss,text:Boss,anchor:top_right,color:16746496,bar:0.5,barColor:14692683,x:3,y:-1,icon:'',width:120}}",
                "crux hud element %string% with id %string% and options %string% to %players%", "Boss", "boss",
                "color=#ff8800 bar=0.5 width=120 x=3 y=high", ann},
            {"{t:hudVanilla,hide:[health,food],move:{hotbar:[0,-46]}}", "crux vanilla hud %string% to %players%",
                "hide=health,food move=hotbar:0:-46", ann},
            {"{t:subtitle,text:Boo,ms:3000}", "crux subtitle %string% to %players%", "Boo", ann},
            {"{t:floatingText,x:1,y:3.5,z:3,text:Pow,color:16768341,ms:900}",
                "crux floating text %string% at %location% to %players%", "Pow", at, ann},
            {"{t:telegraph,telegraph:{shape:circle,x:1,y:2,z:3,r:5,angle:360,color:14692683,ms:2000}}",
                "crux telegraph circle at %location% with radius %number% for %number% to %players%", at, 5, 2000, ann},
            {model, "crux model %string% on %entity%", "golem", mob},
            {"{t:shake,strength:0.8,ticks:15}", "crux shake %players% with strength %number%", ann, 0.8},
            {"{t:track,id:q1}", "crux track %string% for %players%", "q1", ann},
            {"{t:style,style:{colors:{accent:16763904}}}", "crux style %string% to %players%", "accent=#FFCC00", ann},
            {"{t:sound,sound:quest.up,volume:1,pitch:1}", "crux sound %string% to %players%", "quest.up", ann},
            {"{t:waypoint,id:camp,x:1,y:2,z:3,label:Camp,color:16765514}", waypoint, "Camp", at, "camp", ann},
            {"{t:clearMarker,id:camp}", waypoint, "", at, "camp", ann},
            {"{t:highlight,entity:" + id + ",color:16747008,range:64}", highlight, mob, "#ff8a00", ann},
            {"{t:clearHighlight,entity:" + id + "}", highlight, mob, "", ann}};
        // Runs every effect before checking, so Ann's messages must arrive in table order.
        for (Object[] row : table) Skript.effect((String) row[1], Arrays.copyOfRange(row, 2, row.length));
        received(ann, Arrays.stream(table).map(row -> (String) row[0]).toArray(String[]::new));
        // Bob gets only the model message, the one effect that names an entity instead of a player
        // list.
        received(players.get(1), model);
        assertEquals(List.of(plugin), Skript.ADDONS);
        // Exactly three events are registered with Skript, each under its own pattern.
        assertEquals(Map.of("crux key", CruxEvents.Key.class, "crux choice", CruxEvents.Choice.class, "crux text", CruxEvents.Text.class),
                Skript.EVENTS);
        List<CruxEvents.Base> events = List.of(new CruxEvents.Key(ann, "G"), new CruxEvents.Choice(ann, "d1", "2", false),
                new CruxEvents.Text(ann, "name", "Zed"));
        // Each event gives its player as the Player value and its key, choice or text as the
        // String value.
        for (CruxEvents.Base event : events) assertSame(ann, EventValues.getEventValue(event, Player.class));
        assertEquals(List.of("G", "2", "Zed"), events.stream().map(event -> EventValues.getEventValue(event, String.class)).toList());
    }

    private static String lastDialogId(Player player) {
        List<JsonObject> all = Client.of(player).api();
        // Reads the id of the dialog in the newest message; it fails if that message holds no
        // dialog.
        return all.get(all.size() - 1).getAsJsonObject("dialog").get("id").getAsString();
    }

    @Test
    void conversationsShowAsNumberedDialogsAndTakeAnswersAndCloses() {
        start("BetonQuest");
        Player ann = crux("Ann").get(0);
        // Seven options, of which only o2 leads on, to step next.
        Conversation.Option[] seven = IntStream.rangeClosed(1, 7)
                .mapToObj(i -> new Conversation.Option("o" + i, i == 2 ? "next" : null)).toArray(Conversation.Option[]::new);
        Conversation talk = new Conversation(() -> ann, "crux", "\u00a76Guide", Map.of("start", new Conversation.Step("Welcome", seven),
                "next", new Conversation.Step("Sure?", new Conversation.Option("yes", "last")), "last", new Conversation.Step("Bye")), "start");
        // The first screen must offer exactly six choices, o1 to o6, since arrays are compared
        // whole.
        String six = IntStream.rangeClosed(1, 6).mapToObj(i -> "{id:'" + i + "',text:o" + i + "}").collect(Collectors.joining(",", "[", "]"));
        received(ann, "{t:dialog,dialog:{npc:'\u00a76Guide',text:Welcome,choices:" + six + "},style:{colors:{accent:16763904,bg:329743}}}");
        String first = lastDialogId(ann);
        send(ann, "dialog", "dialog", first, "choice", "2");
        received(ann, "{t:dialog,dialog:{text:'Sure?',choices:[{id:'1',text:yes}]}}");
        // Both the answer and the close carry the first dialog's id, which is now stale, so
        // neither may produce any message.
        send(ann, "dialog", "dialog", first, "choice", "1");
        send(ann, "close", "screen", first);
        received(ann);
        // The same answer with the current id moves on to the last step.
        send(ann, "dialog", "dialog", lastDialogId(ann), "choice", "1");
        // The last step has no options, so a single end choice, labelled with an ellipsis, is
        // offered.
        received(ann, "{t:dialog,dialog:{text:Bye,choices:[{id:end,text:'\u2026'}]}}");
        // The conversation stays open until end is chosen.
        assertFalse(talk.isEnded());
        send(ann, "dialog", "dialog", lastDialogId(ann), "choice", "end");
        assertTrue(talk.isEnded());
        Conversation other = new Conversation(() -> ann, "crux", "Smith", Map.of("start", new Conversation.Step("Hm",
                new Conversation.Option("ok", null))), "start");
        // Closing the new dialog with its current id ends that conversation, and a closeScreen
        // follows its dialog.
        send(ann, "close", "screen", lastDialogId(ann));
        assertTrue(other.isEnded());
        received(ann, "{t:dialog,dialog:{npc:Smith,text:Hm,choices:[{id:'1',text:ok}]}}", "{t:closeScreen}");
    }

    private static void cast(String line, SkillMetadata data, Entity target) {
        ITargetedEntitySkill skill = (ITargetedEntitySkill) MythicMechanicLoadEvent.load(line);
        // Each mechanic must report SUCCESS against its target.
        assertEquals(SkillResult.SUCCESS, skill.castAtEntity(data, BukkitAdapter.adapt(target)));
    }

    @Test
    void mechanicsReachCruxPlayersInRangeWithDefaultsAndColourFallback() {
        start("MythicMobs");
        List<Player> players = crux("Ann", "Bob");
        Player ann = players.get(0);
        World world = ann.getWorld();
        // Bob is moved to x 40.5, far from the golem at 2.5: he still gets the model, state and
        // telegraph, but none of the text, bar or effect.
        players.get(1).teleport(new Location(world, 40.5, 4, 0.5));
        Mob golem = world.spawn(new Location(world, 2.5, 4, 0.5, 90, 0), Mob.class);
        // Health 10 is what the overlay reports as hp 0.5.
        golem.setHealth(10);
        SkillMetadata data = new SkillMetadata(BukkitAdapter.adapt(golem));
        // A mechanic name Crux does not know loads as null.
        assertNull(MythicMechanicLoadEvent.load("Other{a=1}"));
        // Only one entityModel message is expected, the one naming golem at scale 1.5. The
        // telegraph's colour "#zz" is not valid hex, and the expected message carries 14692683 in
        // its place.
        for (String line : List.of("CruxModel{}", "cruxmodel{model=golem;scale=1.5}", "CruxState{}",
                "CruxTelegraph{shape=cone;angle=60;len=8;id=stomp;color=#zz}", "CruxText{t=&cBoss;ms=1500}", "CruxBar{t=Golem;color=FF0000}"))
            cast(line, data, golem);
        ((ITargetedLocationSkill) MythicMechanicLoadEvent.load("CruxEffect{type=beam;r=3;color=#00FF00;n=10;range=8}"))
                .castAtLocation(data, BukkitAdapter.adapt(new Location(world, 1.5, 4, 0.5)));
        cast("CruxShake{s=0.4}", data, ann);
        cast("CruxSubtitle{t=Run}", data, ann);
        int id = golem.getEntityId();
        // The telegraph takes x, y, z and yaw 90 from the golem, and r 4, w 2 and ms 1500 are
        // filled in since the line leaves them out.
        String[] all = {"{t:entityModel,entity:" + id + ",model:golem,state:idle,replace:false,scale:1.5}",
            "{t:entityModelState,entity:" + id + ",state:idle}",
            "{t:telegraph,telegraph:{id:stomp,shape:cone,x:2.5,y:4,z:0.5,r:4,yaw:90,angle:60,len:8,w:2,color:14692683,ms:1500}}"};
        received(players.get(1), all);
        // The floating text sits 2.1 above the golem and keeps "&cBoss" as given. "FF0000" without
        // '#' still parses to barColor 16711680. The beam starts one block above the golem. Shake
        // ticks default to 15 and subtitle ms to 3000.
        received(ann, all[0], all[1], all[2], "{t:floatingText,x:2.5,y:6.1,z:0.5,text:'&cBoss',color:16768341,ms:1500}",
                "{t:overlay,entity:" + id + ",text:Golem,color:16777215,hp:0.5,barColor:16711680}",
                "{t:effect,type:beam,x:1.5,y:4,z:0.5,fromX:2.5,fromY:5,fromZ:0.5,r:3,color:65280,n:10}",
                "{t:shake,strength:0.4,ticks:15}", "{t:subtitle,text:Run,ms:3000}");
    }
}
