/*
 * Draws the match overlay along the top of the screen from the latest MatchStatusPacket in
 * ClientMatchState, and draws nothing until that packet lists at least one flag. render centres a
 * row of chips, one per flag. While the match runs it also adds ticket counts, HQ bars, the local
 * team's supply and shop points from ClientEconomy, and a warning line. The loop that draws the
 * chips also tests the player's (or vehicle's) position against each flag, and the flag it finds
 * goes to drawCapture for the panel below screen centre. Flag progress is a signed percentage that
 * both bars draw red when negative and blue when positive.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.EconomyPacket;
import com.c137.mtccraft.network.MatchStatusPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Flag HUD: a horizontal row of lettered capture chips with a per-flag
 * progress bar and a detailed status line for the flag the player is on.
 * Ticket totals, HQ health and the team supply line are only drawn while a
 * match is running.
 */
public class FlagHud {

    /**
     * Side length in pixels of each square flag chip; the progress bar and text offsets are
     * derived from it.
     */
    private static final int CHIP = 16;
    private static final int GAP = 3;

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing when there is no local player, or when the option field read here is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        MatchStatusPacket status = ClientMatchState.get();
        List<MatchStatusPacket.FlagInfo> flags = status.flags();
        if (flags.isEmpty()) return;

        Font font = mc.f_91062_;
        // Chip widths plus the gaps between them, with no trailing gap: five flags give 5 * 19 - 3
        // = 92 px, so on a 480 px wide screen x0 = 194.
        int rowW = flags.size() * (CHIP + GAP) - GAP;
        int x0 = (width - rowW) / 2;
        int y = 3;

        // background plate
        g.m_280509_(x0 - 46, y - 2, x0 + rowW + 46, y + CHIP + 6, 0xA0000000);

        if (status.running()) {
            // team tickets
            String red = String.valueOf(status.redTickets());
            String blue = String.valueOf(status.blueTickets());
            // Red's count is right-aligned to end 8 px left of the row and blue's starts 8 px
            // right of it, so both stay clear of the chips whatever their digit count.
            g.m_280488_(font, red, x0 - 8 - font.m_92895_(red), y + 4, TankTeam.RED.color);
            g.m_280488_(font, blue, x0 + rowW + 8, y + 4, TankTeam.BLUE.color);

            // team HQ health hugging the flag row
            drawHq(g, status.hq(TankTeam.RED), x0 - 42, y + CHIP + 1, TankTeam.RED.color);
            // The red bar starts 42 px left of the row and is 34 px wide, so it ends 8 px before
            // the chips, mirroring the blue bar's 8 px gap on the right.
            drawHq(g, status.hq(TankTeam.BLUE), x0 + rowW + 8, y + CHIP + 1, TankTeam.BLUE.color);

            // supply line under the chips
            TankTeam mine = TankTeam.of(mc.f_91074_);
            // Supply, income and shop points are per team, so a player without a team gets none of
            // these lines. The supply text sits at CHIP + 7, the warning at + 18 and points at +
            // 29, so the three stack without overlap.
            if (mine != TankTeam.NONE) {
                String sup = Component.m_237110_("hud.mtccraft.supply",
                        status.supply(mine), String.format("%.1f", status.income(mine))).getString();
                g.m_280488_(font, sup, (width - font.m_92895_(sup)) / 2, y + CHIP + 7, 0xFFE8D890);
                // shop points and base tier
                EconomyPacket eco = ClientEconomy.get();
                String pts = Component.m_237110_("hud.mtccraft.points", eco.points(), eco.baseTier()).getString();
                g.m_280488_(font, pts, (width - font.m_92895_(pts)) / 2, y + CHIP + 29, 0xFFFFD24A);
            }
            // The creative warning takes precedence over the no-team warning; a teamed player not
            // in creative gets neither.
            String warn = mc.f_91074_.m_7500_() ? "hud.mtccraft.warn_creative"
                    : mine == TankTeam.NONE ? "hud.mtccraft.warn_no_team" : null;
            if (warn != null) {
                String w = Component.m_237115_(warn).getString();
                g.m_280488_(font, w, (width - font.m_92895_(w)) / 2, y + CHIP + 18, 0xFFFF9060);
            }
        }

        // flag chips — highlight the one the player (or their vehicle) is currently on
        MatchStatusPacket.FlagInfo here = null;
        Player player = mc.f_91074_;
        // Riding players are measured from their vehicle's position, so a flag counts as occupied
        // while driving over it.
        Vec3 me = player.m_20202_() != null ? player.m_20202_().m_20182_() : player.m_20182_();
        double r = Config.FLAG_RADIUS.get();
        int x = x0;
        for (MatchStatusPacket.FlagInfo f : flags) {
            Vec3 c = Vec3.m_82539_(f.pos());
            // A flag counts only within 8 blocks vertically and when the squared distance is under
            // r squared, which avoids a square root: with r = 10, a point 9 blocks away passes
            // since 81 < 100.
            boolean inside = Math.abs(me.f_82480_ - c.f_82480_) < 8 && me.m_82546_(c).m_165925_() < r * r;
            // If flag zones overlap, the last matching flag in list order becomes the detailed
            // one, though every matching chip is still drawn as inside.
            if (inside) here = f;
            drawChip(g, font, f, x, y, inside);
            x += CHIP + GAP;
        }

