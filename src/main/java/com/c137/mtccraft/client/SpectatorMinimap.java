/*
 * Draws a spectator HUD map in the top-right corner from the latest SpectatorTargetsPacket. A
 * 128x128 DynamicTexture holds terrain colours, and each frame draws markers, a camera indicator
 * and a team strength panel over it. Each render call first rebuilds the texture whenever the
 * packet's centre or half-width changes, then paints eight more terrain columns into it, then
 * draws. The map window's centre and half-width, the sweep position and the panel bottom are
 * static state shared by all methods, so one map is tracked at a time.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.game.BattleHeat;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.MatchStatusPacket;
import com.c137.mtccraft.network.SpectatorTargetsPacket;
import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The spectator minimap - a live, top-down map for spectators. Map colours
 * are read from the world itself and painted a few columns at a time,
 * costing almost nothing per frame.
 */
public final class SpectatorMinimap {

    private SpectatorMinimap() {}

    /**
     * Texture side in pixels; it is also the largest on-screen size and the divisor when spreading
     * 2 * mapHalf world blocks over the texture.
     */
    private static final int RES = 128; 
    private static final int MARGIN = 6;
    /**
     * At 8 columns per frame, the sweep over all 128 columns repeats every 16 frames.
     */
    private static final int COLUMNS_PER_FRAME = 8;

    /**
     * Colour every texel starts with until its column is painted; it stays wherever a column's
     * chunk is skipped.
     */
    private static final int UNKNOWN = 0xFF1C2418; 
    private static final int FRAME = 0xFF000000;
    private static final int GRID = 0x30FFFFFF;

    @Nullable private static DynamicTexture texture;
    @Nullable private static ResourceLocation textureId;
    /**
     * World window currently held in the texture: x from mapCx - mapHalf to mapCx + mapHalf, and z
     * likewise; mapHalf 0 means no window.
     */
    private static int mapCx, mapCz, mapHalf;
    /**
     * Next texture column paintSome will sample, kept in 0..RES-1 by the modulo in paintSome.
     */
    private static int nextColumn;

    /**
     * Y just below the strength panel after a drawn frame, or 24 when the map is hidden or reset.
     */
    private static int bottom = 24;

    /**
     * Releases the registered texture if there is one and clears the window, so the next render
     * builds a fresh one; ensureTexture also calls it before each rebuild.
     */
    public static void reset() {
        if (textureId != null) Minecraft.m_91087_().m_91097_().m_118513_(textureId);
        texture = null;
        textureId = null;
        mapHalf = 0;
        bottom = 24;
    }

    static int bottom() { return bottom; }

