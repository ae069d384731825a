/*
 * Runs only on the client's mod event bus. It creates the mod's key mappings as static fields and
 * registers them with Forge, binds each mod entity and the flag block entity to its renderer, and
 * adds the mod's HUD layers. Other client code polls the public mappings every tick: ClientEvents
 * reads clicks and held state, and spectator code uses the arrow-key bindings. A mapping only
 * works after registerKeys has registered it.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.registry.ModBlocks;
import com.c137.mtccraft.registry.ModEntities;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mtccraft", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Translation key shared by every binding, so the controls screen lists them together under
     * one heading.
     */
    private static final String CATEGORY = "key.categories.mtccraft";

    /**
     * The IN_GAME conflict context makes each binding act only while no screen is open, so typing
     * in a GUI doesn't trigger tank actions.
     */
    public static final KeyMapping ENGINE =
            new KeyMapping("key.mtccraft.engine", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    /**
     * LOAD and COAX are read as held state, and a packet is sent on every tick the key is down;
     * the other tank keys are read as queued clicks.
     */
    public static final KeyMapping LOAD =
            new KeyMapping("key.mtccraft.load", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORY);
    public static final KeyMapping CYCLE_AMMO =
            new KeyMapping("key.mtccraft.select_ammo", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);
    public static final KeyMapping SPOT =
            new KeyMapping("key.mtccraft.spot", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, CATEGORY);
    /**
     * ZOOM is read as held state by the FOV handler, which narrows the view only for a seat whose
     * sight mode is not NONE.
     */
    public static final KeyMapping ZOOM =
            new KeyMapping("key.mtccraft.zoom", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);
    public static final KeyMapping HATCH =
            new KeyMapping("key.mtccraft.hatch", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY);
    public static final KeyMapping SWITCH_SEAT =
            new KeyMapping("key.mtccraft.switch_seat", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping COAX =
            new KeyMapping("key.mtccraft.coax", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);
    public static final KeyMapping TACTICAL =
            new KeyMapping("key.mtccraft.tactical", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, CATEGORY);
    public static final KeyMapping SHOP =
            new KeyMapping("key.mtccraft.shop", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);
    // ── Spectator camera bindings, only acted on while spectating.
    public static final KeyMapping SPEC_PREV =
            new KeyMapping("key.mtccraft.spec_prev", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT, CATEGORY);
    /**
     * The four spectator bindings take the arrow keys and are drained each tick when the player is
     * not spectating.
     */
    public static final KeyMapping SPEC_NEXT =
            new KeyMapping("key.mtccraft.spec_next", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT, CATEGORY);
    public static final KeyMapping SPEC_GO =
            new KeyMapping("key.mtccraft.spec_go", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UP, CATEGORY);
    public static final KeyMapping SPEC_FOLLOW =
            new KeyMapping("key.mtccraft.spec_follow", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DOWN, CATEGORY);

    /**
     * TANK and CARRIER share TankRenderer but use different factories: the constructor for tanks
     * and the carrier method for carriers.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.TANK.get(), TankRenderer::new);
        event.registerEntityRenderer(ModEntities.CARRIER.get(), TankRenderer::carrier);
        event.registerEntityRenderer(ModEntities.SHELL.get(), ShellRenderer::new);
        event.registerEntityRenderer(ModEntities.SOLDIER.get(), SoldierRenderer::new);
        event.registerBlockEntityRenderer(ModBlocks.FLAG_ENTITY.get(), ctx -> new FlagRenderer());
    }

    /**
     * Any new mapping field above must also be registered here, or it won't appear in the controls
     * screen or respond to input.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(ENGINE);
        event.register(LOAD);
        event.register(CYCLE_AMMO);
        event.register(SPOT);
        event.register(ZOOM);
        event.register(HATCH);
        event.register(SWITCH_SEAT);
        event.register(TACTICAL);
        event.register(COAX);
        event.register(SHOP);
        event.register(SPEC_PREV);
        event.register(SPEC_NEXT);
        event.register(SPEC_GO);
        event.register(SPEC_FOLLOW);
    }

    /**
     * tank_hud sits directly above the vanilla hotbar layer, while the other four draw above every
     * vanilla layer. Hiding the hotbar inside a tank doesn't hide tank_hud, since it is a separate
     * overlay.
     */
    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "tank_hud", TankHud::render);
        event.registerAboveAll("flag_hud", FlagHud::render);
        event.registerAboveAll("spot_alerts", SpotAlerts::render);
        event.registerAboveAll("spectator_bar", ClientSpectator::render);
        event.registerAboveAll("spectator_minimap", SpectatorMinimap::render);
    }
}
