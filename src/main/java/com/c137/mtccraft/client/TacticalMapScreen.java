package com.c137.mtccraft.client;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.MatchStatusPacket;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.SoldierLookPacket;
import com.c137.mtccraft.network.SquadOrderPacket;
import com.c137.mtccraft.network.TeamPlanPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import org.lwjgl.glfw.GLFW;

/**
 * Tactical map, drawn live as top-down terrain.
 *
 * <p>A dynamic texture gets filled on open, and re-filled every few seconds and
 * whenever the zoom needs a coarser step. Overlaid: flag radii (owned flags in team
 * colour), the standing plan, and the tanks and soldiers that are not hidden.
 * Left-drag boxes a selection, click picks one, right-click orders it.</p>
 */
public class TacticalMapScreen extends Screen {

    /** Size of the terrain texture, in texels. */
    private static final int SIZE = 256;
    /** Largest span and terrain coverage of the map, in blocks. */
    private static final int MAX_WORLD = 2048;
    /** How many ticks between terrain re-samples while the map is open. */
    private static final int REDRAW_TICKS = 40;

    /** Half-width of a tank icon, in screen pixels. */
    private static final int ICON = 3;
    /** Half-width of a soldier dot, in screen pixels. */
    private static final int DOT = 1;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFA0A0A0;
    private static final int YELLOW = 0xFFF0D040;
    private static final int FIRE = 0xFFFF6030;

    private final DynamicTexture texture = new DynamicTexture(SIZE, SIZE, false);
    private final ResourceLocation textureId;

    /** Top-left block the current texture covers. */
    private int originX;
    private int originZ;
    private int redrawTimer;

    /** Blocks spanned by the map pane at the current zoom. */
    private int span = SIZE;
    /** Blocks of world the terrain texture covers. */
    private int world = 512;

    private final Set<Integer> selected = new LinkedHashSet<>();

    /** Screen position where a left-drag started; negative while not dragging. */
    private double dragX = -1;
    private double dragY = -1;

    /** While true the next map click calls a fire mission. */
    private boolean fireMode;

    /** Whether to draw the standing plan on top of the live map. */
    private boolean showPlan = true;

    /** The bar's soldier-appearance button, so its label tracks the chosen look. */
    @Nullable
    private Button lookButton;
    /** The look chosen this visit, shown now rather than waiting for the sync. */
    @Nullable
    private SoldierLook lookChosen;

    public TacticalMapScreen() {
        super(Component.m_237110_("screen.mtccraft.tactical"));
        this.textureId = Minecraft.m_91087_().m_91097_()
                .m_118490_("mtccraft_tactical", texture);
    }

    @Override
    protected void m_7856_() {
        Entity anchor = anchor();
        if (anchor != null) {
            drawTerrain(anchor.m_20183_());
            redrawTimer = REDRAW_TICKS;
        }
        // The soldier-look button, for anyone on a team; shift cycles backwards.
        if (mine() != TankTeam.NONE) {
            lookButton = m_142416_(Button.m_253074_(lookLabel(), b -> {
                TeamPlanPacket plan = ClientTeamPlan.get();
                // The look last chosen here, as the label shows it; else the synced one, and with no
                // plan synced yet, HUMAN.
                SoldierLook now = lookChosen != null ? lookChosen
                        : plan == null ? SoldierLook.HUMAN : SoldierLook.byId(plan.look());
                SoldierLook next = hasShiftDown()
                        ? SoldierLook.byId(Math.floorMod(now.ordinal() - 1, SoldierLook.values().length))
                        : now.next();
                ModNetwork.CHANNEL.sendToServer(new SoldierLookPacket(next));
                // The choice is kept locally so the label updates now, before the server echoes
                // the new plan.
                lookChosen = next;
                b.m_93666_(lookLabel());
            }).m_252987_(this.f_96543_ - 136, 4, 130, 16).m_253136_());
        }
    }

