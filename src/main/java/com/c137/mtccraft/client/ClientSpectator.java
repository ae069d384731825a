package com.c137.mtccraft.client;

import com.c137.mtccraft.game.BattleHeat;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.ai.Group;
import com.c137.mtccraft.network.MatchStatusPacket;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.SpectateWarpPacket;
import com.c137.mtccraft.network.SpectatorTargetsPacket;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Vector3f;

/**
 * Everything spectators see that players do not. The server sorts out the
 * ordering and the rights; here it is pure presentation: cycling the eyes
 * between warriors, jumps to where a clash is happening, and the alert boxes
 * that say so.
 */
public final class ClientSpectator {

    /** The most recent target packet. */
    private static SpectatorTargetsPacket last;

    /**
     * Cached copy of last.targets(), kept even after the packet goes stale so the selection can be
     * matched against the next one.
     */
    private static List<SpectatorTargetsPacket.Target> targets = List.of();
    private static long receivedAt;
    private static int selected;

    /** Alerts show this long, stay markable a little longer, and the same clash stays quiet for QUIET_MS. */
    private static final long SHOW_MS = 7_000L;
    private static final long MARK_MS = 9_000L;
    private static final long QUIET_MS = 30_000L;
    private static final int MAX_ALERTS = 3;
    /** Distance from the flag counted as "at the flag" in the headline. */
    private static final int NEAR_FLAG = 150;
    /** Units this close to a clash are counted as taking part. */
    private static final int COUNT_RADIUS = 96;

    record Alert(BattleHeat.Zone zone, Component line1, Component line2, long at) {}
    private static final Deque<Alert> alerts = new ArrayDeque<>();
    private static final Map<Long, Long> seenAt = new HashMap<>();

    private ClientSpectator() {}