        // detailed line for the flag the player is on
        if (here != null) {
            drawCapture(g, font, here, width, height / 2 + 28, TankTeam.of(player));
        }
    }

    /** Thin HP bar; {@code health} is 0..1, negative = no live HQ. */
    private static void drawHq(GuiGraphics g, float health, int x, int y, int color) {
        // Values below zero draw nothing at all; zero still draws the empty dark track.
        if (health < 0) return;
        int w = 34;
        g.m_280509_(x, y, x + w, y + 3, 0xFF303030);
        // Fill width is health times 34, rounded, so 0.5 gives 17 px; below 0.3 the fill switches
        // to a warning colour instead of the team colour.
        g.m_280509_(x, y, x + Math.round(w * Math.max(0f, health)), y + 3, health < 0.3f ? 0xFFFF5040 : color);
    }

    private static void drawChip(GuiGraphics g, Font font, MatchStatusPacket.FlagInfo f, int x, int y, boolean inside) {
        int fill = f.owner() == TankTeam.NONE ? 0xFF606060 : f.owner().color;
        g.m_280509_(x, y, x + CHIP, y + CHIP, fill);
        // A contested flag's yellow border overrides the white border that marks the flag the
        // player is on.
        int edge = f.contested() ? 0xFFFFDD33 : inside ? 0xFFFFFFFF : 0xFF202020;
        g.m_280509_(x, y, x + CHIP, y + 1, edge);
        g.m_280509_(x, y + CHIP - 1, x + CHIP, y + CHIP, edge);
        g.m_280509_(x, y, x + 1, y + CHIP, edge);
        g.m_280509_(x + CHIP - 1, y, x + CHIP, y + CHIP, edge);
        // The name is centred in the chip, shifted one extra pixel to the right.
        g.m_280488_(font, f.name(), x + (CHIP - font.m_92895_(f.name())) / 2 + 1, y + 4, 0xFFFFFFFF);
        // progress bar: grows from the centre toward the dominant team
        float p = f.progress() / 100f;
        int mid = x + CHIP / 2;
        g.m_280509_(x, y + CHIP + 1, x + CHIP, y + CHIP + 3, 0xFF303030);
        // Each half of the bar is CHIP / 2 = 8 px, so progress -50 gives p = -0.5 and a 4 px red
        // bar left of centre, and ±100 fills that half; zero draws only the empty track.
        int len = Math.round(Math.abs(p) * CHIP / 2f);
        if (p < 0) g.m_280509_(mid - len, y + CHIP + 1, mid, y + CHIP + 3, TankTeam.RED.color);
        else if (p > 0) g.m_280509_(mid, y + CHIP + 1, mid + len, y + CHIP + 3, TankTeam.BLUE.color);
    }

    private static void drawCapture(GuiGraphics g, Font font, MatchStatusPacket.FlagInfo f, int width, int y, TankTeam mine) {
        String key;
        int color;
        // The capture wording applies only while the magnitude is under 100; once a capture
        // completes, the flag falls through to the contested, owned or neutral wording.
        if (f.capturing() != TankTeam.NONE && Math.abs(f.progress()) < 100) {
            // Teamless players see the capturing wording rather than being told they are losing.
            key = f.capturing() == mine || mine == TankTeam.NONE ? "hud.mtccraft.flag_capturing" : "hud.mtccraft.flag_losing";
            color = f.capturing().color;
        } else if (f.contested()) {
            key = "hud.mtccraft.flag_contested";
            color = 0xFFFFDD33;
        } else if (f.owner() != TankTeam.NONE) {
            key = f.owner() == mine ? "hud.mtccraft.flag_held" : "hud.mtccraft.flag_enemy";
            color = f.owner().color;
        } else {
            key = mine == TankTeam.NONE ? "hud.mtccraft.flag_no_team" : "hud.mtccraft.flag_neutral";
            color = 0xFFE0E0E0;
        }
        int pct = Math.round(Math.abs(f.progress()));
        String text = Component.m_237110_(key, f.name(), pct).getString();
        // The panel is at least 140 px wide, and otherwise the text width plus 8 px of padding on
        // each side.
        int w = Math.max(140, font.m_92895_(text) + 16);
        int x = (width - w) / 2;
        g.m_280509_(x, y, x + w, y + 22, 0xC0000000);
        g.m_280488_(font, text, x + (w - font.m_92895_(text)) / 2, y + 3, color);
        // bar
        g.m_280509_(x + 8, y + 14, x + w - 8, y + 18, 0xFF333333);
        // The track runs w - 16 px; with w = 140 and progress 50 the fill is 62 px, and the clamp
        // keeps values past ±100 inside the track.
        int filled = Math.round((w - 16) * Mth.m_14036_(Math.abs(f.progress()) / 100f, 0f, 1f));
        int barColor;
        if (f.progress() < 0) barColor = TankTeam.RED.color;
        else if (f.progress() > 0) barColor = TankTeam.BLUE.color;
        else barColor = 0xFF808080;
        g.m_280509_(x + 8, y + 14, x + 8 + filled, y + 18, barColor);
    }
}
