// Stand-in for net.minecraft.client.Minecraft: the one client instance with its player, level, screen, font, options, window, HUD and sound; ticks and input are driven by the launcher.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    /** player: the local player, set by the launcher when it joins. */
    @Nullable
    public LocalPlayer f_91074_;
    /** level: the client's copy of the world, set by the launcher. */
    @Nullable
    public ClientLevel f_91073_;
    /** screen: the open screen, or null in game. */
    @Nullable
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** gui: the HUD; the launcher hands it the registered overlays. */
    public final ForgeGui gui;

    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    /**
     * Stand-in hook: called with (button, hand) when an attack (0) or use (1) click was not
     * cancelled by InputEvent.InteractionKeyMappingTriggered, where the host would attack or use.
     */
    public BiConsumer<Integer, InteractionHand> interactionAction = (button, hand) -> { };

    private int renderTick;

    private Minecraft() {
        this.gui = new ForgeGui(this);
    }

    /** getInstance: the one client, made on first use. */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /**
     * setScreen: the old screen is told it was removed; held keys are let go and the new screen is
     * initialised at the window's GUI-scaled size. Null closes the screen.
     */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = this.f_91080_;
        if (old != null && old != screen) {
            old.removed();
        }
        // Null only closes the screen; the game opens the title screen with no level, or the death
        // screen for a dead player.
        this.f_91080_ = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    // ---- the client loop (called by the launcher)

    /**
     * One client tick: ClientTickEvent START; the open screen's tick; with no screen open, the
     * queued attack and use clicks (InteractionKeyMappingTriggered); the local player's movement
     * input from the movement keys; tickable sounds; ClientTickEvent END.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.tick();
        }
        if (f_91080_ == null && f_91074_ != null) {
            // Only attack and use clicks; the game's handleKeybinds also covers hotbar, inventory,
            // chat, drop and others.
            handleKeybinds();
        }
        if (f_91074_ != null) {
            f_91074_.readInput(f_91066_);
        }
        soundManager.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void handleKeybinds() {
        while (f_91066_.f_92096_.m_90859_()) {
            interact(0, f_91066_.f_92096_);
        }
        while (f_91066_.f_92095_.m_90859_()) {
            interact(1, f_91066_.f_92095_);
        }
    }

    private void interact(int button, KeyMapping key) {
        InputEvent.InteractionKeyMappingTriggered event =
                new InputEvent.InteractionKeyMappingTriggered(button, key, InteractionHand.MAIN_HAND);
        // Only the main hand is tried; the game's use click tries the main hand, then the off
        // hand.
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            interactionAction.accept(button, InteractionHand.MAIN_HAND);
        }
    }

    /**
     * One frame: the world view ({@link #renderLevel}), then the HUD overlays (unless F1 hid the
     * GUI with no screen open), then the open screen. Returns the 2D target, whose {@code drawn}
     * list holds the text drawn this frame; world-space text is in {@code f_91062_.drawn}.
     */
    public GuiGraphics renderFrame(float partialTick, int mouseX, int mouseY) {
        f_91062_.clearDrawn();
        if (f_91073_ != null && f_91074_ != null) {
            renderLevel(partialTick);
        }
        GuiGraphics g = new GuiGraphics();
        if (!f_91066_.f_92062_ || f_91080_ != null) {
            gui.render(g, partialTick);
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(g, mouseX, mouseY, partialTick);
        }
        return g;
    }

    /**
     * The world view, as far as the mod sees it: the camera at the player's eye with
     * ViewportEvent.ComputeCameraAngles applied, RenderLevelStageEvent at AFTER_TRANSLUCENT_BLOCKS,
     * and in first person RenderHandEvent. Returns whether the hand would be drawn.
     */
    public boolean renderLevel(float partialTick) {
        Camera camera = f_91063_.m_109153_();
        camera.setup(f_91074_);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(
                f_91063_, camera, partialTick, camera.m_90590_(), camera.getXRot(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setRotation(angles.getYaw(), angles.getPitch());
        camera.setRoll(angles.getRoll());
        // Only this stage is posted; the game posts RenderLevelStageEvent at each of its stages.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), new Matrix4f(), renderTick++, partialTick, camera));
        if (!f_91066_.m_92176_().m_90612_() || f_91066_.f_92062_) {
            return false;
        }
        return !MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, partialTick));
    }

    // ---- input (called by the launcher or a test)

    /**
     * A keyboard key (GLFW code) pressed or released. With a screen open a press goes to its
     * keyPressed; otherwise the key bindings on that key are held or released (a press queues a
     * click), and F1 toggles hideGui.
     */
    public void keyPress(int keyCode, boolean down) {
        InputConstants.setKeyDown(keyCode, down);
        if (f_91080_ != null) {
            if (down) {
                f_91080_.m_7933_(keyCode, 0, modifiers());
            }
            return;
        }
        if (down && keyCode == GLFW.GLFW_KEY_F1) {
            f_91066_.f_92062_ = !f_91066_.f_92062_;
        }
        KeyMapping.pressKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode), down);
    }

    /** A mouse button pressed or released at (x, y) in GUI pixels: to the screen, else to the bindings. */
    public void mouseButton(int button, boolean down, double x, double y) {
        if (f_91080_ != null) {
            if (down) {
                f_91080_.m_6375_(x, y, button);
            } else {
                f_91080_.mouseReleased(x, y, button);
            }
            return;
        }
        KeyMapping.pressKey(InputConstants.Type.MOUSE.getOrCreate(button), down);
    }

    /**
     * The wheel turned (positive = up) at (x, y). With a screen open it goes to the screen's
     * mouseScrolled; otherwise InputEvent.MouseScrollingEvent is posted. Returns whether the game
     * would go on to act on it (not taken by the screen, event not cancelled).
     */
    public boolean mouseScroll(double delta, double x, double y) {
        if (f_91080_ != null) {
            return !f_91080_.m_6050_(x, y, delta);
        }
        if (f_91074_ == null) {
            return false;
        }
        // The raw delta is passed; the game first scales it by the wheel sensitivity option.
        return !MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, x, y));
    }

    private static int modifiers() {
        int mods = 0;
        if (InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            mods |= GLFW.GLFW_MOD_SHIFT;
        }
        if (InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)) {
            mods |= GLFW.GLFW_MOD_CONTROL;
        }
        if (InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT)) {
            mods |= GLFW.GLFW_MOD_ALT;
        }
        return mods;
    }

    /** Leaves the world: posts ClientPlayerNetworkEvent.LoggingOut, closes the screen, forgets player and level. */
    public void disconnect() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
    }
}
