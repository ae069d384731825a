/*
 * Builds a spectator menu of buttons: one per unit from ClientSpectator.targets(), laid out in a
 * red column and a column for every other side, plus up to four zone buttons and a toggle between
 * follow and jump modes. A unit click selects the unit by list index, travels there using the
 * current mode and closes the screen. A zone click goes to the zone's position and closes the
 * screen. The follow flag is static, so the toggle keeps its value across screen instances.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.game.BattleHeat;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.SpectatorTargetsPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The spectator warp menu - every unit, in two columns by team, one click
 * away - plus the battle-heat zones.
 */
public class SpectatorWarpScreen extends Screen {

    /** Remembered per client so the toggle survives opening the screen again. */
    private static boolean follow;

    public SpectatorWarpScreen() {
        super(Component.m_237115_("screen.mtccraft.spectate"));
    }

    @Override
    protected void m_7856_() {
        List<SpectatorTargetsPacket.Target> units = ClientSpectator.targets();

        // Column width is capped at 220 and leaves 20 pixels per half-screen for the gap; on a
        // 400-wide screen it is 180.
        int colW = Math.min(220, this.f_96543_ / 2 - 20);
        int row = 40;
        int[] colCounts = new int[2];
        for (int i = 0; i < units.size(); i++) {
            SpectatorTargetsPacket.Target t = units.get(i);
            int col = t.side() == TankTeam.RED ? 0 : 1;
            int x = col == 0 ? this.f_96543_ / 2 - colW - 10 : this.f_96543_ / 2 + 10;
            // Rows step 24 pixels from y 40 within each column. A row that would pass height - 84
            // is skipped but still counted, so every later entry in that column is skipped too,
            // leaving room for the zone and mode rows.
            int y = row + (colCounts[col]++) * 24;
            if (y > this.f_96544_ - 84) continue;   
            // Copies the loop position into an effectively final local for the lambda, so select
            // receives the index in the full list even when earlier rows were skipped.
            int index = i;
            m_142416_(Button.m_253074_(ClientSpectator.label(t), b -> {
                ClientSpectator.select(index);
                ClientSpectator.go(t, follow);
                m_7379_();
            }).m_252987_(x, y, colW, 20).m_253136_());
        }

        List<BattleHeat.Zone> zones = ClientSpectator.zones();
        if (!zones.isEmpty()) {
            int shown = Math.min(zones.size(), 4);
            // Zone buttons share the width evenly with 4-pixel gaps, at most 150 pixels each, and
            // are centred: on a 400-wide screen with 3 zones, w is 122, total is 378 and bx is 11.
            int w = Math.min(150, (this.f_96543_ - 20) / shown - 4);
            int total = shown * (w + 4);
            int bx = (this.f_96543_ - total) / 2, by = this.f_96544_ - 56;
            for (int i = 0; i < shown; i++) {
                BattleHeat.Zone z = zones.get(i);
                m_142416_(Button.m_253074_(ClientSpectator.headline(z), b -> {
                    ClientSpectator.goTo(z.at());
                    m_7379_();
                }).m_252987_(bx + i * (w + 4), by, w, 20).m_253136_());
            }
        }

        m_142416_(Button.m_253074_(modeLabel(), b -> {
            follow = !follow;
            b.m_93666_(modeLabel());
        }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 30, 200, 20).m_253136_());
    }

    private static Component modeLabel() {
        return Component.m_237115_(follow ? "spectate.mtccraft.mode_follow" : "spectate.mtccraft.mode_jump");
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFFFF);
        if (ClientSpectator.targets().isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237115_("spectate.mtccraft.none"),
                    this.f_96543_ / 2, this.f_96544_ / 2, 0xFFAAAAAA);
        }
        if (!ClientSpectator.zones().isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237115_("spectate.mtccraft.clashes"),
                    this.f_96543_ / 2, this.f_96544_ - 68, 0xFFFF9060);
        }
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() { return false; }
}
