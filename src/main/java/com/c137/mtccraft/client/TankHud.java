/*
 * Draws the tank overlay each frame for a player riding a TankEntity, and returns at once
 * otherwise. render works in a fixed order: a full-screen scope or vision mask first, then the
 * crew strip, whose returned bottom edge places the task hint, then the two corner cards and the
 * two markers, so later pieces paint over earlier ones. Every value is read fresh from the tank,
 * the player and the client options on each call, and the class keeps no mutable state. Shared
 * helpers turn translation keys and key bindings into strings and draw text in which bracketed
 * segments become key caps; a matching width function lets such text be centred.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.Gear;
import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankPart;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.lwjgl.glfw.GLFW;

/**
 * The tank HUD, drawn only while mounted: a crew strip across the top, a contextual
 * task hint below it, the tank card and the gun card in the bottom corners, and the
 * gun and spotted-target markers.
 */
public class TankHud {

    // palette
    private static final int GREEN = 0xFF55FF55;
    private static final int YELLOW = 0xFFFFDD33;
    private static final int RED = 0xFFFF5555;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFA0A0A0;
    private static final int CARD = 0xB0101418;
    private static final int CARD_EDGE = 0x50FFFFFF;
    private static final int SIGHT = 0xFF66FF66;

    /**
     * Both corner cards share this size, and render places each one 6 px in from its screen edge
     * using it.
     */
    private static final int CARD_W = 150;
    private static final int CARD_H = 72;

    /**
     * Entry point, called once per frame with the scaled screen size; everything is laid out from
     * width and height, so nothing here depends on a fixed resolution.
     */
    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Exits unless the local player exists and is riding a TankEntity, or when that client
        // option flag is set; the pattern match binds tank for the rest of the method.
        if (mc.f_91074_ == null || !(mc.f_91074_.m_20202_() instanceof TankEntity tank) || mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;
        Player player = mc.f_91074_;

        CrewSeat mySeat = tank.seatOf(player);
        // A player without a seat of their own (mySeat null) never counts as buttoned up, so the
        // vision-block mask below cannot appear for them.
        boolean buttoned = mySeat != null && !tank.isHatchOpen(mySeat);

        // the scope covers the whole screen, so it is drawn before everything else
        ClientEvents.SightMode sight = ClientSetup.ZOOM.m_90857_()
                ? ClientEvents.SightMode.of(tank, player) : ClientEvents.SightMode.NONE;
        // The scope is chosen only while the zoom key is held; SightMode.of then decides between
        // the gunner sight and binoculars. The vision block is the fallback for a buttoned-up crew
        // member when the camera check passes.
        if (sight == ClientEvents.SightMode.GUNNER) drawGunSight(g, width, height);
        else if (sight == ClientEvents.SightMode.BINOCULARS) drawBinoculars(g, width, height);
        else if (buttoned && mc.f_91066_.m_92176_().m_90612_()) drawVisionBlock(g, width, height);

        // The crew strip returns the y just below its last text row, which varies with how many
        // key rows the player's duties add.
        int line = drawCrewStrip(g, font, tank, player, mySeat, buttoned);
        int pad = 8;
        // a quarter down the screen, or below the crew strip if that reaches further
        int hintY = Math.max(height / 4 - pad, line + pad);
        drawHint(g, font, tank, player, width, hintY);

        drawTankCard(g, font, tank, player, 6, height - CARD_H - 6);
        drawGunCard(g, font, tank, player, width - CARD_W - 6, height - CARD_H - 6);

        // The gun marker is drawn only for whoever holds the gunner duty, whether from the gunner
        // seat or by covering it. The spotted marker is drawn for every crew member.
        if (tank.hasDuty(player, CrewSeat.GUNNER)) drawGunMarker(g, tank, player, width, height);
        drawSpottedMarker(g, font, tank, player, width);
    }

