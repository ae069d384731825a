/*
 * Keeps the last few spot alerts built from SpotAlertPacket messages and draws them two ways. A
 * sliding, fading text column appears in the top-right corner, and a blinking diamond with a
 * distance label marks each contact, pinned to the screen edge when the contact is off-screen. add
 * pushes the newest alert to the front and plays a sound. render prunes alerts older than MARK_MS,
 * shows text only for the first SHOW_MS and marks all remaining alerts. recent() returns the same
 * marked set without pruning.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.network.SpotAlertPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Vector3f;

/**
 * Spotted contacts, shown on the HUD and marked in the world. Alerts expire
 * on their own.
 */
public final class SpotAlerts {

    private SpotAlerts() {}

    private static final int MAX = 4;

    /**
     * Text rows disappear after 6 s and world markers after 8 s, so a contact stays marked for 2 s
     * after its row has gone.
     */
    private static final long SHOW_MS = 6_000;
    private static final long MARK_MS = 8_000;

    public record Alert(SpotAlertPacket info, long at) {
        Vec3 pos() { return Vec3.m_82539_(info.at()); }

        int colour() {
            // The tank and anti_tank kinds get their own colours; any other kind falls back to
            // yellow.
            return switch (info.kind()) {
                case "tank" -> 0xFFFF5040;
                case "anti_tank" -> 0xFFFFA030;
                default -> 0xFFFFE060;
            };
        }
    }

    private static final Deque<Alert> alerts = new ArrayDeque<>();

