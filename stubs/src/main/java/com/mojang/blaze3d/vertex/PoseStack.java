// Stand-in for com.mojang.blaze3d.vertex.PoseStack: a stack of JOML pose/normal matrices, really multiplied.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate(double, double, double) */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate(float, float, float) */
    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    /** scale: the normal matrix takes the inverse scale, with the sign kept for zero or uniform scales. */
    public void m_85841_(float x, float y, float z) {
        Pose last = stack.getLast();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) {
                last.normal.scale(-1.0F);
            }
            return;
        }
        // Real PoseStack also multiplies these inverse factors by the inverse cube root of their
        // product; this stub skips that step, so after a non-uniform scale its normal matrix
        // differs.
        last.normal.scale(inverse(x), inverse(y), inverse(z));
    }

    private static float inverse(float f) {
        return f == 0.0F ? 0.0F : 1.0F / f;
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        Pose last = stack.getLast();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    /** pushPose */
    public void m_85836_() {
        Pose last = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /** popPose */
    public void m_85849_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("PoseStack underflow");
        }
        stack.removeLast();
    }

    /** last */
    public Pose m_85850_() {
        return stack.getLast();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