    // CREW STRIP
    private static int drawCrewStrip(GuiGraphics g, Font font, TankEntity tank, Player player,
                                     CrewSeat mine, boolean buttoned) {
        // Seat chips are laid left to right from x = 6, each advancing x by its own width plus a 2
        // px gap, so x ends just past the last chip.
        int x = 6;
        int y = topMargin();
        List<Component> covering = new ArrayList<>();
        for (CrewSeat seat : CrewSeat.values()) {
            String name = tr("seat.mtccraft." + seat.id + ".short");
            Player holder = tank.dutyHolder(seat);
            boolean myself = seat == mine;
            // A player can hold the duty of a seat that is not their own; such seats are collected
            // so the row below can list them.
            boolean coveredByMe = !myself && holder == player;
            if (coveredByMe) covering.add(Component.m_237115_("seat.mtccraft." + seat.id));

            // ● occupied, ○ empty, ◌ covered by me
            String mark = myself ? "" : (holder == null ? "○ " : coveredByMe ? "◌ " : "● ");
            String label = mark + name;
            int w = font.m_92895_(label) + 8;
            int fill = myself ? 0xE0206030 : CARD;
            g.m_280509_(x, y, x + w, y + 13, fill);
            if (myself) outline(g, x, y, w, 13, WHITE);
            // Colour priority: own seat white, a seat this player covers yellow, a seat someone
            // else holds green, and an empty seat grey.
            int c = myself ? WHITE
                    : coveredByMe ? YELLOW
                    : holder != null ? GREEN
                    : GREY;
            g.m_280488_(font, label, x + 4, y + 3, c);
            x += w + 2;
        }
        // the player's own health
        if (!player.m_150110_().f_35934_) {
            String hp = "" + SYM_HP + " " + Math.round(player.m_21223_());
            int w = font.m_92895_(hp) + 8;
            g.m_280509_(x + 4, y, x + 4 + w, y + 13, CARD);
            // At 6 health or less the text turns full red; above that a lighter red is used.
            g.m_280488_(font, hp, x + 8, y + 3, player.m_21223_() <= 6 ? RED : 0xFFFF7070);
        }

        // Key rows start 17 px under the strip: 13 px for the chips plus a 4 px gap. Each extra
        // row below adds 12 px.
        int row = y + 17;
        // seat and hatch keys, with the hatch state
        String state = Component.m_237115_(mine != null && mine.hasHatch()
                ? (buttoned ? "hud.mtccraft.hatch_closed" : "hud.mtccraft.hatch_open")
                : "hud.mtccraft.hatch_none").getString();
        drawRich(g, font, tr("hud.mtccraft.crew_keys",
                key(ClientSetup.SWITCH_SEAT), key(ClientSetup.HATCH), state), 6, row, GREY);
        if (!covering.isEmpty()) {
            row += 12;
            // Builds a comma-separated component of the covered seat names, putting a separator
            // before every entry except the first.
            Component list = Component.m_237119_();
            for (int i = 0; i < covering.size(); i++) {
                if (i > 0) list = list.m_6881_().m_130946_(", ");
                list = list.m_6881_().m_7220_(covering.get(i));
            }
            drawRich(g, font, tr("hud.mtccraft.covering", list.getString()), 6, row, YELLOW);
        }
        // coax key, lit while held
        if (tank.hasDuty(player, CrewSeat.GUNNER)) {
            row += 12;
            // The coax row turns yellow while its key is held, which gives direct feedback that
            // the input is registering.
            drawRich(g, font, tr("hud.mtccraft.coax_keys", key(ClientSetup.COAX)), 6, row,
                    ClientSetup.COAX.m_90857_() ? YELLOW : GREY);
        }
        if (tank.hasDuty(player, CrewSeat.COMMANDER)) {
            row += 12;
            drawRich(g, font, tr("hud.mtccraft.commander_keys",
                    key(ClientSetup.SPOT), key(ClientSetup.ZOOM)), 6, row, GREY);
        }
        // Returns the bottom of the last drawn row (its top plus about a text line), which render
        // uses to keep the hint clear of the strip.
        return row + 10;
    }

    // TASK HINT
    private record Hint(String text, int color, float progress) {}

    private static void drawHint(GuiGraphics g, Font font, TankEntity tank, Player player, int width, int y) {
        Hint hint = nextHint(tank, player);
        if (hint == null) return;
        // 16 px of padding is added to the rich-text width, and the box is centred horizontally;
        // for example, text 120 px wide on a 400 px screen gives w = 136 and x = 132.
        int w = richWidth(font, hint.text) + 16;
        int x = (width - w) / 2;
        int h = hint.progress >= 0 ? 22 : 16;
        g.m_280509_(x, y, x + w, y + h, 0xC0000000);
        // A 2 px strip in the hint colour runs down the left edge; the text starts at x + 9 to
        // clear it.
        g.m_280509_(x, y, x + 2, y + h, hint.color);
        drawRich(g, font, hint.text, x + 9, y + 4, hint.color);
        // The bar is inset 9 px on both sides, so its width is w - 18.
        if (hint.progress >= 0) bar(g, x + 9, y + 15, w - 18, hint.progress, hint.color);
    }

