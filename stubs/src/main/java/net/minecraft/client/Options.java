// Stand-in for net.minecraft.client.Options: the vanilla key bindings the mod reads, hide-GUI, field of view, camera view.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    /** Forge puts the vanilla movement and attack bindings in the in-game context. */
    private static final KeyConflictContext IN_GAME = KeyConflictContext.IN_GAME;

    /** keyUp (forward), W */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, MOVEMENT);
    /** keyLeft, A */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, MOVEMENT);
    /** keyDown (back), S */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, MOVEMENT);
    /** keyRight, D */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, MOVEMENT);
    /** keyJump, space */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, MOVEMENT);
    /** keySprint, left control */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    /** keyUse, right mouse button */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    /** keyAttack, left mouse button */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);

    /** keyMappings: the vanilla bindings plus those registered through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(
            f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92091_, f_92095_, f_92096_));

    /** hideGui (F1) */
    public boolean f_92062_;

    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    /**
     * Nothing here changes the camera view, so it stays first person; the game changes it through
     * a setter when the player cycles views.
     */
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** fov, in degrees */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }
}
