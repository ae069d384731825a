package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.MatchStatusPacket;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.TankActionPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Game event bus, client side only; gameplay and render events arrive here.
 */
@Mod.EventBusSubscriber(modid = "mtccraft", value = Dist.CLIENT)
public class ClientEvents {

    /**
     * Null when there is no local player or the vehicle it rides isn't a TankEntity.
     */
    private static TankEntity currentTank() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof TankEntity tank ? tank : null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire at START and END; acting only on END keeps each queued press from being
        // handled twice.
        if (event.phase != TickEvent.Phase.END) return;
        TankEntity tank = currentTank();
        Minecraft mc = Minecraft.m_91087_();

        // Anyone but the driver: drain the gear keys so a queued press doesn't
        // fire the moment the driver duty is taken.
        if (tank == null || !tank.hasDuty(mc.f_91074_, CrewSeat.DRIVER)) {
            while (mc.f_91066_.f_92089_.m_90859_()) { }
            while (mc.f_91066_.f_92091_.m_90859_()) { }
        }
        // On foot or spectating the tank keys are drained too, so a press there can't fire as a
        // tank action once the player mounts (spot is drained below; spectators use it).
        if (tank == null) {
            while (ClientSetup.ENGINE.m_90859_()) { }
            while (ClientSetup.CYCLE_AMMO.m_90859_()) { }
            while (ClientSetup.HATCH.m_90859_()) { }
            while (ClientSetup.SWITCH_SEAT.m_90859_()) { }
        }

        // Spectators use the spectator camera controls instead of the tank keys.
        if (mc.f_91074_ != null && mc.f_91074_.m_5833_()) {
            // Returning here leaves the spectator bindings for ClientSpectator.tick, and tank keys
            // go unhandled while spectating.
            ClientSpectator.tick();
            return;
        }

        // Spectator camera bindings — drained so they never leak into gameplay.
        while (ClientSetup.SPEC_PREV.m_90859_()) { }
        while (ClientSetup.SPEC_NEXT.m_90859_()) { }
        while (ClientSetup.SPEC_GO.m_90859_()) { }
        while (ClientSetup.SPEC_FOLLOW.m_90859_()) { }

        // Shop binding opens the GUI directly.
        while (ClientSetup.SHOP.m_90859_()) {
            // A press while another screen is open is consumed and dropped, not deferred.
            if (mc.f_91074_ != null && mc.f_91080_ == null) {
                mc.m_91152_(new ShopScreen());
            }
        }

        // On foot the tank bindings below are not sent, only drained.
        if (tank == null) {
            while (ClientSetup.SPOT.m_90859_()) { }
            // On foot: only players on a team can open the map.
            while (ClientSetup.TACTICAL.m_90859_()) {
                // Players on TankTeam.NONE have their map presses discarded.
                if (mc.f_91074_ != null && TankTeam.of(mc.f_91074_) != TankTeam.NONE) {
                    mc.m_91152_(new TacticalMapScreen());
                }
            }
            return;
        }

        // Engine toggle is crew-wide; gear only matters to the driver.
        // Consume every queued click so they can't fire on later.
        while (ClientSetup.ENGINE.m_90859_()) send(TankActionPacket.Action.TOGGLE_ENGINE);
        if (tank.hasDuty(mc.f_91074_, CrewSeat.DRIVER)) {
            while (mc.f_91066_.f_92089_.m_90859_()) send(TankActionPacket.Action.GEAR_UP);
            while (mc.f_91066_.f_92091_.m_90859_()) send(TankActionPacket.Action.GEAR_DOWN);
        }

        // Checked as held, not drained, so one LOAD_HELD goes out every tick the key stays down.
        if (ClientSetup.LOAD.m_90857_()) send(TankActionPacket.Action.LOAD_HELD);
        // Coax, like load, is sent every tick while the key is held.
        if (ClientSetup.COAX.m_90857_()) send(TankActionPacket.Action.COAX_HELD);
        while (ClientSetup.CYCLE_AMMO.m_90859_()) send(TankActionPacket.Action.CYCLE_AMMO);
        while (ClientSetup.SPOT.m_90859_()) send(TankActionPacket.Action.SPOT);
        while (ClientSetup.HATCH.m_90859_()) send(TankActionPacket.Action.TOGGLE_HATCH);
        while (ClientSetup.SWITCH_SEAT.m_90859_()) send(TankActionPacket.Action.SWITCH_SEAT);