    /**
     * The single most useful thing to do next: broken parts first, then starting the
     * engine and choosing a gear, then loading and firing, then driving off.
     */
    private static Hint nextHint(TankEntity tank, Player player) {
        // Duties are checked rather than seats, so a player covering several seats gets hints for
        // all of them, in the priority order below.
        boolean driver = tank.hasDuty(player, CrewSeat.DRIVER);
        boolean gunner = tank.hasDuty(player, CrewSeat.GUNNER);
        boolean loader = tank.hasDuty(player, CrewSeat.LOADER);

        // Only the first matching case returns, so a destroyed engine hides every later hint for
        // the driver, including the fuel and gear hints.
        if (driver && tank.partState(TankPart.ENGINE) == TankPart.State.DESTROYED) return broken("engine");
        if (driver && tank.partState(TankPart.TRACKS) == TankPart.State.DESTROYED) return broken("tracks");
        if (gunner && tank.partState(TankPart.BARREL) == TankPart.State.DESTROYED) return broken("barrel");

        int engine = tank.getEngineState();
        // Engine state 0 is off, 1 cranking and 2 running, the same encoding the tank card uses.
        if (driver && engine == 0) {   // off
            if (tank.getFuel() <= 0)
                return new Hint(tr("hint.mtccraft.no_fuel"), RED, -1);
            return new Hint(tr("hint.mtccraft.start_engine", key(ClientSetup.ENGINE)), YELLOW, -1);
        }
        if (driver && engine == 1) // cranking
            return new Hint(tr("hint.mtccraft.starting"), YELLOW, tank.getCrankProgress());

        if (driver) {
            // The gear hint runs only once the engine is past cranking. A null result means the
            // gear is fine, and the ammo checks follow.
            Hint gear = gearHint(tank, player);
            if (gear != null) return gear;
        }

        ShellType selected = tank.getSelectedAmmo();
        // A null loaded round means the breech is empty. A loader then gets the first true case
        // of: no ammo of any type, none of the selected type, loading under way, or ready to load.
        if (tank.getLoadedAmmo() == null) {
            if (loader) {
                boolean any = false;
                for (ShellType t : ShellType.values()) any |= tank.getAmmo(t) > 0;
                if (!any) return new Hint(tr("hint.mtccraft.out_of_ammo"), RED, -1);
                if (tank.getAmmo(selected) == 0)
                    return new Hint(tr("hint.mtccraft.pick_ammo", key(ClientSetup.CYCLE_AMMO)), YELLOW, -1);
                if (tank.getLoadProgress() > 0)
                    return new Hint(tr("hint.mtccraft.loading", key(ClientSetup.LOAD), ammo(selected)), YELLOW, tank.getLoadProgress());
                return new Hint(tr("hint.mtccraft.load", key(ClientSetup.LOAD), ammo(selected)), YELLOW, -1);
            }
            // A gunner without loader duty waits. The bar is shown even at zero progress, because
            // 0 still counts as a bar.
            if (gunner)
                return new Hint(tr("hint.mtccraft.wait_loader"), GREY, tank.getLoadProgress());
        } else if (gunner) {
            // The fire hint appears only for a gunner once a round is loaded; it is green, unlike
            // the grey waiting hint.
            return new Hint(tr("hint.mtccraft.fire",
                    key(Minecraft.m_91087_().f_91066_.f_92096_), key(ClientSetup.ZOOM)), GREEN, -1);
        }

        // When nothing else applies, a driver who is below the 0.02 speed threshold gets the four
        // movement keys as a reminder.
        if (driver && tank.getClientSpeed() < 0.02) {
            Options o = Minecraft.m_91087_().f_91066_;
            return new Hint(tr("hint.mtccraft.drive",
                    key(o.f_92085_), key(o.f_92087_), key(o.f_92086_), key(o.f_92088_)), WHITE, -1);
        }
        return null;
    }

    /**
     * Reads the player's forward input (positive forward, negative back) together with the gear to
     * spot a mismatch between what the driver is pressing and the gear selected.
     */
    private static Hint gearHint(TankEntity tank, Player player) {
        Options o = Minecraft.m_91087_().f_91066_;
        String up = key(o.f_92089_);
        String down = key(o.f_92091_);
        Gear gear = tank.getGear();
        float stick = player.f_20902_;
        boolean stopped = tank.getClientSpeed() < 0.02;

        // In neutral the stick direction picks the hint: forward asks for first gear with the up
        // key, back asks for reverse with the down key, and no input lists both keys.
        if (gear == Gear.NEUTRAL) {
            if (stick > 0) return new Hint(tr("hint.mtccraft.gear_first", up), YELLOW, -1);
            if (stick < 0) return new Hint(tr("hint.mtccraft.gear_reverse", down), YELLOW, -1);
            return new Hint(tr("hint.mtccraft.gear_neutral", up, down), WHITE, -1);
        }
        if (gear == Gear.REVERSE) {
            // In reverse, a driver who is holding forward while stationary is told how to get out
            // of reverse; any other input gives no hint.
            if (stick > 0 && stopped)
                return new Hint(tr("hint.mtccraft.in_reverse", key(o.f_92087_), up), YELLOW, -1);
            return null;
        }
        // In a forward gear, holding back while stopped suggests shifting down into reverse.
        if (stick < 0 && stopped)
            return new Hint(tr("hint.mtccraft.want_reverse", down), YELLOW, -1);
        if (stick > 0 && !tank.isShifting()) {
            // While the driver holds forward and no shift is in progress, a speed below the gear's
            // lug speed scaled by the tank spec suggests a lower gear. Otherwise, rpm above 0.93
            // in any gear but fourth suggests shifting up. The 0.93 also marks the tachometer red
            // line.
            if (tank.getClientSpeed() < gear.lugSpeed() * tank.getSpec().speedScale())
                return new Hint(tr("hint.mtccraft.gear_too_high", down), YELLOW, -1);
            if (gear != Gear.FOURTH && tank.getRpm() > 0.93F)
                return new Hint(tr("hint.mtccraft.shift_up", up), GREEN, -1);
        }
        return null;
    }