    /**
     * The selection is carried over by side and role, not by index, because the server may reorder
     * or drop groups between packets.
     */
    public static void apply(SpectatorTargetsPacket msg) {
        SpectatorTargetsPacket.Target was = current();
        last = msg;
        targets = msg.targets();
        receivedAt = System.currentTimeMillis();
        // Stay on the same group if it is still in the list.
        if (was != null) {
            selected = 0;
            for (int i = 0; i < targets.size(); i++) {
                SpectatorTargetsPacket.Target t = targets.get(i);
                // No break here, so if several targets share a side and role the last match wins.
                if (t.side() == was.side() && t.role() == was.role()) selected = i;
            }
        }
        // Covers a shorter list and the case where the old target vanished; the index falls back
        // to the first entry.
        if (selected >= targets.size()) selected = 0;

        // Alert fresh clashes. Re-armed after the quiet period so a long battle
        // alerts once, not every second, and a new one still gets through.
        long now = receivedAt;
        Minecraft mc = Minecraft.m_91087_();
        boolean announced = false;
        for (BattleHeat.Zone z : msg.zones()) {
            // The timestamp is refreshed even when the alert is suppressed. A clash that keeps
            // reporting therefore stays quiet until it has been absent for QUIET_MS.
            Long seen = seenAt.put(z.key(), now);
            if (seen != null && now - seen < QUIET_MS) continue;
            // Checked after seenAt is updated, so clashes seen while not spectating are still
            // marked and do not burst out on switching to spectator.
            if (mc.f_91074_ == null || !mc.f_91074_.m_5833_()) continue;
            alerts.addFirst(new Alert(z, headline(z), sides(z, msg.units()), now));
            while (alerts.size() > MAX_ALERTS) alerts.removeLast();
            announced = true;
        }
        // Entries older than twice the quiet period are dropped so the map does not grow over a
        // long match. They are well past re-arming anyway.
        seenAt.values().removeIf(t -> now - t > QUIET_MS * 2);
        // Two sounds at most per packet, however many new clashes it brought.
        if (announced) {
            mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12208_.m_203334_(), 0.7F, 1.0F));
            mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12210_.m_203334_(), 0.8F, 0.8F));
        }
    }

    public static void reset() {
        last = null;
        targets = List.of();
        alerts.clear();
        seenAt.clear();
        selected = 0;
    }

    /** Fresh for five seconds, nothing otherwise, and nothing outside spectating. */
    @Nullable
    static SpectatorTargetsPacket latest() {
        Minecraft mc = Minecraft.m_91087_();
        if (last == null || mc.f_91074_ == null || !mc.f_91074_.m_5833_()) return null;
        // Targets older than five seconds count as gone, so the HUD does not show a server that
        // stopped sending.
        return System.currentTimeMillis() - receivedAt > 5_000 ? null : last;
    }

    public static List<SpectatorTargetsPacket.Target> targets() {
        return latest() == null ? List.of() : targets;
    }

    static List<BattleHeat.Zone> zones() {
        SpectatorTargetsPacket p = latest();
        return p == null ? List.of() : p.zones();
    }

    private static SpectatorTargetsPacket.Target current() {
        return selected < targets.size() ? targets.get(selected) : null;
    }

    public static int selected() { return selected; }

    // --- input ----------------------------------------------------------

    static void tick() {
        List<SpectatorTargetsPacket.Target> list = targets();
        while (ClientSetup.SPEC_NEXT.m_90859_())
            if (!list.isEmpty()) selected = (selected + 1) % list.size();
        while (ClientSetup.SPEC_PREV.m_90859_())
            if (!list.isEmpty()) selected = (selected + list.size() - 1) % list.size();
        while (ClientSetup.SPEC_GO.m_90859_())
            if (!list.isEmpty()) go(list.get(selected), false);
        while (ClientSetup.SPEC_FOLLOW.m_90859_())
            if (!list.isEmpty()) go(list.get(selected), true);
        while (ClientSetup.SPOT.m_90859_()) {
            BattleHeat.Zone z = newestClash();
            if (z != null) goTo(z.at());
        }
        while (ClientSetup.TACTICAL.m_90859_())
            Minecraft.m_91087_().m_91152_(new SpectatorWarpScreen());
    }

    /** The clash whose alert is on screen, else the first one listed. */
    @Nullable
    private static BattleHeat.Zone newestClash() {
        List<BattleHeat.Zone> now = zones();
        for (Alert a : alerts)
            for (BattleHeat.Zone z : now)
                if (z.key() == a.zone.key()) return z;
        return now.isEmpty() ? null : now.get(0);
    }

    /** Selects a target without warping. */
    static void select(int i) { selected = i; }

    /** Jump the camera onto a warrior. Follow rides along; otherwise the camera stays free. */
    static void go(SpectatorTargetsPacket.Target t, boolean follow) {
        ModNetwork.CHANNEL.sendToServer(
                new SpectateWarpPacket(t.entity(), t.pos(), follow && t.entity() >= 0));
    }

    static void goTo(BlockPos at) {
        // -1 marks a warp to a position with no entity to attach to.
        ModNetwork.CHANNEL.sendToServer(new SpectateWarpPacket(-1, at, false));
    }

    // --- labels ---------------------------------------------------------

    /** The HQ of a side, or a group with its role, tanks and men. */
    static Component label(SpectatorTargetsPacket.Target t) {
        Component side = Component.m_237115_("team.mtccraft." + t.side().id).m_130940_(t.side().chat);
        if (t.role() < 0) return Component.m_237110_("spectate.mtccraft.hq", side);
        // Role indices past the known roles are clamped to the last one rather than throwing.
        String role = Group.Role.values()[Math.min(t.role(), Group.Role.values().length - 1)]
                .name().toLowerCase();
        return Component.m_237110_("spectate.mtccraft.group", t.name(),
                Component.m_237115_("role.mtccraft.group_" + role), t.tanks(), t.men());
    }

    static Component headline(BattleHeat.Zone z) {
        // Name the flag if we are on it; otherwise say which way it is from the middle.
        MatchStatusPacket status = ClientMatchState.get();
        // The comparison is against the squared distance, so the 150-block radius becomes 22500.
        String flag = null; double best = NEAR_FLAG * (double) NEAR_FLAG;
        if (status != null) for (MatchStatusPacket.FlagInfo f : status.flags()) {
            double d = f.pos().m_123331_(z.at());
            if (d < best) { best = d; flag = f.name(); }
        }
        Component where;
        if (flag != null) {
            where = Component.m_237110_("spectate.mtccraft.clash_near", flag);
        } else {
            SpectatorTargetsPacket p = last;
            int dx = z.at().m_123341_() - (p == null ? 0 : p.cx());
            int dz = z.at().m_123343_() - (p == null ? 0 : p.cz());
            // radians to degrees, then into one of eight compass sectors
            int octant = Math.floorMod(Math.round((float) (Mth.m_14136_(dx, -dz) * 57.2957763671875) / 45f), 8);
            where = Math.abs(dx) + Math.abs(dz) < NEAR_FLAG
                    ? Component.m_237115_("spectate.mtccraft.clash_centre")
                    : Component.m_237110_("spectate.mtccraft.clash_dir",
                    Component.m_237115_("dir.mtccraft." + octant));
        }
        return Component.m_237113_("\u2694 ").m_7220_(where);
    }

    static Component sides(BattleHeat.Zone z, List<SpectatorTargetsPacket.Dot> units) {
        // Counts tanks and men afoot within COUNT_RADIUS of the clash; carriers are skipped.
        int[] tanks = new int[3], men = new int[3];
        // Computed as a long so the squared distances below cannot overflow int.
        long r2 = COUNT_RADIUS * (long) COUNT_RADIUS;
        for (SpectatorTargetsPacket.Dot d : units) {
            long dx = d.x() - z.at().m_123341_(), dz = d.z() - z.at().m_123343_();
            if (dx * dx + dz * dz > r2 || d.side() < 0 || d.side() > 2) continue;
            if (d.tank()) tanks[d.side()]++;
            else if (!d.carrier()) men[d.side()]++;
        }
        return Component.m_237110_("spectate.mtccraft.clash_sides",
                Component.m_237110_("spectate.mtccraft.strength",
                        Component.m_237115_("team.mtccraft.red"), tanks[1], men[1]).m_130940_(TankTeam.RED.chat),
                Component.m_237110_("spectate.mtccraft.strength",
                        Component.m_237115_("team.mtccraft.blue"), tanks[2], men[2]).m_130940_(TankTeam.BLUE.chat));
    }

    static int colour(BattleHeat.Zone z) {
        // sides is a bit mask with one bit per team ordinal. Both bits set gives orange, one gives
        // that team's colour, and none gives yellow.
        boolean red = (z.sides() & (1 << TankTeam.RED.ordinal())) != 0;
        boolean blue = (z.sides() & (1 << TankTeam.BLUE.ordinal())) != 0;
        return red && blue ? 0xFFFF8030 : red ? 0xFFFF5050 : blue ? 0xFF5099FF : 0xFFFFD040;
    }

    // --- HUD ------------------------------------------------------------

    /** The target switcher, the current label, the key hint and the clash alerts. */
    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        List<SpectatorTargetsPacket.Target> list = targets();
        // Hidden while any screen is open or the HUD is toggled off.
        if (list.isEmpty() || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;

        // The switcher sits above the hotbar position, one row per side.
        int y = height - 46;
        for (TankTeam side : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            int total = 0;
            for (SpectatorTargetsPacket.Target t : list)
                if (t.side() == side) total += font.m_92852_(chip(t)) + 8;
            int x = (width - total) / 2;
            for (int i = 0; i < list.size(); i++) {
                SpectatorTargetsPacket.Target t = list.get(i);
                if (t.side() != side) continue;
                Component c = chip(t);
                int w = font.m_92852_(c) + 4;
                boolean on = i == selected;
                g.m_280509_(x, y - 2, x + w, y + 10, on ? 0xC0FFFFFF : 0x80000000);
                g.m_280614_(font, c, x + 2, y, on ? 0xFF000000 : t.colour(), false);
                x += w + 4;
            }
            y += 14;
        }
        SpectatorTargetsPacket.Target cur = current();
        if (cur != null) g.m_280653_(font, label(cur), width / 2, height - 62, 0xFFFFFFFF);
        g.m_280653_(font, Component.m_237115_("spectate.mtccraft.keys"),
                width / 2, height - 16, 0xFFAAAAAA);
        renderAlerts(g, font, width, height, SpectatorMinimap.bottom() + 6);
    }

    /** Alert boxes on the right, and a marker over each clash in view. */
    private static void renderAlerts(GuiGraphics g, Font font, int width, int height, int top) {
        long now = System.currentTimeMillis();
        // Alerts stay in the deque until MARK_MS, past their SHOW_MS display. Until then
        // newestClash can still pick them and the key hint stays visible.
        alerts.removeIf(a -> now - a.at > MARK_MS);
        int y = top;
        for (Alert a : alerts) {
            long age = now - a.at;
            if (age > SHOW_MS) continue;
            // Fades out over the last second: at 6.5s old the fade is 0.5.
            float fade = age > SHOW_MS - 1_000 ? (SHOW_MS - age) / 1_000f : 1f;
            // The floor of 8 keeps alpha above zero, since text with very low alpha may be drawn
            // opaque.
            int alpha = Math.max(8, (int) (fade * 255)) << 24;
            int c = colour(a.zone);
            int w = Math.max(font.m_92852_(a.line1), font.m_92852_(a.line2)) + 10;
            int x = width - w - 6;
            if (age < 250) x += (int) ((250 - age) / 250f * (w + 6)); // slides on
            g.m_280509_(x, y, x + w, y + 22, (int) (fade * 0xB0) << 24);
            g.m_280509_(x, y, x + 2, y + 22, alpha | (c & 0xFFFFFF));
            g.m_280430_(font, a.line1, x + 6, y + 2, alpha | (c & 0xFFFFFF));
            g.m_280430_(font, a.line2, x + 6, y + 12, alpha | 0xDDDDDD);
            y += 25;
        }
        if (!alerts.isEmpty()) {
            Component hint = Component.m_237115_("spectate.mtccraft.clash_key");
            g.m_280430_(font, hint, width - font.m_92852_(hint) - 8, y, 0xFFAAAAAA);
        }

        // The spot itself: a diamond at the fight, labelled with distance.
        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 eye = cam.m_90583_();
        Vector3f look = cam.m_253058_(), up = cam.m_253028_(), left = cam.m_252775_();
        // This is the projection scale: cot(fov/2), with the FOV in degrees converted to radians.
        double f = 1.0 / Math.tan(mc.f_91066_.m_231837_().m_231551_() * 0.017453292F / 2.0F);
        for (BattleHeat.Zone z : zones()) {
            Vec3 rel = Vec3.m_82539_(z.at()).m_82520_(0, 4, 0).m_82546_(eye);
            double dist = rel.m_165924_();
            if (dist < 24) continue; // close enough to see it with your own eyes
            double depth = rel.f_82479_ * look.x() + rel.f_82480_ * look.y() + rel.f_82481_ * look.z();
            // Points behind or on the camera plane are skipped, which also avoids dividing by
            // zero.
            if (depth < 0.1) continue;
            double sx = rel.f_82479_ * left.x() + rel.f_82480_ * left.y() + rel.f_82481_ * left.z();
            double sy = rel.f_82479_ * up.x() + rel.f_82480_ * up.y() + rel.f_82481_ * up.z();
            // Both axes are scaled by the height, since the vertical FOV sets the scale. Minus sx
            // because the left axis points left on screen.
            int px = (int) (width / 2.0 - sx / depth * f * height / 2.0);
            int py = (int) (height / 2.0 - sy / depth * f * height / 2.0);
            if (px < 8 || px > width - 8 || py < 8 || py > height - 8) continue;
            int c = colour(z);
            // Toggles every 300 ms.
            boolean blink = (now / 300) % 2 == 0;
            SpotAlerts.diamond(g, px, py, 5, blink ? c : (c & 0xFFFFFF) | 0x90000000);
            g.m_280137_(font, "\u2694 " + (int) Math.round(dist) + "m", px, py + 8, c);
        }
    }

    /** Short chip text: HQ, or the group's name. */
    private static Component chip(SpectatorTargetsPacket.Target t) {
        return Component.m_237113_(t.role() < 0 ? "HQ" : t.name());
    }

}