    /** Scales with the screen height. */
    private static int size(int screenH) {
        return Mth.m_14045_(screenH / 3, 64, RES);
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        SpectatorTargetsPacket data = ClientSpectator.latest();
        // Nothing is drawn when there is no packet, when its half-width is not positive (which
        // would give an infinite or negative scale), or when any of the other client checks fails;
        // bottom falls back to 24 so bottom() reports the unused value.
        if (data == null || data.half() <= 0 || mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.f_91073_ == null) {
            bottom = 24;
            return;
        }
        // Order matters: the texture must match this packet's window before paintSome samples
        // columns using mapCx, mapCz and mapHalf.
        ensureTexture(data);
        paintSome(mc.f_91073_);

        int size = size(screenHeight);
        int x0 = screenWidth - size - MARGIN;
        int y0 = MARGIN;
        // Screen pixels per world block: for example, a 96-pixel map with half-width 64 gives
        // 0.75.
        float scale = (float) size / (2f * mapHalf);
        Font font = mc.f_91062_;

        g.m_280509_(x0 - 2, y0 - 2, x0 + size + 2, y0 + size + 2, FRAME);
        g.m_280411_(textureId, x0, y0, size, size, 0, 0, RES, RES, RES, RES);
        // Grid lines sit at the quarter marks; for size 128 they fall at 32, 64 and 96.
        for (int i = 1; i < 4; i++) {
            int off = size * i / 4;
            g.m_280509_(x0 + off, y0, x0 + off + 1, y0 + size, GRID);
            g.m_280509_(x0, y0 + off, x0 + size, y0 + off + 1, GRID);
        }
        // Markers below can land outside the map square; this call with the map's corners is
        // paired with g.m_280618_() after the camera marker.
        g.m_280588_(x0, y0, x0 + size, y0 + size);

        long now = System.currentTimeMillis();

        for (BattleHeat.Zone z : data.zones()) {
            int cx = px(z.at().m_123341_(), x0, scale), cz = pz(z.at().m_123343_(), y0, scale);
            float pulse = (now % 1200) / 1200f;
            // Radius grows with heat up to 6 extra pixels at heat 36, plus up to 3 from the
            // 1.2-second pulse, while alpha fades from 240 to 40 as the ring expands.
            int r = 3 + Math.min(6, z.heat() / 6) + (int) (pulse * 4);
            // Worked case: at now % 1200 = 600 and heat 18, pulse is 0.5, r = 3 + 3 + 2 = 8 and
            // the alpha is 140.
            int a = (int) ((1f - pulse) * 200) + 40;
            ring(g, cx, cz, r, (a << 24) | (ClientSpectator.colour(z) & 0x00FFFFFF));
            g.m_280509_(cx - 1, cz - 1, cx + 1, cz + 1, 0xFFFFFFFF);        }

        // Non-tank units are drawn in a first pass and tanks in a second, so tank markers sit on
        // top. Carriers get a 4-pixel team square with a dark centre, and other units a single
        // pixel.
        for (SpectatorTargetsPacket.Dot d : data.units()) {
            if (d.tank()) continue;
            int ux = px(d.x(), x0, scale), uz = pz(d.z(), y0, scale);
            int col = TankTeam.byId(d.side()).color;
            if (d.carrier()) {
                g.m_280509_(ux - 2, uz - 2, ux + 2, uz + 2, col); 
                g.m_280509_(ux - 1, uz - 1, ux + 1, uz + 1, FRAME);
            } else {
                g.m_280509_(ux, uz, ux + 1, uz + 1, col);
            }
        }
        for (SpectatorTargetsPacket.Dot d : data.units()) {
            if (!d.tank()) continue;
            int ux = px(d.x(), x0, scale), uz = pz(d.z(), y0, scale);
            g.m_280509_(ux - 2, uz - 2, ux + 2, uz + 2, FRAME); 
            g.m_280509_(ux - 1, uz - 1, ux + 1, uz + 1, TankTeam.byId(d.side()).color);
        }

        for (SpectatorTargetsPacket.Target t : data.targets()) {
            // Only targets with a negative role are marked here, as white-bordered squares in
            // their side's colour.
            if (t.role() >= 0) continue;           
            int bx = px(t.pos().m_123341_(), x0, scale), bz = pz(t.pos().m_123343_(), y0, scale);
            g.m_280509_(bx - 3, bz - 3, bx + 3, bz + 3, 0xFFFFFFFF);
            g.m_280509_(bx - 2, bz - 2, bx + 2, bz + 2, t.side().color);
        }

        MatchStatusPacket status = ClientMatchState.get();
        if (status != null) {
            // Toggles every 400 ms. A contested flag shows yellow on the lit half and its usual
            // colour otherwise, and unowned flags are off-white.
            boolean blink = (now / 400) % 2 == 0;
            for (var f : status.flags()) {
                int fx = px(f.pos().m_123341_(), x0, scale), fz = pz(f.pos().m_123343_(), y0, scale);
                int col = f.owner() == TankTeam.NONE ? 0xFFF0F0F0 : f.owner().color;
                if (f.contested() && blink) col = 0xFFFFD040;
                g.m_280509_(fx - 3, fz - 3, fx + 3, fz + 3, FRAME);
                g.m_280509_(fx - 2, fz - 2, fx + 2, fz + 2, col);
                g.m_280056_(font, f.name(), fx + 4, fz - 4, col, true);
            }
        }

        Camera cam = mc.f_91063_.m_109153_();
        int eyeX = px((int) cam.m_90583_().f_82479_, x0, scale);
        int eyeZ = pz((int) cam.m_90583_().f_82481_, y0, scale);
        // Degrees times pi/180 gives radians; the six dots then step one pixel at a time from the
        // eye marker along the direction computed from this yaw.
        float yaw = cam.m_90590_() * 0.017453292F;
        for (int i = 1; i <= 6; i++) {
            int lx = eyeX + Math.round(-Mth.m_14031_(yaw) * i);
            int lz = eyeZ + Math.round(Mth.m_14089_(yaw) * i);
            g.m_280509_(lx, lz, lx + 1, lz + 1, 0xC0FFFFFF);
        }
        g.m_280509_(eyeX - 1, eyeZ - 1, eyeX + 2, eyeZ + 2, 0xFFFFFFFF);

        g.m_280618_();

        int[] tanks = new int[3];
        int[] men = new int[3];
        for (SpectatorTargetsPacket.Dot d : data.units()) {
            // Side ids outside 0..2 are skipped so they cannot index past the three-slot arrays.
            // Only slots 1 and 2 are shown, and carriers count toward neither tanks nor men.
            if (d.side() < 0 || d.side() > 2) continue;
            if (d.tank()) tanks[d.side()]++;
            else if (!d.carrier()) men[d.side()]++;
        }
        Component red = Component.m_237110_("spectate.mtccraft.strength",
                Component.m_237115_("team.mtccraft.red"), tanks[1], men[1]);
        Component blue = Component.m_237110_("spectate.mtccraft.strength",
                Component.m_237115_("team.mtccraft.blue"), tanks[2], men[2]);
        int by = y0 + size + 4;
        g.m_280509_(x0 - 2, by - 2, x0 + size + 2, by + 20, 0x90000000);
        g.m_280614_(font, red, x0, by, TankTeam.RED.color, false);
        g.m_280614_(font, blue, x0, by + 10, TankTeam.BLUE.color, false);
        bottom = by + 20;
    }