    private static Hint broken(String part) {
        // The part name is translated first and then passed as the argument of the broken message.
        return new Hint(tr("hint.mtccraft.broken", tr("part.mtccraft." + part)), RED, -1);
    }

    // TANK CARD
    private static void drawTankCard(GuiGraphics g, Font font, TankEntity tank, Player player, int x, int y) {
        card(g, x, y, CARD_W, CARD_H);
        // The tank's name and tier float above the card as a caption.
        String model = tank.getSpec().name() + "  T" + tank.getSpec().tier();
        int cw = font.m_92895_(model) + 8;
        g.m_280509_(x, y - 11, x + cw, y, 0xA0000000);
        g.m_280488_(font, model, x + 4, y - 9, WHITE);

        drawTankSketch(g, tank, x + 6, y + 8);

        // Text columns start at x + 34, to the right of the 22 px wide sketch drawn at x + 6.
        int tx = x + 34;
        int right = x + CARD_W - 6;

        // hull integrity
        float hp = tank.getHealth() / tank.getMaxHealth();
        int hpColor = hp > 0.6f ? GREEN : hp > 0.3f ? YELLOW : RED;
        String hpText = String.valueOf((int) tank.getHealth());
        g.m_280488_(font, "HP", tx, y + 5, GREY);
        // The bar fills the gap between the "HP" label (14 px) and the right-aligned number, with
        // 2 px to spare.
        bar(g, tx + 14, y + 7, right - tx - 16 - font.m_92895_(hpText), hp, hpColor);
        g.m_280488_(font, hpText, right - font.m_92895_(hpText), y + 5, hpColor);

        // Speed and gear get the large type.
        int kmh = (int) Math.round(tank.getClientSpeed() * 20 * 3.6);
        // The matrix is pushed before the scale and popped after, so the 1.5x scale affects only
        // the speed number.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 17, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        g.m_280488_(font, String.valueOf(kmh), 0, 0, WHITE);
        g.m_280168_().m_85849_();
        // The unit label goes after the scaled number: its normal width times 3/2, plus 3 px.
        g.m_280488_(font, "km/h", tx + font.m_92895_(String.valueOf(kmh)) * 3 / 2 + 3, y + 21, GREY);

        // gear box
        Gear gear = tank.getGear();
        int gx = right - 20;
        int gy = y + 15;
        g.m_280509_(gx, gy, gx + 20, gy + 19, 0xC0000000);
        outline(g, gx, gy, 20, 19, gear == Gear.REVERSE ? RED : gear == Gear.NEUTRAL ? GREY : GREEN);
        // While a shift is in progress the gear box shows a dash instead of the gear label.
        String label = tank.isShifting() ? "-" : gear.label;
        g.m_280168_().m_85836_();
        // At 2x scale the label is twice as wide, so starting at gx + 10 - width centres it on the
        // 20 px box; a 5 px label spans gx + 5 to gx + 15.
        g.m_280168_().m_252880_(gx + 10 - font.m_92895_(label), gy + 2, 0);
        g.m_280168_().m_85841_(2, 2, 1);
        g.m_280488_(font, label, 0, 0, gear == Gear.REVERSE ? RED : WHITE);
        g.m_280168_().m_85849_();

        // tachometer
        float rpm = tank.getRpm();
        int rpmColor = rpm > 0.93F ? RED : rpm > 0.8F ? YELLOW : GREEN;
        // The tachometer runs from the text column to 4 px before the gear box.
        int rpmW = (gx - tx - 4);
        bar(g, tx, y + 30, rpmW, rpm, rpmColor);
        // red-line tick
        int redLine = tx + Math.round(rpmW * 0.93F);
        g.m_280509_(redLine, y + 29, redLine + 1, y + 35, RED);

        // engine state — word and symbol, not a colour alone
        int engine = tank.getEngineState();
        String engineText;
        int engineColor;
        if (tank.partState(TankPart.ENGINE) == TankPart.State.DESTROYED) {
            engineText = "" + SYM_BAD + " " + tr("hud.mtccraft.engine_dead");
            engineColor = RED;
        } else if (engine == 2) {
            engineText = "" + SYM_GOOD + " " + tr("hud.mtccraft.engine_on");
            engineColor = GREEN;
        } else if (engine == 1) {
            engineText = "" + SYM_HALF + " " + tr("hud.mtccraft.engine_starting");
            engineColor = YELLOW;
        } else {
            engineText = "" + SYM_OFF + " " + tr("hud.mtccraft.engine_off");
            engineColor = RED;
        }
        g.m_280488_(font, engineText, tx, y + 38, engineColor);
        // Fuel is read on a 0 to 100 scale and becomes a fraction; bar clamps anything outside
        // 0..1.
        float fuel = tank.getFuel() / 100f;
        boolean low = fuel < 0.2f;
        // Below 20% the colour alternates every 8 ticks of the tank's tick count, which makes low
        // fuel blink.
        int fuelColor = low ? (tank.f_19797_ / 8 % 2 == 0 ? RED : 0xFF802020) : fuel < 0.5f ? YELLOW : 0xFFE0B040;
        String fuelText = Math.round(fuel * 100) + "%";
        String fuelLabel = tr("hud.mtccraft.fuel");
        g.m_280488_(font, fuelLabel, tx, y + 49, GREY);
        int fx = tx + font.m_92895_(fuelLabel) + 3;
        // The fuel bar fills the space between the label and the right-aligned percentage.
        bar(g, fx, y + 51, right - fx - 3 - font.m_92895_(fuelText), fuel, fuelColor);
        g.m_280488_(font, fuelText, right - font.m_92895_(fuelText), y + 49, fuelColor);

        // bottom line: damaged parts, or else the driver's keys
        List<String> hurt = new ArrayList<>();
        boolean destroyed = false;
        for (TankPart part : TankPart.values()) {
            TankPart.State st = tank.partState(part);
            if (st != TankPart.State.OK) hurt.add(tr("part.mtccraft." + part.id));
            destroyed |= st == TankPart.State.DESTROYED;
        }
        if (!hurt.isEmpty())
            drawRich(g, font, "" + SYM_WARN + " " + String.join(", ", hurt), x + 6, y + 61, destroyed ? RED : YELLOW);
        else if (tank.hasDuty(player, CrewSeat.DRIVER)) {
            Options o = Minecraft.m_91087_().f_91066_;
            drawRich(g, font, tr("hud.mtccraft.driver_keys",
                    key(ClientSetup.ENGINE), key(o.f_92089_), key(o.f_92091_)), x + 6, y + 61, GREY);
        }
    }