    public static void add(SpotAlertPacket info) {
        alerts.addFirst(new Alert(info, System.currentTimeMillis()));
        while (alerts.size() > MAX) alerts.removeLast();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12210_.m_203334_(),
                info.kind().equals("tank") ? 1.2f : 1.6f, 0.9f));
    }

    public static void reset() {
        alerts.clear();
    }

    public static List<Alert> recent() {
        long now = System.currentTimeMillis();
        List<Alert> out = new ArrayList<>();
        // Filters by age without removing anything; render does the pruning.
        for (Alert a : alerts) if (now - a.at < MARK_MS) out.add(a);
        return out;
    }

    // ── HUD ────────────────────────────────────────────────────────────────

    static Component headline(SpotAlertPacket info) {
        // A tank alert with a non-empty model names it through TankSpecs; otherwise the
        // translation key is built from the kind, so each kind needs an alert.mtccraft.<kind>
        // entry.
        Component what = info.kind().equals("tank") && !info.model().isEmpty()
                ? Component.m_237110_("alert.mtccraft.tank",
                        Component.m_237113_(TankSpecs.byId(info.model()).name()), info.count())
                : Component.m_237110_("alert.mtccraft." + info.kind(), info.count());
        return Component.m_237113_("\u26A0 ").m_7220_(what);        // ⚠
    }

    private static Component detail(SpotAlertPacket info, Vec3 from) {
        Vec3 d = Vec3.m_82539_(info.at()).m_82546_(from);
        int dist = (int) Math.round(d.m_165924_());
        // 0 is north, clockwise - the same convention a compass has.
        int dir = Math.floorMod(Math.round((float) (Mth.m_14136_(d.f_82479_, -d.f_82481_) * 57.2957763671875) / 45f), 8);
        Component who = Component.m_237115_("spotter.mtccraft." + info.spotter());
        // A non-empty group is appended after the spotter's name, separated by a comma.
        if (!info.group().isEmpty()) who = who.m_6881_().m_130946_(", " + info.group());
        return Component.m_237110_("alert.mtccraft.detail", who, dist,
                Component.m_237115_("dir.mtccraft." + dir));
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || alerts.isEmpty()) return;
        long now = System.currentTimeMillis();
        alerts.removeIf(a -> now - a.at > MARK_MS);
        Font font = mc.f_91062_;
        Vec3 me = mc.f_91074_.m_20182_();

        // The column, top-right, sliding in and fading out as alerts come and go.
        int y = 30;
        for (Alert a : alerts) {
            long age = now - a.at;
            if (age > SHOW_MS) continue;
            // Fades over the last second shown: at age 5500 ms, fade is 0.5 and alpha is 127, and
            // alpha never drops below 8.
            float fade = age > SHOW_MS - 1000 ? (SHOW_MS - age) / 1000f : 1f;
            int alpha = (Math.max(8, (int) (fade * 255)) << 24);
            Component l1 = headline(a.info), l2 = detail(a.info, me);
            int bw = Math.max(font.m_92852_(l1), font.m_92852_(l2)) + 10;
            int x = w - bw - 6;
            // Slides in from the right over the first 250 ms: at age 0 the offset is bw + 6, which
            // puts the box's left edge at w, and at 125 ms the offset is half that.
            if (age < 250) x += (int) ((250 - age) / 250f * (bw + 6));
            // The background alpha goes from 0xB0 down to 0 with fade, without the floor of 8 used
            // for text.
            g.m_280509_(x, y, x + bw, y + 22, (int) (fade * 0xB0) << 24);
            g.m_280509_(x, y, x + 2, y + 22, alpha | (a.colour() & 0xFFFFFF));
            g.m_280430_(font, l1, x + 6, y + 2, alpha | (a.colour() & 0xFFFFFF));
            g.m_280430_(font, l2, x + 6, y + 12, alpha | 0xDDDDDD);
            // Each alert takes 22 pixels plus a 3-pixel gap, starting at y 30.
            y += 25;
        }

        Camera cam = mc.f_91063_.m_109153_();
        Vec3 cp = cam.m_90583_();
        Vector3f fwd = cam.m_253058_(), up = cam.m_253028_(), left = cam.m_252775_();
        // Tangent of half the field-of-view option in radians. Both screen axes below divide by it
        // and scale by h / 2, so the pixels per unit of slope are equal horizontally and
        // vertically.
        double fovSlope = Math.tan(mc.f_91066_.m_231837_().m_231551_() * 0.017453292F * 0.5);
        for (Alert a : alerts) {
            // Markers aim 2 blocks above the alert position, measured from the camera.
            Vec3 to = a.pos().m_82520_(0, 2, 0).m_82546_(cp);
            double ahead = to.f_82479_ * fwd.x() + to.f_82480_ * fwd.y() + to.f_82481_ * fwd.z();
            double leftward = to.f_82479_ * left.x() + to.f_82480_ * left.y() + to.f_82481_ * left.z();
            double above = to.f_82479_ * up.x() + to.f_82480_ * up.y() + to.f_82481_ * up.z();
            // Points less than 0.1 ahead of the camera are never projected, which also avoids
            // dividing by a tiny or negative ahead.
            boolean onScreen = ahead > 0.1;
            int sx, sy;
            if (onScreen) {
                // Perspective projection: leftward and above of 0 put the marker at the screen
                // centre, and leftward equal to ahead * fovSlope puts it h / 2 pixels left of
                // centre.
                sx = (int) (w / 2.0 - leftward / ahead * (h / 2.0) / fovSlope);
                sy = (int) (h / 2.0 - above / ahead * (h / 2.0) / fovSlope);
                onScreen = sx > 8 && sx < w - 8 && sy > 8 && sy < h - 8;
            } else {
                sx = sy = 0;
            }
            if (!onScreen) {
                // Behind you, or off the edge: pin a marker to the screen edge in the
                // right direction rather than letting it vanish where you stand.
                double ang = Math.atan2(-above, -leftward);
                // With no sideways offset behind the camera, the angle is fixed at pi/2, which the
                // lines below place at the bottom centre.
                if (ahead <= 0.1 && Math.abs(leftward) < 0.001) ang = Math.PI / 2;
                // Pushing the point a full screen width and height out from the centre and then
                // clamping keeps the marker 12 pixels inside the edge in the direction of the
                // angle.
                sx = (int) Mth.m_14008_(w / 2.0 + Math.cos(ang) * w, 12, w - 12);
                sy = (int) Mth.m_14008_(h / 2.0 + Math.sin(ang) * h, 12, h - 12);
            }
            boolean blink = (now / 300) % 2 == 0;
            int c = a.colour();
            // Blinks every 300 ms between full colour and an alpha of 0x90.
            diamond(g, sx, sy, 5, blink ? c : (c & 0xFFFFFF) | 0x90000000);
            String d = (int) Math.round(to.m_165924_()) + "m";
            g.m_280137_(font, d, sx, sy + 8, c);
        }
    }

    static void diamond(GuiGraphics g, int cx, int cy, int r, int colour) {
        // One row per i from -r to r, each 2 * half + 1 pixels wide; r = 5 gives 11 rows, the
        // middle one 11 pixels wide.
        for (int i = -r; i <= r; i++) {
            int half = r - Math.abs(i);
            g.m_280509_(cx - half, cy + i, cx + half + 1, cy + i + 1, colour);
        }
    }
}