    private Component lookLabel() {
        SoldierLook look = lookChosen;
        if (look == null) {
            TeamPlanPacket plan = ClientTeamPlan.get();
            look = plan == null ? SoldierLook.HUMAN : SoldierLook.byId(plan.look());
        }
        return Component.m_237110_("screen.mtccraft.tactical.look",
                Component.m_237110_("look.mtccraft." + look.id));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void removed() {
        // The dynamic texture is registered in the constructor and released here, so each screen
        // owns a single registration under this name.
        Minecraft.m_91087_().m_91097_().m_118513_(textureId);
    }

    @Override
    public void tick() {
        Entity anchor = anchor();
        // Leaving the tank while not on a team leaves nothing to centre on, so the screen closes
        // itself.
        if (anchor == null) {
            this.m_7379_();
            return;
        }
        // The first tick after a zoom change re-samples at once, because mouseScrolled sets the
        // timer to zero.
        if (--redrawTimer <= 0) {
            redrawTimer = REDRAW_TICKS;
            drawTerrain(anchor.m_20183_());
        }
        // Drop anything that died while the map was open.
        selected.removeIf(id -> level().m_6815_(id) == null || !level().m_6815_(id).m_6084_());
    }

    /** The tank you are riding, if any. */
    @Nullable
    private static TankEntity ownTank() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_20202_() instanceof TankEntity t ? t : null;
    }

    /** Whatever to centre the map on - the tank, or else the player. */
    @Nullable
    private static Entity anchor() {
        TankEntity own = ownTank();
        if (own != null) return own;
        Player p = Minecraft.m_91087_().f_91074_;
        // A player on no team and outside a tank has no anchor. The map draws nothing, and tick
        // closes it.
        return p != null && TankTeam.of(p) != TankTeam.NONE ? p : null;
    }

    /** Whose side you are on, out or in. */
    private static TankTeam mine() {
        TankEntity own = ownTank();
        // A tank's side wins over the player's own team while riding it.
        return own != null ? own.getTeamSide() : TankTeam.of(Minecraft.m_91087_().f_91074_);
    }

    private static ClientLevel level() {
        return Minecraft.m_91087_().f_91073_;
    }

    // --- terrain ------------------------------------------------------------