    /** A top-down sketch of the tank, its parts coloured by condition. */
    private static void drawTankSketch(GuiGraphics g, TankEntity tank, int x, int y) {
        // tracks either side
        int tracks = partColor(tank, TankPart.TRACKS);
        // Two 5 px tracks, 46 px tall, with a 12 px hull between them (x + 5 to x + 17).
        g.m_280509_(x, y, x + 5, y + 46, tracks);
        g.m_280509_(x + 17, y, x + 22, y + 46, tracks);
        // hull
        float hp = tank.getHealth() / tank.getMaxHealth();
        int hull = hp > 0.6f ? 0xFF4A6B3A : hp > 0.3f ? 0xFF8A7A2A : 0xFF8A2A2A;
        g.m_280509_(x + 5, y + 3, x + 17, y + 43, hull);
        // engine bay
        g.m_280509_(x + 6, y + 34, x + 16, y + 42, partColor(tank, TankPart.ENGINE));
        // turret ring
        int cx = x + 11, cy = y + 20;
        int turret = partColor(tank, TankPart.TURRET);
        g.m_280509_(cx - 5, cy - 5, cx + 6, cy + 6, turret);
        outline(g, cx - 5, cy - 5, 11, 11, 0xFF101010);
        // barrel points where the turret points
        float turretYaw = tank.getTurretYaw() * 0.017453292F;
        float dx = Mth.m_14031_(turretYaw), dy = -Mth.m_14089_(turretYaw);
        int barrel = partColor(tank, TankPart.BARREL);
        // The barrel is 13 dots of 2x2 px at radii 5 through 17, so it starts at the turret ring's
        // edge.
        for (int r = 5; r <= 17; r++) g.m_280509_(cx + Math.round(dx * r), cy + Math.round(dy * r),
                cx + Math.round(dx * r) + 2, cy + Math.round(dy * r) + 2, barrel);
    }

    private static int partColor(TankEntity tank, TankPart part) {
        // The switch is exhaustive over OK, DAMAGED and DESTROYED, so adding a new part state will
        // fail to compile until it gets a colour here.
        return switch (tank.partState(part)) {
            case OK -> 0xFF8FB07A;
            case DAMAGED -> YELLOW;
            case DESTROYED -> RED;
        };
    }

