/*
 * Shows a shop panel where a row of tab buttons picks a unit category or infantry, and cards()
 * rebuilds the card list from ClientEconomy data and the selected tab on every draw, click and
 * scroll. Drawing and click handling place cards with the same grid arithmetic minus the scroll
 * offset, so the two must change together. Purchases and donations only send ShopPacket requests
 * to the server; the points, pool and tier shown change only once ClientEconomy holds newer data.
 * Switching tabs resets scroll to the top.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.entity.UnitCategory;
import com.c137.mtccraft.network.EconomyPacket;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.ShopPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The match shop: buy vehicles (one tab per unit category) plus infantry
 * squads. Points can be donated to the base pool, which raises the base tier
 * and unlocks higher-tier cards. The shop hotkey also closes the screen.
 */
public class ShopScreen extends Screen {

    private static final int CARD_W = 118;
    private static final int CARD_H = 40;
    private static final int GAP = 6;
    private static final int COLUMNS = 4;
    private static final int PANEL_W = COLUMNS * (CARD_W + GAP) + GAP; // 502
    /** Tab index meaning "Infantry" — one past the last vehicle category. */
    private static final int INFANTRY_TAB = UnitCategory.values().length;

    /**
     * Starts at 0, the first vehicle category; every value from 0 to INFANTRY_TAB is reachable
     * through the tab buttons.
     */
    private int tab; // vehicle: category id; infantry: INFANTRY_TAB
    /**
     * Pixel offset of the card grid, clamped by the mouse-wheel handler to between zero and the
     * overflow height.
     */
    private int scroll;
    private int left;
    private int top;

    public ShopScreen() {
        super(Component.m_237115_("screen.mtccraft.shop"));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel horizontally; top is fixed, so the tabs sit 40 px down.
        left = (this.f_96543_ - PANEL_W) / 2;
        top = 40;
        // category tabs: one per vehicle category, then infantry
        int x = left;
        // The loop runs to INFANTRY_TAB inclusive, which yields one more button than there are
        // vehicle categories.
        for (int i = 0; i <= INFANTRY_TAB; i++) {
            final int t = i;
            Component label = i == INFANTRY_TAB
                    ? Component.m_237115_("shop.mtccraft.tab.infantry")
                    : Component.m_237115_("shop.mtccraft.tab." + UnitCategory.byId(i).id);
            // Tabs are at least 44 px wide and otherwise the label width plus 10, laid out left to
            // right with 2 px between them.
            int w = Math.max(44, this.f_96547_.m_92852_(label) + 10);
            // Changing tab resets scroll, since the old offset might exceed the new list's height.
            this.m_142416_(Button.m_253074_(label, b -> { tab = t; scroll = 0; })
                    .m_252987_(x, top, w, 18).m_253136_());
            x += w + 2;
        }
        // the point bank: one-click donations + throw it all on
        int bx = left + PANEL_W - 186;
        this.m_142416_(Button.m_253074_(Component.m_237110_("shop.mtccraft.donate", 50),
                b -> ModNetwork.CHANNEL.sendToServer(ShopPacket.donate(50)))
                .m_252987_(bx, 14, 60, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237110_("shop.mtccraft.donate", 200),
                b -> ModNetwork.CHANNEL.sendToServer(ShopPacket.donate(200)))
                .m_252987_(bx + 62, 14, 60, 18).m_253136_());
        // Donate-all sends Integer.MAX_VALUE as the amount rather than the client's point count.
        this.m_142416_(Button.m_253074_(Component.m_237115_("shop.mtccraft.donate_all"),
                b -> ModNetwork.CHANNEL.sendToServer(ShopPacket.donate(Integer.MAX_VALUE)))
                .m_252987_(bx + 124, 14, 60, 18).m_253136_());
    }

    /**
     * One shop entry: sub is the second-line caption, and buy sends the purchase request when the
     * card is clicked.
     */
    private record Card(String name, int tier, int cost, boolean premium, String sub, Runnable buy) {}