    /** Paint the top-down view centred on {@code centre}. */
    private void drawTerrain(BlockPos centre) {
        ClientLevel level = level();
        NativeImage img = texture.m_117991_();
        if (img == null) return;

        // The origin is recomputed on every re-sample, so the view re-centres on the anchor every
        // REDRAW_TICKS, not continuously.
        originX = centre.m_123341_() - world / 2;
        originZ = centre.m_123343_() - world / 2;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int px = 0; px < SIZE; px++) {
            int prevY = Integer.MIN_VALUE;
            // Row -1 is sampled only to seed prevY, so the first real row is shaded against the
            // blocks just north of the texture rather than drawn flat.
            for (int pz = -1; pz < SIZE; pz++) {
                // All texels use the same step, so the texture always spans world blocks from the
                // origin. This only stays square while world is a multiple of SIZE, which the zoom
                // levels keep.
                int x = originX + px * step();
                int z = originZ + pz * step();
                // WORLD_SURFACE gives the first free height, so one is taken off to land on the
                // top solid block.
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                if (pz < 0) {
                    prevY = y;
                    continue;
                }
                pos.m_122178_(x, y, z);
                BlockState state = level.m_8055_(pos);
                MapColor colour = state.m_284242_(level, pos);
                // Shade by height against the texel to the north, like a vanilla map.
                int abgr;
                // Columns at or below the build floor, or with no map colour, are painted a fixed
                // near-black so voids and air read as blank.
                if (y <= level.m_141937_() || colour == MapColor.f_283808_) {
                    abgr = 0xFF101010;
                } else {
                    MapColor.Brightness b = y > prevY ? MapColor.Brightness.HIGH
                            : (y < prevY ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL);
                    abgr = colour.m_284280_(b);
                }
                img.m_84988_(px, pz, abgr);
                prevY = y;
            }
        }
        texture.m_117985_();
    }

    /** Blocks of world covered by one texel.  */
    private int step() {
        return world / SIZE;
    }

    // --- coordinates --------------------------------------------------------

    /** The map pane is a square fitted to the screen. */
    private int mapSize() {
        return Math.min(this.f_96543_ - 40, this.f_96544_ - 50);
    }

    private int mapLeft() {
        return (this.f_96543_ - mapSize()) / 2;
    }

    private int mapTop() {
        return 24;
    }

    /** Pixels per block, set by the zoom and the size of the map pane. */
    private double scale() {
        return (double) mapSize() / span;
    }

    private int toScreenX(double x) {
        return (int) Math.round(mapLeft() + mapSize() / 2.0 + (x - centreX()) * scale());
    }

    private int toScreenY(double z) {
        return (int) Math.round(mapTop() + mapSize() / 2.0 + (z - centreZ()) * scale());
    }

    private double toWorldX(double sx) {
        return centreX() + (sx - mapLeft() - mapSize() / 2.0) / scale();
    }

    private double toWorldZ(double sy) {
        return centreZ() + (sy - mapTop() - mapSize() / 2.0) / scale();
    }

    /** The block the map is centred on. */
    private double centreX() {
        return originX + world / 2.0;
    }

    private double centreZ() {
        return originZ + world / 2.0;
    }

    private boolean onMap(double sx, double sy) {
        return sx >= mapLeft() && sx < mapLeft() + mapSize()
                && sy >= mapTop() && sy < mapTop() + mapSize();
    }

    // --- drawing ------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        Entity anchor = anchor();
        if (anchor == null) return;

        TankEntity own = ownTank();
        int left = mapLeft();
        int top = mapTop();
        int size = mapSize();
        TankTeam mine = mine();

        // The terrain texture is drawn a fixed size and only ever shown through a
        // crop of itself, so zooming changes what you see rather than how big it is.
        float u = (world - span) / 2f / step();
        g.m_280411_(textureId, left, top, size, size, u, u, span / step(), span / step(),
                SIZE, SIZE);

        // A border, and everything drawn here is clipped to the map.
        g.renderOutline(left - 1, top - 1, size + 2, size + 2, GREY);
        g.m_280588_(left, top, left + size, top + size);

        double flagR = Config.FLAG_RADIUS.get();
        for (MatchStatusPacket.FlagInfo f : ClientMatchState.get().flags()) {
            int fx = toScreenX(f.pos().m_123341_() + 0.5);
            int fy = toScreenY(f.pos().m_123343_() + 0.5);
            int colour = f.owner() == TankTeam.NONE ? 0xFFE0E0E0 : f.owner().color;
            ring(g, fx, fy, flagR * scale(), colour);
            g.m_280137_(f_96547_, f.name(), fx, fy - 4, colour);
        }

        // The standing plan, under the live units.
        TeamPlanPacket plan = ClientTeamPlan.get();
        // Plans for the other side are never drawn, even if one arrives.
        if (showPlan && plan != null && plan.side() == mine) {
            drawPlan(g, plan);
        }

        // Selection rings and orders under everything.
        for (TankEntity t : tanks()) {
            if (!selected.contains(t.m_19879_())) continue;
            ring(g, toScreenX(t.m_20185_()), toScreenY(t.m_20189_()),
                    t.getSpec().sightRange() * scale(), 0x80FFFFFF);
        }
        for (TankEntity t : tanks()) {
            // HOLD and FOLLOW have no destination worth a line, so only other order types are
            // drawn.
            if (t.getTeamSide() != mine || t.getOrderType() == null) continue;
            SquadOrder.Type type = t.getOrderType();
            if (type == SquadOrder.Type.HOLD || type == SquadOrder.Type.FOLLOW) continue;
            BlockPos p = t.getOrderPos();
            line(g, toScreenX(t.m_20185_()), toScreenY(t.m_20189_()),
                    toScreenX(p.m_123341_() + 0.5), toScreenY(p.m_123343_() + 0.5),
                    type == SquadOrder.Type.ATTACK ? 0xC0FF5050 : 0xC0FFFFFF);
        }

        // Soldiers, in team colour.
        for (SoldierEntity s : soldiers()) {
            if (ClientVision.isHidden(s)) continue;
            int sx = toScreenX(s.m_20185_());
            int sy = toScreenY(s.m_20189_());
            int colour = s.getTeamSide() == TankTeam.NONE ? 0xFFE0E0E0 : s.getTeamSide().color;
            g.m_280509_(sx - DOT - 1, sy - DOT - 1, sx + DOT + 2, sy + DOT + 2, 0xFF000000);
            g.m_280509_(sx - DOT, sy - DOT, sx + DOT + 1, sy + DOT + 1, colour);
            if (selected.contains(s.m_19879_())) {
                g.renderOutline(sx - DOT - 2, sy - DOT - 2, DOT * 2 + 5, DOT * 2 + 5, WHITE);
            }
        }

        // Tanks, with a line along the turret's heading.
        for (TankEntity t : tanks()) {
            if (ClientVision.isHidden(t)) continue;
            int tx = toScreenX(t.m_20185_());
            int ty = toScreenY(t.m_20189_());
            int colour = t.getTeamSide() == TankTeam.NONE ? 0xFFE0E0E0 : t.getTeamSide().color;
            g.m_280509_(tx - ICON, ty - ICON, tx + ICON + 1, ty + ICON + 1, 0xFF000000);
            g.m_280509_(tx - ICON + 1, ty - ICON + 1, tx + ICON, ty + ICON, colour);
            float yaw = (t.m_146908_() + t.getTurretYaw()) * Mth.DEG_TO_RAD;
            line(g, tx, ty, tx + Math.round(-Mth.m_14031_(yaw) * (ICON + 4)),
                    ty + Math.round(Mth.m_14089_(yaw) * (ICON + 4)), 0xFF000000);
            if (t == own) {
                g.renderOutline(tx - ICON - 2, ty - ICON - 2, ICON * 2 + 5, ICON * 2 + 5, YELLOW);
            }
            if (selected.contains(t.m_19879_())) {
                g.renderOutline(tx - ICON - 1, ty - ICON - 1, ICON * 2 + 3, ICON * 2 + 3, WHITE);
            }
            // Order letters appear only on your side's AI tanks, the only tanks that can be
            // selected.
            if (t.isAi() && t.getTeamSide() == mine && t.getOrderType() != null) {
                g.m_280488_(f_96547_, orderLetter(t.getOrderType()), tx + ICON + 2,
                        ty - ICON - 2, WHITE);
            }
        }

        // Your own body, if you are not driving (the tank marker is you while you are).
        if (own == null) {
            int px = toScreenX(anchor.m_20185_());
            int py = toScreenY(anchor.m_20189_());
            g.renderOutline(px - ICON, py - ICON, ICON * 2 + 1, ICON * 2 + 1, YELLOW);
        }

        // The box you are dragging.
        if (dragX >= 0 && (Math.abs(mouseX - dragX) > 3 || Math.abs(mouseY - dragY) > 3)) {
            int x0 = (int) Math.min(dragX, mouseX);
            int y0 = (int) Math.min(dragY, mouseY);
            int x1 = (int) Math.max(dragX, mouseX);
            int y1 = (int) Math.max(dragY, mouseY);
            g.m_280509_(x0, y0, x1, y1, 0x30FFFFFF);
            g.renderOutline(x0, y0, x1 - x0, y1 - y0, WHITE);
        }

        // Things that were just spotted.
        boolean blink = (System.currentTimeMillis() / 300L) % 2L == 0L;
        for (SpotAlerts.Alert a : SpotAlerts.recent()) {
            int ax = toScreenX(a.pos().f_82479_);
            int ay = toScreenY(a.pos().f_82481_);
            diamond(g, ax, ay, 6, blink ? a.colour() : 0x80FFFFFF);
            g.m_280430_(f_96547_, SpotAlerts.headline(a.info()), ax + 8, ay - 4, a.colour());
        }

        // Fire-mission crosshair at the cursor.
        if (fireMode && onMap(mouseX, mouseY)) {
            // The crosshair ring has a radius of six blocks at the current zoom, but never under four
            // pixels.
            ring(g, mouseX, mouseY, Math.max(4, 6 * scale()), FIRE);
            line(g, mouseX - 6, mouseY, mouseX + 6, mouseY, FIRE);
            line(g, mouseX, mouseY - 6, mouseX, mouseY + 6, FIRE);
        }

        g.m_280618_();
        g.m_280653_(f_96547_, this.f_96539_, this.f_96543_ / 2, 8, WHITE);

        // The standing plan's operation, under the map's right edge.
        if (plan != null && plan.side() == mine) {
            Component op = Component.m_237110_("screen.mtccraft.tactical.plan",
                    Component.m_237110_("op.mtccraft." + plan.op()),
                    plan.opFlag().isEmpty() ? "-" : plan.opFlag(), plan.opSeconds());
            g.m_280430_(f_96547_, op, left + size - f_96547_.m_92852_(op), top + size + 6, YELLOW);
        }

        // Footer: controls.
        String sel = Component.m_237110_(fireMode
                ? "screen.mtccraft.tactical.fire_mode" : "screen.mtccraft.tactical.selected",
                selected.size()).getString();
        g.m_280488_(f_96547_, sel, left, top + size + 6,
                fireMode ? FIRE : (selected.isEmpty() ? GREY : YELLOW));
        g.m_280430_(f_96547_, Component.m_237110_("screen.mtccraft.tactical.help"),
                left, top + size + 16, GREY);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // --- the standing plan on the map ---------------------------------------

    /** Each plan group's route and aims, over the live map. */
    private void drawPlan(GuiGraphics g, TeamPlanPacket plan) {
        for (TeamPlanPacket.GroupInfo gi : plan.groups()) {
            int c = 0xFF000000 | gi.colour();
            int fade = 0xB0000000 | (gi.colour() & 0xFFFFFF);

            // Where the group stands: the centre of whatever is still alive.
            int[] at = groupScreenPos(gi);
            // MIN_VALUE marks that no start point exists yet, so the first waypoint of a group
            // with no live members gets no leading line.
            int px = at != null ? at[0] : Integer.MIN_VALUE;
            int py = at != null ? at[1] : 0;

            // The waypoints, joined up, so a route reads as a route and not a pile.
            for (BlockPos p : gi.axis()) {
                int x = toScreenX(p.m_123341_() + 0.5);
                int y = toScreenY(p.m_123343_() + 0.5);
                if (px != Integer.MIN_VALUE) line(g, px, py, x, y, fade);
                g.m_280509_(x - 1, y - 1, x + 1, y + 1, fade);
                px = x;
                py = y;
            }

            BlockPos stage = gi.staging();
            BlockPos obj = gi.objective();
            if (stage != null) {
                int sx = toScreenX(stage.m_123341_() + 0.5);
                int sy = toScreenY(stage.m_123343_() + 0.5);
                // The leg to staging is drawn only when there are no waypoints; otherwise it is
                // left out.
                if (px != Integer.MIN_VALUE && gi.axis().isEmpty()) line(g, px, py, sx, sy, fade);
                diamond(g, sx, sy, 4, c);
                // The arrow is skipped when the objective is the staging point, since it would
                // have no length.
                if (obj != null && !obj.equals(stage)) {
                    arrow(g, sx, sy, toScreenX(obj.m_123341_() + 0.5), toScreenY(obj.m_123343_() + 0.5), c);
                }
            } else if (obj != null && px != Integer.MIN_VALUE) {
                arrow(g, px, py, toScreenX(obj.m_123341_() + 0.5), toScreenY(obj.m_123343_() + 0.5), c);
            }

            // The group's name, job and phase beside where it stands.
            if (at != null) {
                String label = gi.name() + " · "
                        + Component.m_237110_("job.mtccraft." + gi.job()).getString()
                        + (gi.flag().isEmpty() ? "" : " " + gi.flag())
                        + " · " + Component.m_237110_("phase.mtccraft." + gi.phase()).getString();
                g.m_280488_(f_96547_, label, at[0] + 6, at[1] + 4, c);
            }
        }

        // Fire-mission targets.
        for (BlockPos p : plan.fireTargets()) {
            int x = toScreenX(p.m_123341_() + 0.5);
            int y = toScreenY(p.m_123343_() + 0.5);
            ring(g, x, y, Math.max(4, 6 * scale()), FIRE);
            line(g, x - 4, y - 4, x + 4, y + 4, FIRE);
            line(g, x - 4, y + 4, x + 4, y - 4, FIRE);
        }
    }

    /** @return where a plan group stands on screen, or null if nothing of it is alive. */
    @Nullable
    private int[] groupScreenPos(TeamPlanPacket.GroupInfo gi) {
        double x = 0;
        double z = 0;
        int n = 0;
        for (int id : gi.members()) {
            Entity e = level().m_6815_(id);
            // Members not loaded on this client are left out of the average rather than counted at
            // the origin.
            if (e == null) continue;
            x += e.m_20185_();
            z += e.m_20189_();
            n++;
        }
        return n == 0 ? null : new int[] { toScreenX(x / n), toScreenY(z / n) };
    }

    private static String orderLetter(SquadOrder.Type type) {
        return switch (type) {
            case MOVE -> "\u2192";
            case ATTACK -> "\u2716";
            case HOLD -> "\u25A0";
            case CAPTURE -> "\u2691";
            case FOLLOW -> "\u25CE";
            default -> "";
        };
    }

    private List<TankEntity> tanks() {
        List<TankEntity> out = new ArrayList<>();
        for (Entity e : level().entitiesForRendering()) {
            if (e instanceof TankEntity t && t.m_6084_()) out.add(t);
        }
        return out;
    }

    private List<SoldierEntity> soldiers() {
        List<SoldierEntity> out = new ArrayList<>();
        for (Entity e : level().entitiesForRendering()) {
            if (e instanceof SoldierEntity s && s.m_6084_()) out.add(s);
        }
        return out;
    }

    // --- 2D drawing helpers -------------------------------------------------

    private static void ring(GuiGraphics g, int cx, int cy, double r, int colour) {
        // At least 24 dots per ring; large rings get about 0.8 per pixel of radius so they stay
        // dotted evenly.
        int steps = Math.max(24, (int) (r * 0.8));
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Every second pixel is plotted, so lines are dashed. Max(1, steps) avoids a division by
        // zero when both ends are the same point.
        for (int i = 0; i <= steps; i += 2) {
            int x = x0 + (x1 - x0) * i / Math.max(1, steps);
            int y = y0 + (y1 - y0) * i / Math.max(1, steps);
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int r, int colour) {
        for (int d = -r; d <= r; d++) {
            int w = r - Math.abs(d);
            g.m_280509_(cx - w, cy + d, cx + w + 1, cy + d + 1, colour);
        }
    }

    private static void arrow(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        line(g, x0, y0, x1, y1, colour);
        double a = Math.atan2(y1 - y0, x1 - x0);
        for (double side : new double[] { -0.5, 0.5 }) {
            // The head's two strokes sit 0.5 radians either side of the shaft, six pixels long.
            int hx = x1 - (int) Math.round(Math.cos(a + side) * 6);
            int hy = y1 - (int) Math.round(Math.sin(a + side) * 6);
            line(g, x1, y1, hx, hy, colour);
        }
    }

    // --- input --------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (!onMap(mx, my)) return super.m_6375_(mx, my, button);

        if (button == 0) {
            if (fireMode) {
                fireAt(mx, my);
                return true;
            }
            dragX = mx;
            dragY = my;
            return true;
        }
        if (button == 1) {
            if (fireMode) {
                fireAt(mx, my);
            } else {
                orderAt(mx, my);
            }
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button != 0 || dragX < 0) return super.mouseReleased(mx, my, button);
        boolean additive = hasShiftDown();
        // Without shift each release starts a new selection; with shift it adds to or toggles
        // within the old one.
        if (!additive) selected.clear();

        TankTeam mine = mine();
        // A drag of three pixels or less counts as a click; render uses the same threshold before
        // it draws the box.
        boolean box = Math.abs(mx - dragX) > 3 || Math.abs(my - dragY) > 3;
        // The box is widened by ICON on each side so a unit whose centre sits just outside the
        // drag edge still counts.
        double x0 = Math.min(dragX, mx) - ICON;
        double x1 = Math.max(dragX, mx) + ICON;
        double y0 = Math.min(dragY, my) - ICON;
        double y1 = Math.max(dragY, my) + ICON;

        boolean picked = false;
        for (TankEntity t : tanks()) {
            if (!t.isAi() || t.getTeamSide() != mine) continue;
            int tx = toScreenX(t.m_20185_());
            int ty = toScreenY(t.m_20189_());
            boolean hit = box ? (tx >= x0 && tx <= x1 && ty >= y0 && ty <= y1)
                    : (Math.abs(tx - mx) <= ICON + 2 && Math.abs(ty - my) <= ICON + 2);
            // A click picks only the first tank under the cursor and toggles it. A box adds every
            // tank inside it and never toggles.
            if (hit && (!picked || box)) {
                // add() returns false when the id was already selected; on a click that means the
                // tank is removed instead.
                if (!selected.add(t.m_19879_()) && !box) selected.remove(t.m_19879_());
                picked = true;
            }
        }
        for (SoldierEntity s : soldiers()) {
            // Once a click has picked a tank, soldiers under the same point are skipped, so tanks
            // take priority over soldiers.
            if (s.getTeamSide() != mine || (picked && !box)) continue;
            int sx = toScreenX(s.m_20185_());
            int sy = toScreenY(s.m_20189_());
            boolean hit = box ? (sx >= x0 && sx <= x1 && sy >= y0 && sy <= y1)
                    : (Math.abs(sx - mx) <= DOT + 2 && Math.abs(sy - my) <= DOT + 2);
            if (!hit) continue;
            // A click on a soldier adds or removes its whole squad, depending on whether that
            // soldier was already selected. A box always adds.
            boolean add = box || !selected.contains(s.m_19879_());
            // Squad-mates are gathered even if hidden or off the box, as long as they are on the
            // same side.
            for (SoldierEntity m : soldiers()) {
                if (m.getSquad() != s.getSquad() || m.getTeamSide() != mine) continue;
                if (add) selected.add(m.m_19879_());
                else selected.remove(m.m_19879_());
            }
            if (!box) picked = true;
        }

        // Both drag coordinates go back to -1, which is how render and the next release know no
        // drag is running.
        dragX = dragY = -1;
        return true;
    }

    /** Send the selection somewhere, or at something. */
    private void orderAt(double mx, double my) {
        // With nothing selected, clicks skip the checks and pick no target.
        if (selected.isEmpty()) return;
        Entity anchor = anchor();
        if (anchor == null) return;
        TankTeam mine = mine();

        // Clicked an enemy you can see -> attack it.
        for (TankEntity t : tanks()) {
            if (t.getTeamSide() == mine || ClientVision.isHidden(t)) continue;
            if (Math.abs(toScreenX(t.m_20185_()) - mx) <= ICON + 2
                    && Math.abs(toScreenY(t.m_20189_()) - my) <= ICON + 2) {
                send(SquadOrder.Type.ATTACK, t.m_20183_(), t.m_19879_());
                return;
            }
        }
        for (SoldierEntity s : soldiers()) {
            if (s.getTeamSide() == mine || ClientVision.isHidden(s)) continue;
            if (Math.abs(toScreenX(s.m_20185_()) - mx) <= DOT + 2
                    && Math.abs(toScreenY(s.m_20189_()) - my) <= DOT + 2) {
                send(SquadOrder.Type.ATTACK, s.m_20183_(), s.m_19879_());
                return;
            }
        }

        // Clicked a flag -> capture it.
        for (MatchStatusPacket.FlagInfo f : ClientMatchState.get().flags()) {
            // The flag hit radius is never below ICON + 3 pixels, so a flag stays clickable when
            // zoomed far out.
            double r = Math.max(ICON + 3, Config.FLAG_RADIUS.get() * scale());
            if (Math.hypot(toScreenX(f.pos().m_123341_() + 0.5) - mx,
                    toScreenY(f.pos().m_123343_() + 0.5) - my) <= r) {
                send(SquadOrder.Type.CAPTURE, f.pos(), -1);
                return;
            }
        }

        // Otherwise a plain MOVE to that ground.
        BlockPos dest = BlockPos.m_274561_(toWorldX(mx), anchor.m_20186_(), toWorldZ(my));
        send(SquadOrder.Type.MOVE, dest, -1);
    }

    private void fireAt(double mx, double my) {
        Entity anchor = anchor();
        // Fire mode ends after one shot, even if no order could be sent.
        fireMode = false;
        if (anchor == null || !mayCommand()) return;
        BlockPos at = BlockPos.m_274561_(toWorldX(mx), anchor.m_20186_(), toWorldZ(my));
        // Fire missions go with an empty unit list, so they do not need a selection, unlike
        // send().
        ModNetwork.CHANNEL.sendToServer(new SquadOrderPacket(List.of(),
                SquadOrder.Type.FIRE_MISSION, at, -1));
    }

    /** Whether the player may give orders; tells them if not. */
    private static boolean mayCommand() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return false;
        TankEntity own = ownTank();
        // Inside a tank you need the commander duty there; outside, being on any team is enough.
        boolean ok = own != null ? own.hasDuty(me, CrewSeat.COMMANDER) : TankTeam.of(me) != TankTeam.NONE;
        if (!ok) me.m_5661_(Component.m_237110_("hud.mtccraft.order_not_commander"), true);
        return ok;
    }

    private void send(SquadOrder.Type type, BlockPos pos, int target) {
        if (selected.isEmpty() || !mayCommand()) return;
        // The id set is copied into a fresh list so the packet does not hold the live selection,
        // which later clicks and ticks keep changing.
        ModNetwork.CHANNEL.sendToServer(new SquadOrderPacket(new ArrayList<>(selected), type, pos, target));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Zoom the view; the terrain is resampled at a coarser step once the span outgrows it.
        int change = Math.max(32, span / 8);
        // Zoom steps are an eighth of the span but never under 32 blocks; the span stays between
        // 64 and MAX_WORLD. From 256 scrolling out gives 288, then 324.
        span = Mth.m_14045_(span + (delta > 0 ? -change : change), 64, MAX_WORLD);
        // The terrain covers 512 blocks up to a span of 512, 1024 up to a span of 1024, and
        // MAX_WORLD beyond. A span of 600 asks for 1024, so step() becomes 4 blocks per texel.
        int wanted = span > SIZE * 4 ? MAX_WORLD : (span > SIZE * 2 ? SIZE * 4 : SIZE * 2);
        if (wanted != world) {
            world = wanted;
            // Zeroing the timer makes the next tick re-sample at the new coverage. Until then the
            // old texture is shown with the new crop, so the picture may be briefly wrong.
            redrawTimer = 0;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        Entity anchor = anchor();
        // With no anchor, HOLD, FOLLOW and CLEAR are sent at the world origin; mayCommand still
        // applies in send().
        BlockPos here = anchor != null ? anchor.m_20183_() : BlockPos.f_121853_;
        switch (key) {
            case GLFW.GLFW_KEY_A -> {
                TankTeam mine = mine();
                for (TankEntity t : tanks()) {
                    if (t.isAi() && t.getTeamSide() == mine) selected.add(t.m_19879_());
                }
                for (SoldierEntity s : soldiers()) {
                    if (s.getTeamSide() == mine) selected.add(s.m_19879_());
                }
            }
            case GLFW.GLFW_KEY_X -> send(SquadOrder.Type.HOLD, here, -1);
            case GLFW.GLFW_KEY_F -> send(SquadOrder.Type.FOLLOW, here, -1);
            case GLFW.GLFW_KEY_C -> send(SquadOrder.Type.CLEAR, here, -1);
            case GLFW.GLFW_KEY_K -> fireMode = !fireMode;
            case GLFW.GLFW_KEY_P -> showPlan = !showPlan;
            default -> {
                // The key that opened the map also closes it, checked only after the map's own
                // keys.
                if (ClientSetup.TACTICAL.m_90832_(key, scan)) {
                    this.m_7379_();
                    return true;
                }
                return super.m_7933_(key, scan, mods);
            }
        }
        return true;
    }
}