    // GUN CARD
    /** Breech state, ammunition store and turret readout. */
    private static void drawGunCard(GuiGraphics g, Font font, TankEntity tank, Player player, int x, int y) {
        card(g, x, y, CARD_W, CARD_H);
        int tx = x + 6;
        int right = x + CARD_W - 6;

        // breech
        ShellType loaded = tank.getLoadedAmmo();
        ShellType selected = tank.getSelectedAmmo();
        String state;
        int stateColor;
        float progress;
        // The breech states are checked in priority order: a destroyed barrel first, then a loaded
        // round, then loading in progress, and otherwise empty.
        if (tank.partState(TankPart.BARREL) == TankPart.State.DESTROYED) {
            state = "" + SYM_BAD + " " + tr("hud.mtccraft.gun_destroyed");
            stateColor = RED;
            progress = 0;
        } else if (loaded != null) {
            state = "" + SYM_GOOD + " " + tr("hud.mtccraft.ready", ammo(loaded));
            stateColor = GREEN;
            progress = 1;
        } else if (tank.getLoadProgress() > 0) {
            // The loading text shows the shell being loaded (the selected one) and the progress as
            // a whole percentage.
            state = "" + SYM_HALF + " " + tr("hud.mtccraft.loading", ammo(selected),
                    Math.round(tank.getLoadProgress() * 100));
            stateColor = YELLOW;
            progress = tank.getLoadProgress();
        } else {
            state = "" + SYM_OFF + " " + tr("hud.mtccraft.empty");
            stateColor = RED;
            progress = 0;
        }
        g.m_280488_(font, state, tx, y + 5, stateColor);
        bar(g, tx, y + 16, right - tx, progress, stateColor);

        // the ammunition store, selected type lit up
        int bx = tx;
        // The width minus 4 px for the two 2 px gaps is split into thirds, one box per shell type.
        int bw = (right - tx - 4) / 3;
        for (ShellType t : ShellType.values()) {
            boolean sel = t == selected;
            int count = tank.getAmmo(t);
            g.m_280509_(bx, y + 23, bx + bw, y + 36, sel ? 0xC0404020 : 0x80000000);
            if (sel) outline(g, bx, y + 23, bw, 13, YELLOW);
            String s = ammo(t) + " " + count;
            // Each label is centred in its box. A type with zero rounds is greyed out even when it
            // is selected.
            g.m_280488_(font, s, bx + (bw - font.m_92895_(s)) / 2, y + 26,
                    count == 0 ? 0xFF606060 : sel ? YELLOW : WHITE);
            bx += bw + 2;
        }

        // turret bearing and gun elevation
        int azimuth = Math.round(Mth.m_14177_(tank.getTurretYaw()));
        // Pitch is negated so that raising the gun reads as positive; positive values get an
        // explicit plus sign.
        int elevation = Math.round(-tank.getGunPitch());
        g.m_280488_(font, tr("hud.mtccraft.turret", azimuth, (elevation > 0 ? "+" : "") + elevation), tx, y + 44, GREY);

        // role-specific keys for the gunner and the loader
        List<String> keys = new ArrayList<>();
        if (tank.hasDuty(player, CrewSeat.GUNNER))
            keys.add(tr("hud.mtccraft.gunner_keys", key(Minecraft.m_91087_().f_91066_.f_92096_)));
        if (tank.hasDuty(player, CrewSeat.LOADER))
            keys.add(tr("hud.mtccraft.loader_keys", key(ClientSetup.LOAD), key(ClientSetup.CYCLE_AMMO)));
        if (!keys.isEmpty())
            drawRich(g, font, String.join(" ", keys), tx, y + 59, GREY);
    }

    // MARKERS
    /** Where the turret points relative to where the gunner looks. */
    private static void drawGunMarker(GuiGraphics g, TankEntity tank, Player player, int width, int height) {
        // The player's look yaw minus the turret's world yaw (hull yaw plus turret yaw), wrapped.
        // Zero means the gun points where the gunner is looking.
        float off = Mth.m_14177_(player.m_146908_() - (tank.m_146908_() + tank.getTurretYaw()));
        int cx = width / 2;
        int cy = height / 2;
        // 3 px per degree, clamped to 10 px inside the screen edges. On a 400 px screen an offset
        // of 10 degrees puts the marker at 200 - 30 = 170.
        int mx = cx - Mth.m_14045_(Math.round(off * 3), -(cx - 10), cx - 10);
        // Within 1.5 degrees the marker turns green, showing the gun is on target.
        int color = Math.abs(off) < 1.5f ? GREEN : YELLOW;
        // A 3 px post from 12 to 20 px below the centre sits on an 11 px base, so it stays clear
        // of the crosshair.
        g.m_280509_(mx - 1, cy + 12, mx + 2, cy + 20, color);
        g.m_280509_(mx - 5, cy + 19, mx + 6, cy + 20, color);
    }

