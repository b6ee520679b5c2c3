/*
 * Connects MythicMobs skill lines to the Crux client API: when MythicMobs loads a mechanic whose
 * name matches one of the Crux names, the listener builds a record from that line's options and
 * registers it. Each record reads its options once, at load time. On each cast it resolves the
 * target, asks api() for the live API and, if the API is present, sends a model, state, telegraph,
 * effect, text, bar, shake or subtitle call. Location-based mechanics send only to Crux players
 * returned by near() for the chosen centre, while model and state calls go by entity id and shake
 * and subtitle go by the target's UUID.
 */
package crux.server.bukkit;

import crux.api.CruxApi;
import crux.api.CruxRpg;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.ITargetedLocationSkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.events.MythicMechanicLoadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * {@link CruxApi} ↔ MythicMobs 연동. {@link MythicMechanicLoadEvent} 리스너로 mechanic 을 등록한다.
 *
 * <p>mechanic 8 종 — 모두 "목표 있는 mechanic" ({@code ITargetedEntitySkill} / {@code ITargetedLocationSkill})
 * 로 구현, 스킬 라인의 {@code @타겟} 에 결합된다:
 * <pre>
 * - CruxModel{model="boss_golem",replace=false,scale=1.5}                   @self
 * - CruxState{state="attack"}                                             @self
 * - CruxTelegraph{shape=cone,angle=60,len=8,ms=1500,id=stomp}              @self
 * - CruxEffect{type=ring,r=6,color=#E0120B,n=60}                          @self
 * - CruxText{t="&amp;c&amp;l보스 등장!",color=#FFAA55,ms=1500,range=32}             @self
 * - CruxBar{t="&amp;l폭주 1단계",color=#E0120B,range=32}                          @self
 * - CruxShake{s=0.4,t=15}                                                  @self
 * - CruxSubtitle{t="드래곤의 분노",ms=3000}                                        @self
 * </pre>
 *
 * <p>공통 옵션:
 * <ul>
 *   <li>{@code color} / {@code c} — 24-bit hex ({@code #RRGGBB} 또는 {@code RRGGBB}). 없거나 잘못되면 mechanic 별 디폴트.</li>
 *   <li>{@code range} (CruxTelegraph/CruxEffect/CruxText/CruxBar) — 중심에서 이 반경 안의 {@code cruxPlayers} 에게만
 *       송신. 미지정 시 CruxTelegraph/CruxEffect 48 블록, CruxText/CruxBar 32 블록.</li>
 * </ul>
 */
final class CruxMythic implements Listener {

    /**
     * Only install() creates instances, so exactly one listener is registered for each call.
     */
    private CruxMythic() {}

    static void install(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(new CruxMythic(), plugin);
    }

    /**
     * Mechanic names are lowercased with Locale.ROOT, so "CruxModel" and "cruxmodel" match alike;
     * any other name falls to the empty default and is not registered here.
     */
    @EventHandler
    public void load(MythicMechanicLoadEvent e) {
        MythicLineConfig c = e.getConfig();
        switch (e.getMechanicName().toLowerCase(Locale.ROOT)) {
            case "cruxmodel" -> e.register(new Model(c));
            case "cruxstate" -> e.register(new State(c));
            case "cruxtelegraph" -> e.register(new Telegraph(c));
            case "cruxeffect" -> e.register(new Effect(c));
            case "cruxtext" -> e.register(new Text(c));
            case "cruxbar" -> e.register(new Bar(c));
            case "cruxshake" -> e.register(new Shake(c));
            case "cruxsubtitle" -> e.register(new Subtitle(c));
            default -> {}
        }
    }

    /**
     * Returns null when the API is unavailable; every mechanic checks for this and still returns
     * SUCCESS, so a cast while the API is down does nothing and raises no error.
     */
    private static CruxApi api() {
        return CruxApi.available() ? CruxApi.get() : null;
    }

    /**
     * Reads "color" or its alias "c" and strips one leading '#' before parsing base 16, so
     * "#E0120B" and "E0120B" both give 0xE0120B = 14684683; a missing, empty or unparsable value
     * (e.g. "red") falls back to def.
     */
    private static int colorOf(MythicLineConfig c, int def) {
        String s = c.getString(new String[] {"color", "c"}, null);
        if (s == null || s.isEmpty()) return def;
        try {
            return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Collects the UUIDs of online Crux players in the same world as at and within range blocks,
     * comparing squared distances to avoid a square root: range 48 gives r2 = 2304, so a player 40
     * blocks away (1600) is kept and one 50 away (2500) is not. A null location or world gives an
     * empty list, so nothing is sent.
     */
    private static List<UUID> near(CruxApi api, Location at, double range) {
        List<UUID> out = new ArrayList<>();
        if (at == null || at.getWorld() == null) return out;
        double r2 = range * range;
        for (UUID id : api.cruxPlayers().keySet()) {
            Player p = Bukkit.getPlayer(id);
            // The world check comes first because Bukkit's distanceSquared throws when the two
            // locations are in different worlds.
            if (p != null && p.getWorld().equals(at.getWorld()) && p.getLocation().distanceSquared(at) <= r2) {
                out.add(id);
            }
        }
        return out;
    }

    /** 타겟 엔티티에 모델을 부착한다(초기 state 는 idle). */
    private record Model(String model, boolean replace, float scale) implements ITargetedEntitySkill {
        Model(MythicLineConfig c) {
            this(c.getString(new String[] {"model", "m"}, ""),
                    c.getBoolean(new String[] {"replace", "r"}, false),
                    c.getFloat(new String[] {"scale", "s"}, 1f));
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            CruxApi api = api();
            // An empty model name, which is also the default, turns the cast into a no-op.
            if (api != null && !model.isEmpty()) {
                api.entityModelAll(target.getEntityId(), model, "idle", replace, scale);
            }
            return SkillResult.SUCCESS;
        }
    }

    /** 엔티티에 부착된 모델의 state 전환(idle/attack/hit/...). */
    private record State(String state) implements ITargetedEntitySkill {
        State(MythicLineConfig c) {
            this(c.getString(new String[] {"state", "s"}, "idle"));
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            CruxApi api = api();
            if (api != null) api.entityModelStateAll(target.getEntityId(), state);
            return SkillResult.SUCCESS;
        }
    }

    /** 텔레그래프 시전: shape=circle/cone/rect, r/angle/len/w/ms/color, id(비우면 자동). */
    private record Telegraph(String shape, float r, float angle, float len, float w, long ms, int color, double range,
                             String id)
            implements ITargetedLocationSkill, ITargetedEntitySkill {
        Telegraph(MythicLineConfig c) {
            this(c.getString(new String[] {"shape"}, "circle"),
                    c.getFloat(new String[] {"r", "radius"}, 4f),
                    c.getFloat(new String[] {"angle", "a"}, 90f),
                    c.getFloat(new String[] {"len", "length"}, 8f),
                    c.getFloat(new String[] {"w", "width"}, 2f),
                    c.getInteger(new String[] {"ms"}, 1500),
                    colorOf(c, 0xE0314B),
                    c.getFloat(new String[] {"range"}, 48f),
                    c.getString(new String[] {"id"}, ""));
        }

        @Override
        public SkillResult castAtLocation(SkillMetadata data, AbstractLocation target) {
            CruxApi api = api();
            if (api == null) return SkillResult.SUCCESS;
            Location at = BukkitAdapter.adapt(target);
            // 시전자 yaw 로 방향 보정 — 시전자 엔티티가 없으면 0.
            Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
            float yaw = caster != null ? caster.getLocation().getYaw() : 0f;
            // With no id given, an id is built from the low 24 bits of System.nanoTime in base 36
            // with an "m" prefix; if those bits were 0xFFFFFF (16777215), the id would be
            // "m9zldr".
            String tid = id.isEmpty() ? "m" + Long.toString(System.nanoTime() & 0xFFFFFFL, 36) : id;
            // The shape's yaw comes from the caster, not from the target, so a cone or rect points
            // the way the caster faces.
            CruxRpg.Telegraph t = new CruxRpg.Telegraph(
                    tid, shape, at.getX(), at.getY(), at.getZ(),
                    r, yaw, angle, len, w, color, ms);
            for (UUID v : near(api, at, range)) api.telegraph(v, t);
            return SkillResult.SUCCESS;
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            // An entity target is turned into its location, so both target kinds share one code
            // path.
            return castAtLocation(data, target.getLocation());
        }
    }

    /** 위치 VFX 1회: type, r, color, n, range. */
    private record Effect(String type, float r, int color, int n, double range)
            implements ITargetedLocationSkill, ITargetedEntitySkill {
        Effect(MythicLineConfig c) {
            this(c.getString(new String[] {"type", "t"}, "ring"),
                    c.getFloat(new String[] {"r", "radius"}, 2f),
                    colorOf(c, 0xE0314B),
                    c.getInteger(new String[] {"n", "amount"}, 40),
                    c.getFloat(new String[] {"range"}, 48f));
        }

        @Override
        public SkillResult castAtLocation(SkillMetadata data, AbstractLocation target) {
            CruxApi api = api();
            if (api == null) return SkillResult.SUCCESS;
            Location at = BukkitAdapter.adapt(target);
            Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
            // The effect's source point is one block above the caster's feet, or the target point
            // itself when there is no caster entity.
            Location from = caster != null ? caster.getLocation().add(0, 1, 0) : at;
            for (UUID v : near(api, at, range)) {
                api.effect(v, type,
                        at.getX(), at.getY(), at.getZ(),
                        from.getX(), from.getY(), from.getZ(),
                        r, color, n);
            }
            return SkillResult.SUCCESS;
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            return castAtLocation(data, target.getLocation());
        }
    }

    /** 타겟 머리 위 floating text (데미지 숫자/스킬명). */
    private record Text(PlaceholderString text, int color, int ms, double range) implements ITargetedEntitySkill {
        Text(MythicLineConfig c) {
            this(c.getPlaceholderString(new String[] {"text", "t"}, ""),
                    colorOf(c, 0xFFDD55),
                    c.getInteger(new String[] {"ms"}, 900),
                    c.getFloat(new String[] {"range"}, 32f));
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            CruxApi api = api();
            Entity e = BukkitAdapter.adapt(target);
            if (api == null || e == null) return SkillResult.SUCCESS;
            // Placeholders are resolved once per cast against this target, so every nearby viewer
            // gets the same string.
            String s = text.get(data, target);
            // The text sits 0.3 blocks above the top of the entity's bounding box; for an entity
            // 2.0 high standing at y=64, it appears at y=66.3.
            Location at = e.getLocation().add(0, e.getHeight() + 0.3, 0);
            for (UUID v : near(api, at, range)) {
                api.floatingText(v, at.getX(), at.getY(), at.getZ(), s, color, ms);
            }
            return SkillResult.SUCCESS;
        }
    }

    /** 타겟 엔티티의 체력 오버레이 바. color=0xRRGGBB, 체력 최대치가 0 이하면 비율 -1. */
    private record Bar(PlaceholderString text, int color, double range) implements ITargetedEntitySkill {
        Bar(MythicLineConfig c) {
            this(c.getPlaceholderString(new String[] {"text", "t"}, ""),
                    colorOf(c, 0xE0314B),
                    c.getFloat(new String[] {"range"}, 32f));
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            CruxApi api = api();
            Entity e = BukkitAdapter.adapt(target);
            // Targets that are not living entities have no health to show, so the cast ends
            // without sending anything.
            if (api == null || !(e instanceof LivingEntity le)) return SkillResult.SUCCESS;
            double max = le.getMaxHealth();
            // The ratio is current health over maximum health: 150 of 300 gives 0.5. A maximum of
            // zero or less sends -1 instead of dividing.
            float hp = max <= 0 ? -1f : (float) (le.getHealth() / max);
            String s = text.get(data, target);
            for (UUID v : near(api, le.getLocation(), range)) {
                // The text colour is fixed at white, while the configured color is passed as the
                // last argument, which this file's doc comment describes as the bar colour.
                api.overlay(v, le.getEntityId(), s, 0xFFFFFF, hp, color);
            }
            return SkillResult.SUCCESS;
        }
    }

    /** 타겟 화면 셰이크. s=강도, ticks=지속 ticks. */
    private record Shake(float s, int ticks) implements ITargetedEntitySkill {
        Shake(MythicLineConfig c) {
            this(c.getFloat(new String[] {"s", "strength"}, 0.5f),
                    c.getInteger(new String[] {"ticks", "t"}, 15));
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            CruxApi api = api();
            // Sent by the target's UUID without any range filter, so only that one id is
            // addressed.
            if (api != null) api.shake(target.getUniqueId(), s, ticks);
            return SkillResult.SUCCESS;
        }
    }

    /** 타겟 화면 subtitle. ms=표시 시간. */
    private record Subtitle(PlaceholderString text, int ms) implements ITargetedEntitySkill {
        Subtitle(MythicLineConfig c) {
            this(c.getPlaceholderString(new String[] {"text", "t"}, ""),
                    c.getInteger(new String[] {"ms"}, 3000));
        }

        @Override
        public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
            CruxApi api = api();
            // As with Shake, this goes to the target's UUID alone, with placeholders resolved
            // against the current cast.
            if (api != null) api.subtitle(target.getUniqueId(), text.get(data, target), ms);
            return SkillResult.SUCCESS;
        }
    }
}