    private List<Card> cards() {
        EconomyPacket eco = ClientEconomy.get();
        List<Card> out = new ArrayList<>();
        // Infantry lists every squad type with no nation filter, while vehicles are filtered by
        // the economy's nation and by the tab's category.
        if (tab == INFANTRY_TAB) {
            for (SquadType t : SquadType.values()) {
                out.add(new Card(Component.m_237115_("squad.mtccraft." + t.id).getString(),
                        t.tier, t.cost, false,
                        Component.m_237110_("shop.mtccraft.men", t.roles.size()).getString(),
                        () -> ModNetwork.CHANNEL.sendToServer(ShopPacket.squad(t))));
            }
            return out;
        }
        UnitCategory cat = UnitCategory.byId(tab);
        for (TankSpec s : TankSpecs.of(eco.nation())) {
            if (s.category() != cat) continue;
            out.add(new Card(s.name(), s.tier(), s.cost(), s.premium(),
                    Component.m_237115_("shop.mtccraft.tab." + s.category().id).getString(),
                    () -> ModNetwork.CHANNEL.sendToServer(ShopPacket.vehicle(s.id()))));
        }
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        EconomyPacket eco = ClientEconomy.get();
        int panelTop = 8;
        int panelBottom = this.f_96544_ - 8;
        g.m_280509_(left - 4, panelTop, left + PANEL_W + 4, panelBottom, 0xC0101410);

        // header: points + tier-progress bar
        g.m_280430_(this.f_96547_, Component.m_237110_("shop.mtccraft.header", eco.nation().name(), eco.points()),
                left, panelTop + 4, 0xFFE8D27A);
        String tierLine;
        float frac;
        // A positive nextCost means a higher tier remains; otherwise the maximum-tier line is
        // shown with a full bar.
        if (eco.nextCost() > 0) {
            tierLine = Component.m_237110_("shop.mtccraft.base_tier", eco.baseTier(), eco.pool(), eco.nextCost(), eco.baseTier() + 1).getString();
            // The fraction can exceed 1 if the pool outgrows the cost, so the bar width is capped
            // below; a pool of 150 against 200 fills 0.75 * 308 = 231 px.
            frac = (float) eco.pool() / eco.nextCost();
        } else {
            tierLine = Component.m_237110_("shop.mtccraft.base_max", eco.baseTier()).getString();
            frac = 1f;
        }
        g.m_280488_(this.f_96547_, tierLine, left, panelTop + 16, 0xFFCCCCCC);
        int barW = 308;
        g.m_280509_(left, panelTop + 26, left + barW, panelTop + 29, 0xFF333333);
        g.m_280509_(left, panelTop + 26, left + Math.round(barW * Math.min(1f, frac)), panelTop + 29, 0xFF5BC0EB);
        if (!eco.running()) {
            g.m_280653_(this.f_96547_, Component.m_237115_("shop.mtccraft.no_match"),
                    this.f_96543_ / 2, panelBottom - 14, 0xFFFF6060);
        }

        // Widgets are drawn before the cards, so cards paint over anything that shares their area.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // cards grid (scrollable)
        List<Card> cards = cards();
        int gridTop = top + 24;
        // Clip region for the grid, ending 22 px above the panel bottom, which is the same window
        // height minus 30 that the click and scroll handlers use.
        g.m_280588_(left - 2, gridTop, left + PANEL_W + 2, panelBottom - 22);
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int cx = left + GAP + col * (CARD_W + GAP);
            // Cards fill four columns row by row, each step CARD_W + GAP across and CARD_H + GAP
            // down: card 5 lands in column 1, row 1, at left + 130 and gridTop + 52 - scroll.
            int cy = gridTop + GAP + row * (CARD_H + GAP) - scroll;
            // A card is locked when its tier is above the base tier, and drawn as too expensive
            // when its cost exceeds current points; the two checks are independent.
            boolean locked = c.tier() > eco.baseTier();
            boolean poor = c.cost() > eco.points();
            // Hover also requires the mouse to be above the clip edge, so a card scrolled beneath
            // it does not highlight.
            boolean hover = mouseX >= cx && mouseX < cx + CARD_W
                    && mouseY >= cy && mouseY < cy + CARD_H && mouseY < panelBottom - 22;
            int bg = locked ? 0xFF2A2A2A : (hover ? 0xFF3E4A32 : 0xFF2E3826);
            g.m_280509_(cx, cy, cx + CARD_W, cy + CARD_H, bg);
            // tier stripe on the left
            g.m_280509_(cx, cy, cx + 3, cy + CARD_H, tierColour(c.tier()));
            // Names are trimmed to fit the card width minus 10 px.
            g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(c.name(), CARD_W - 10),
                    cx + 6, cy + 4, locked ? 0xFF888888 : 0xFFFFFFFF);
            g.m_280488_(this.f_96547_, "T" + c.tier() + (c.premium() ? "  \u2605" : ""),
                    cx + 6, cy + 16, c.premium() ? 0xFFFFC94A : 0xFFAAAAAA);
            // category line next to the tier
            g.m_280488_(this.f_96547_, c.sub(), cx + 34, cy + 16, 0xFF8FA07A);
            if (locked) {
                g.m_280430_(this.f_96547_, Component.m_237110_("shop.mtccraft.locked_card", c.tier()),
                        cx + 6, cy + 28, 0xFFB05050);
            } else {
                g.m_280430_(this.f_96547_, Component.m_237110_("shop.mtccraft.price", c.cost()),
                        cx + 6, cy + 28, poor ? 0xFFB05050 : 0xFF7CD67C);
            }
        }
        // Ends the clipping started above the loop; the hint line below must stay outside it.
        g.m_280618_();

        // When the no-match warning occupies the bottom line, the hint moves up 12 px to sit above
        // it.
        g.m_280653_(this.f_96547_,
                Component.m_237110_("shop.mtccraft.hint", 3, 4),
                this.f_96543_ / 2, panelBottom - 14 - (eco.running() ? 0 : 12), 0xFF999999);
    }

    /**
     * Tiers 1 and 2 get their own colours; every other tier value, including 0 or negatives, uses
     * the third.
     */
    private static int tierColour(int tier) {
        return switch (tier) {
            case 1 -> 0xFF7FB069; // greenish
            case 2 -> 0xFF5BC0EB;
            default -> 0xFFE4572E;
        };
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Tab and donation buttons get the click first; only clicks they leave unhandled reach the
        // card grid.
        if (super.m_6375_(mx, my, button)) return true;
        List<Card> cards = cards();
        int gridTop = top + 24;
        // Clicks outside the grid band are ignored; the window height minus 30 is the same lower
        // edge the drawn grid is clipped to.
        if (my < gridTop || my >= this.f_96544_ - 30) return false;
        // The first card under the pointer is bought and a click sound plays; cards do not
        // overlap, so at most one can match.
        for (int i = 0; i < cards.size(); i++) {
            int cx = left + GAP + (i % COLUMNS) * (CARD_W + GAP);
            int cy = gridTop + GAP + (i / COLUMNS) * (CARD_H + GAP) - scroll;
            if (mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H) {
                cards.get(i).buy().run();
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Rounds up to whole rows: 10 cards make 3 rows and 3 * 46 + 6 = 144 px of content, and on
        // a 240 px tall window the view is 240 - 30 - 64 = 146 px, so the maximum scroll is 0.
        int rows = (cards().size() + COLUMNS - 1) / COLUMNS;
        int content = rows * (CARD_H + GAP) + GAP;
        int view = (this.f_96544_ - 30) - (top + 24);
        int max = Math.max(0, content - view);
        // Each wheel notch moves 20 px, a positive delta scrolls toward the top, and the result is
        // clamped to 0..max.
        scroll = Math.max(0, Math.min(max, scroll - (int) (delta * 20)));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The shop key mapping closes the screen here instead of being passed on.
        if (ClientSetup.SHOP.m_90832_(key, scan)) { this.m_7379_(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
