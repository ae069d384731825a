// Stand-in for net.minecraft.client.renderer.culling.Frustum: a JOML view frustum tested against world boxes relative to the camera.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {

    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    /** Built from the camera's pose (view) matrix and the projection matrix. */
    public Frustum(Matrix4f pose, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    /** isVisible */
    public boolean m_113029_(AABB box) {
        // Nothing here sets the camera offsets, so they stay 0. The real class sets them in
        // prepare.
        return intersection.testAab(
                (float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
