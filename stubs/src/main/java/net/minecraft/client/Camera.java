// Stand-in for net.minecraft.client.Camera: the view's eye position and rotation, with its look, up and left vectors.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Stand-in helper (setup): the eye at the entity's eye position, looking where it looks. */
    public void setup(Entity entity) {
        // No partial-tick smoothing or third-person offset here, unlike the game's setup.
        setPosition(entity.m_146892_());
        setRotation(entity.m_146908_(), entity.m_146909_());
    }

    /** Stand-in helper: places the eye (the launcher sets it from the viewing entity each frame). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /**
     * Stand-in helper: turns the view. Yaw 0 looks south (+z), 90 west (-x); positive pitch looks
     * down. The rotation is yaw about y, then pitch about x.
     */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        rotation.transform(forwards.set(0.0F, 0.0F, 1.0F));
        rotation.transform(up.set(0.0F, 1.0F, 0.0F));
        rotation.transform(left.set(1.0F, 0.0F, 0.0F));
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getYRot */
    public float m_90590_() {
        return yRot;
    }

    /** Stand-in helper: getXRot (pitch). */
    public float getXRot() {
        return xRot;
    }

    /** Stand-in helper: the roll ViewportEvent.ComputeCameraAngles gave, in degrees. */
    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return rotation;
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        return forwards;
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return up;
    }

    /** getLeftVector */
    public Vector3f m_252775_() {
        return left;
    }
}