    /** World to screen. */
    private static int px(int wx, int x0, float scale) {
        // Maps a world x to a screen x measured from the window's west edge: with mapCx 100,
        // mapHalf 64 and scale 1, world x 36 lands on x0 and 164 on x0 + 128.
        return x0 + Math.round((wx - (mapCx - mapHalf)) * scale);
    }

    private static int pz(int wz, int y0, float scale) {
        return y0 + Math.round((wz - (mapCz - mapHalf)) * scale);
    }

    /** A ring of lit pixels around (cx,cz). */
    private static void ring(GuiGraphics g, int cx, int cz, int r, int colour) {
        // Plots at least 12 points, six per pixel of radius, so r = 8 plots 48 points; rounding
        // can put neighbouring points on the same pixel.
        int steps = Math.max(12, r * 6);
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / steps;
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int pz = cz + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(px, pz, px + 1, pz + 1, colour);
        }
    }

    private static void ensureTexture(SpectatorTargetsPacket data) {
        // Rebuilds only when no texture exists or the window changed; otherwise painting continues
        // where the sweep left off.
        if (texture != null && data.cx() == mapCx && data.cz() == mapCz && data.half() == mapHalf) return;
        reset();
        mapCx = data.cx();
        mapCz = data.cz();
        mapHalf = data.half();
        texture = new DynamicTexture(RES, RES, false);
        NativeImage img = texture.m_117991_();
        if (img != null) img.m_84997_(0, 0, RES, RES, UNKNOWN);
        texture.m_117985_();
        textureId = Minecraft.m_91087_().m_91097_().m_118490_("mtccraft_spectator_map", texture);
        // The sweep restarts at column 0 for the new window.
        nextColumn = 0;
    }

    /** Paint a few map columns per frame, sweeping across the whole map in turn. */
    private static void paintSome(ClientLevel level) {
        NativeImage img = texture == null ? null : texture.m_117991_();
        if (img == null) return;
        // World blocks per texel: half-width 64 gives 1 and 256 gives 4. Each texel samples the
        // block at its centre, so with cell 4, texel 0 reads startX + 2.
        float cell = (2f * mapHalf) / RES;
        int startX = mapCx - mapHalf, startZ = mapCz - mapHalf;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int n = 0; n < COLUMNS_PER_FRAME; n++) {
            int px = nextColumn;
            nextColumn = (nextColumn + 1) % RES;
            int wx = startX + (int) ((px + 0.5f) * cell);
            // Top height of the previous row, which is the neighbour to the north because pz grows
            // with z; Integer.MIN_VALUE means there is no usable neighbour.
            int northY = Integer.MIN_VALUE;
            for (int pz = 0; pz < RES; pz++) {
                int wz = startZ + (int) ((pz + 0.5f) * cell);
                // A column whose chunk (wx >> 4, wz >> 4) the chunk source reports false for keeps
                // its old colour and breaks the shading chain.
                if (!level.m_7726_().m_5563_(wx >> 4, wz >> 4)) { northY = Integer.MIN_VALUE; continue; }
                // The heightmap value minus 1 is the top block itself.
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                if (y <= level.m_141937_()) { northY = Integer.MIN_VALUE; continue; }
                mut.m_122178_(wx, y, wz);
                BlockState state = level.m_8055_(mut);
                MapColor colour = state.m_284242_(level, mut);
                // A state with this colour leaves the texel unchanged and, unlike the checks
                // above, keeps northY from the last painted row.
                if (colour == MapColor.f_283808_) continue; 
                // Relief shading: a block higher than its northern neighbour is HIGH, a lower one
                // LOW, and an equal one or one with no neighbour NORMAL; for example, y 70 after
                // 68 gives HIGH.
                MapColor.Brightness shade = northY == Integer.MIN_VALUE ? MapColor.Brightness.NORMAL
                        : y > northY ? MapColor.Brightness.HIGH
                        : y < northY ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                northY = y;
                img.m_84988_(px, pz, colour.m_284280_(shade));
            }
            // texture.m_117985_(), which is also called right after the initial fill, runs only
            // when the sweep reaches a multiple of 32. At eight columns per frame that is every
            // fourth frame.
            if (nextColumn == 0 || nextColumn % 32 == 0) texture.m_117985_();
        }
    }
}