    /**
     * A down-chevron at the top of the screen marking the horizontal bearing of the
     * target the commander spotted, with its distance below.
     */
    private static void drawSpottedMarker(GuiGraphics g, Font font, TankEntity tank, Player player, int width) {
        Entity target = tank.getSpottedTarget();
        // Nothing is drawn when no target is spotted or the target is no longer alive.
        if (target == null || !target.m_6084_()) return;
        Vec3 to = target.m_20182_().m_82546_(player.m_20182_());
        // The angle of the horizontal offset is converted to degrees with the x offset negated, so
        // it lines up with the player's yaw for the difference below.
        float bearing = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * 57.2957763671875);
        float off = Mth.m_14177_(bearing - player.m_146908_());
        int cx = width / 2;
        // 4 px per degree, clamped to 30 px from the edges, so a target behind the player pins to
        // a side instead of leaving the screen.
        int mx = cx + Mth.m_14045_(Math.round(off * 4), -(cx - 30), cx - 30);
        int y = topMargin() - 2;
        // The first loop draws rows that widen downward, and the second draws rows that narrow
        // below them; each row is 1 px tall.
        for (int i = 0; i < 5; i++)
            g.m_280509_(mx - i, y + i, mx + i + 1, y + i + 1, RED);
        for (int i = 0; i < 4; i++)
            g.m_280509_(mx - 3 + i, y + 5 + i, mx + 4 - i, y + 6 + i, RED);
        // The distance is the length of the offset vector, truncated to a whole number.
        String dist = (int) to.m_82553_() + "m";
        g.m_280488_(font, dist, mx - font.m_92895_(dist) / 2, y + 12, RED);
    }

    // where the crew strip starts: below the banner when a match is on, the corner otherwise
    private static int topMargin() {
        // 24 px is reserved for the banner whenever the match state has any flags; otherwise the
        // margin is 6 px.
        return ClientMatchState.get().flags().isEmpty() ? 6 : 24 + 6;
    }

    // HELPERS
    private static final char SYM_GOOD = 0x25CF, SYM_HALF = 0x25CC, SYM_OFF = 0x25CB, SYM_BAD = 0x2716, SYM_HP = 0x2764, SYM_WARN = 0x26A0;

    /**
     * Resolves a translation key with arguments into a plain string right away, so the result can
     * be measured, joined and scanned for brackets.
     */
    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    private static String ammo(ShellType type) {
        return tr("ammo.mtccraft." + type.id);
    }

    private static String key(KeyMapping mapping) {
        // Mouse buttons 0 to 2 get translated names. Any other mouse button falls through to the
        // binding's own display name.
        if (mapping.getKey().m_84868_() == InputConstants.Type.MOUSE) {
            int button = mapping.getKey().m_84873_();
            if (button <= 2) return "[" + tr("key.mtccraft.mouse." + button) + "]";
        } else {
            // GLFW codes of the left and right shift, control and alt keys
            switch (mapping.getKey().m_84873_()) {
                case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> { return "[Shift]"; }
                case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> { return "[Ctrl]"; }
                case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> { return "[Alt]"; }
            }
        }
        // The result is always wrapped in brackets so drawRich draws it as a key cap. A display
        // name that itself contains ']' ends the cap early.
        return "[" + mapping.m_90863_().getString() + "]";
    }

    /** Draws text where [name] segments become key caps. */
    private static int drawRich(GuiGraphics g, Font font, String text, int x, int y, int color) {
        int start = x;
        int i = 0;
        while (i < text.length()) {
            // If a '[' has no ']' after it, the rest of the text is drawn plain, brackets
            // included.
            int open = text.indexOf('[', i);
            int close = open < 0 ? -1 : text.indexOf(']', open);
            if (open < 0 || close < 0) {
                // The text draw returns the end x, so subtracting x gives the advance.
                x += g.m_280488_(font, text.substring(i), x, y, color) - x;
                break;
            }
            if (open > i) x += g.m_280488_(font, text.substring(i, open), x, y, color) - x;
            String cap = text.substring(open + 1, close);
            // A cap is the text width plus 5 px, with a 1 px darker bottom edge; x then advances
            // by w + 1. richWidth counts the same 6 px per cap.
            int w = font.m_92895_(cap) + 5;
            g.m_280509_(x, y - 2, x + w, y + 9, 0xFFE8E8E8);
            g.m_280509_(x, y + 8, x + w, y + 9, 0xFF8A8A8A);
            // Cap text is drawn dark and without a shadow, so it stays readable on the light cap.
            g.m_280056_(font, cap, x + 3, y, 0xFF202020, false);
            x += w + 1;
            i = close + 1;
        }
        // Returns the width drawn, measured from the starting x.
        return x - start;
    }

    private static int richWidth(Font font, String text) {
        int w = 0;
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('[', i);
            int close = open < 0 ? -1 : text.indexOf(']', open);
            if (open < 0 || close < 0) {
                w += font.m_92895_(text.substring(i));
                break;
            }
            // Cap brackets are not measured, and each cap adds 6 px for its padding and trailing
            // gap, matching drawRich. For example, "Press [E]" measures as width("Press ") +
            // width("E") + 6.
            w += font.m_92895_(text.substring(i, open)) + font.m_92895_(text.substring(open + 1, close)) + 6;
            i = close + 1;
        }
        return w;
    }

    private static void card(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, CARD);
        // A 1 px light line marks the top edge of the card.
        g.m_280509_(x, y, x + w, y + 1, CARD_EDGE);
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // All four 1 px edges are drawn inside the w by h box, so an outline never grows the area
        // it marks.
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, float fraction, int color) {
        g.m_280509_(x, y, x + w, y + 4, 0xFF333333);
        // The fill is clamped to 0..1. With w = 100 a fraction of 0.37 fills 37 px, and a negative
        // value shows only the 4 px dark track.
        g.m_280509_(x, y, x + Math.round(w * Mth.m_14036_(fraction, 0, 1)), y + 4, color);
    }

    // SCOPES
    private static void drawVisionBlock(GuiGraphics g, int w, int h) {
        // On a 240 px tall screen the slit runs from 48 to 180; the side masks are each a
        // fourteenth of the width.
        int limit = h / 5;
        int bottom = h - h / 4;
        int side = w / 14;
        // dark mask around the vision slit
        g.m_280509_(0, 0, w, limit, 0xF0080808);
        g.m_280509_(0, bottom, w, h, 0xF0080808);
        g.m_280509_(0, limit, side, bottom, 0xF0080808);
        g.m_280509_(w - side, limit, w, bottom, 0xF0080808);
        // slit edges
        g.m_280509_(side, limit, w - side, limit + 2, 0xFF2A2A2A);
        g.m_280509_(side, bottom - 2, w - side, bottom, 0xFF2A2A2A);
        // A faint tint fills the slit itself, drawn over the edge lines.
        g.m_280509_(side, limit, w - side, bottom, 0x2033AA55);
    }

    private static void drawGunSight(GuiGraphics g, int w, int h) {
        int cx = w / 2;
        int cy = h / 2;
        // The sight window is a square 10 px inside the shorter screen side; frame darkens
        // everything outside it.
        int r = Math.min(w, h) / 2 - 10;
        frame(g, w, h, cx - r, cy - r, cx + r, cy + r);
        // The horizontal hairs stop 12 px from the centre, and the vertical hair only runs
        // downward, which leaves the middle open for the chevron.
        g.m_280509_(cx - r, cy, cx - 12, cy + 1, SIGHT);
        g.m_280509_(cx + 12, cy, cx + r, cy + 1, SIGHT);
        g.m_280509_(cx, cy + 12, cx + 1, cy + r, SIGHT);
        for (int i = 1; i <= 4; i++) {
            // The ticks sit at fifths of the radius on both sides. The ladder bars grow 2 px wider
            // each step and sit 10 px apart below the centre.
            int o = i * r / 5;
            g.m_280509_(cx - o, cy - 3, cx - o + 1, cy + 4, SIGHT);
            g.m_280509_(cx + o, cy - 3, cx + o + 1, cy + 4, SIGHT);
            g.m_280509_(cx - 4 - i, cy + 12 + i * 10, cx + 5 + i, cy + 13 + i * 10, SIGHT); // ranging ladder
        }
        // Two diagonal runs of 6 px meet at the centre to form the aiming chevron.
        for (int i = 0; i < 6; i++) {
            g.m_280509_(cx - i, cy + i, cx - i + 1, cy + i + 1, SIGHT); // aiming chevron
            g.m_280509_(cx + i, cy + i, cx + i + 1, cy + i + 1, SIGHT);
        }
    }

    private static void drawBinoculars(GuiGraphics g, int w, int h) {
        int cx = w / 2;
        int cy = h / 2;
        int rh = h / 2 - 10;
        // The window's half-width is capped at twice its half-height, so it is never more than
        // twice as wide as it is tall.
        int rw = Math.min(w / 2 - 10, rh * 2);
        frame(g, w, h, cx - rw, cy - rh, cx + rw, cy + rh);
        g.m_280509_(cx - 1, cy - rh, cx + 1, cy + rh, 0xF0080808); // dividing rib
        g.m_280509_(cx - rw / 2, cy, cx + rw / 2, cy + 1, SIGHT);
        // Eleven ticks at tenths of rw span the middle half of the window; ticks at 0 and at both
        // ends are 6 px tall, the others 3 px.
        for (int i = -5; i <= 5; i++) {
            int tx = cx + i * rw / 10;
            int len = i % 5 == 0 ? 6 : 3;
            g.m_280509_(tx, cy - len, tx + 1, cy + 1, SIGHT);
        }
    }

    /**
     * Darkens four bands around the clear window (x0, y0) to (x1, y1): full-width strips above and
     * below it, and side strips level with it.
     */
    private static void frame(GuiGraphics g, int w, int h, int x0, int y0, int x1, int y1) {
        int dark = 0xF5050505;
        g.m_280509_(0, 0, w, y0, dark);
        g.m_280509_(0, y1, w, h, dark);
        g.m_280509_(0, y0, x0, y1, dark);
        g.m_280509_(x1, y0, w, y1, dark);
    }

}