        // Tactical map from inside the tank.
        while (ClientSetup.TACTICAL.m_90859_()) {
            // Inside a tank there is no team check before opening the map.
            mc.m_91152_(new TacticalMapScreen());
        }
    }

    /** The zoom tiers: the gunner's 4× sight or the commander's binoculars. */
    public enum SightMode {
        /**
         * GUNNER 0.25 makes the view four times narrower; BINOCULARS 0.12 makes it about 8.3 times
         * narrower.
         */
        NONE(1f), GUNNER(0.25f), BINOCULARS(0.12f);
        /** Multiplier on the FOV modifier while zoomed. */
        public final float fov;
        SightMode(float fov) { this.fov = fov; }

        /** The optic a crew member looks through when zooming — the commander seat
         *  always uses binoculars, otherwise gunner duty comes before commander duty. */
        public static SightMode of(TankEntity tank, Player player) {
            CrewSeat seat = tank.seatOf(player);
            // Seat is checked first, so the commander seat gets binoculars even when it also holds
            // gunner duty.
            if (seat == CrewSeat.COMMANDER) return BINOCULARS;
            if (tank.hasDuty(player, CrewSeat.GUNNER)) return GUNNER;
            if (tank.hasDuty(player, CrewSeat.COMMANDER)) return BINOCULARS;
            return NONE;
        }
    }

    /** Hide players the client should not see, and crew protected by the tank's
     *  armour. Other tank occupants show only their head (and hat layer). */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (ClientVision.isHidden(player)) {
            event.setCanceled(true);
            return;
        }
        // Players outside a tank render normally.
        if (!(player.m_20202_() instanceof TankEntity tank)) return;
        if (tank.isCrewProtected(player)) {
            event.setCanceled(true);
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        model.m_8009_(false);
        model.f_102808_.f_104207_ = true;
        // The hat layer follows the player's own skin settings.
        model.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
    }

    /** Clear client-side match state when the session ends so it doesn't carry
     *  over to the next server joined. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // ClientMatchState and ClientEconomy aren't cleared here; their five-second staleness
        // check empties them instead.
        ClientVision.reset();
        ClientTeamPlan.reset();
        SpotAlerts.reset();
        ClientSpectator.reset();
        SpectatorMinimap.reset();
    }

    /** Mouse wheel changes gear (up/down). Only consume it while actually mounted —
     *  on foot the wheel must keep selecting hotbar slots. Non-drivers get nothing. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        TankEntity tank = currentTank();
        // With a screen open the wheel passes through to it.
        if (tank == null || Minecraft.m_91087_().f_91080_ != null) return;
        // One packet per scroll event; only the sign of the delta matters.
        if (tank.hasDuty(Minecraft.m_91087_().f_91074_, CrewSeat.DRIVER) && event.getScrollDelta() != 0) {
            send(event.getScrollDelta() > 0 ? TankActionPacket.Action.GEAR_UP : TankActionPacket.Action.GEAR_DOWN);
        }
        // Cancelled for every mounted player, driver or not, so the hotbar never scrolls while in
        // a tank.
        event.setCanceled(true);
    }

    /** Hide the first-person hand while inside a tank. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (currentTank() != null) event.setCanceled(true);
    }

    /** Left click (attack) fires the gun instead of punching. Only the gunner fires;
     *  a commander spots instead. Other crew get nothing. */
    @SubscribeEvent
    public static void onInteractKey(InputEvent.InteractionKeyMappingTriggered event) {
        TankEntity tank = currentTank();
        // Only the attack key is taken over; use clicks pass through.
        if (tank == null || !event.isAttack()) return;
        Player player = Minecraft.m_91087_().f_91074_;
        if (tank.hasDuty(player, CrewSeat.GUNNER)) {
            send(TankActionPacket.Action.FIRE);
        } else if (tank.hasDuty(player, CrewSeat.COMMANDER)) {
            send(TankActionPacket.Action.SPOT);
        }
        // Cancelled for all crew, so even members with no duty neither swing nor punch.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** While the zoom key is held, a crew optic (gunner 4× or commander binoculars)
     *  narrows the field of view. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        TankEntity tank = currentTank();
        if (tank == null || !ClientSetup.ZOOM.m_90857_()) return;
        SightMode sight = SightMode.of(tank, Minecraft.m_91087_().f_91074_);
        // Multiplies the existing modifier, so it stacks with other FOV effects: 1.1 × 0.25 gives
        // 0.275.
        if (sight != SightMode.NONE) event.setNewFovModifier(event.getFovModifier() * sight.fov);
    }

    /** Engine rumble + recoil kick on the first-person camera while mounted: a
     *  judder while the engine runs, scaling with speed, plus a pitch and roll
     *  jolt that follows the gun's recoil. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        TankEntity tank = currentTank();
        Minecraft mc = Minecraft.m_91087_();
        // First person only.
        if (tank == null || !mc.f_91066_.m_92176_().m_90612_()) return;
        float pt = (float) event.getPartialTick();
        float t = tank.f_19797_ + pt;
        // Clamped to 1; at half of max speed load is 0.5.
        float load = (float) Math.min(1.0, tank.getClientSpeed() / tank.getMaxSpeed());
        // Engine state 0 gives no judder; otherwise amp runs from 0.06 at standstill to 0.41 at
        // full speed (0.235 at half).
        float amp = tank.getEngineState() == 0 ? 0f : 0.06f + load * 0.35f;
        // Adding the partial tick keeps the sine smooth between ticks.
        float jitter = Mth.m_14031_(t * 1.9f) * amp;
        float recoil = tank.getRecoil(pt);

        // Recoil drives a pitch kick plus a small vibrating roll kick.
        float kick  = recoil * recoil;                      // fast rise, slow settle
        float shake = Mth.m_14031_(t * 4.7f) * recoil;      // launch vibration, also fades
        // Subtracting kick tilts the view upward: recoil 1 gives 4 degrees, recoil 0.5 gives 1.
        event.setPitch(event.getPitch() + jitter * 0.6f - kick * 4.0f);
        // Half the tank's own roll, plus engine wobble and recoil shake.
        event.setRoll(event.getRoll() + tank.getRenderRoll(pt) * 0.5f
                + Mth.m_14031_(t * 1.3f) * amp * 0.5f
                + shake * 1.5f);
    }

    /** Vanilla HUD elements hidden while inside a tank. */
    private static final VanillaGuiOverlay[] HIDDEN_IN_TANK = {
            VanillaGuiOverlay.HOTBAR, VanillaGuiOverlay.EXPERIENCE_BAR,
            VanillaGuiOverlay.ITEM_NAME, VanillaGuiOverlay.PLAYER_HEALTH,
            VanillaGuiOverlay.FOOD_LEVEL, VanillaGuiOverlay.ARMOR_LEVEL,
            VanillaGuiOverlay.AIR_LEVEL, VanillaGuiOverlay.MOUNT_HEALTH,
            VanillaGuiOverlay.JUMP_BAR
    };

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre event) {
        if (currentTank() == null) return;
        // Overlays are matched by id against the hidden list.
        ResourceLocation id = event.getOverlay().id();
        for (VanillaGuiOverlay hidden : HIDDEN_IN_TANK) {
            if (id.equals(hidden.id())) event.setCanceled(true);
        }
    }

    /** World-space labels above every flag showing its name (in the owner's team
     *  colour) and distance. Drawn as SEE_THROUGH billboards so terrain doesn't
     *  hide them. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only one stage draws, otherwise labels would be drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        List<MatchStatusPacket.FlagInfo> flags = ClientMatchState.get().flags();
        // A stale match snapshot comes back from ClientMatchState.get() as empty() and draws
        // nothing.
        if (flags.isEmpty() || mc.f_91066_.f_92062_) return;
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers =
                mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        for (MatchStatusPacket.FlagInfo f : flags) {
            // The label sits 5.4 blocks above the flag position.
            Vec3 top = Vec3.m_82539_(f.pos()).m_82520_(0, 5.4, 0);
            double dist = cam.m_82554_(top);
            // Flags more than 1536 blocks away get no label.
            if (dist > 1536) continue;
            // Up to 10 blocks the scale stays 0.035; at 100 blocks it is 0.35, keeping the
            // on-screen size roughly steady.
            float scale = 0.035f * (float) Math.max(1.0, dist / 10.0); // grow with distance so it stays readable
            pose.m_85836_();
            // Positions are given relative to the camera.
            pose.m_85837_(top.f_82479_ - cam.f_82479_, top.f_82480_ - cam.f_82480_, top.f_82481_ - cam.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_85841_(-scale, -scale, scale);         // flip for upright facing-camera billboard
            Matrix4f m = pose.m_85850_().m_252922_();
            // Unowned flags are labelled in white.
            int color = f.owner() == TankTeam.NONE ? 0xFFFFFFFF : f.owner().color;
            // Name at y -10 and range at y 0 stack the name above the distance; 0xF000F0 draws at
            // full brightness.
            font.m_271703_(f.name(), -font.m_92895_(f.name()) / 2f, -10, color, false,
                    m, buffers, Font.DisplayMode.SEE_THROUGH, 0x60000000, 0xF000F0);
            String range = (int) dist + "m";
            font.m_271703_(range, -font.m_92895_(range) / 2f, 0, 0xFFD0D0D0, false,
                    m, buffers, Font.DisplayMode.SEE_THROUGH, 0x40000000, 0xF000F0);
            // Every push is popped inside the loop, so the stack stays balanced.
            pose.m_85849_();
        }
        // Flushing once after the loop draws all buffered labels during this stage.
        buffers.m_109911_();
    }

    private static void send(TankActionPacket.Action action) {
        // Every tank action is only a request; the server decides what happens.
        ModNetwork.CHANNEL.sendToServer(new TankActionPacket(action));
    }
}
