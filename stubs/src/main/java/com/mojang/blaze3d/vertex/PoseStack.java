// Stand-in for com.mojang.blaze3d.vertex.PoseStack (WelveZo test host): a stack of (position matrix, normal matrix) poses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds a stack of poses, each a position matrix paired with a normal matrix; pushPose copies the
 * top pose, every transform edits only the top one, and popPose drops it, so the pose pushed
 * before it applies again.
 */
public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poseStack.getLast().pose.translate(x, y, z);
    }

    /** The normal matrix takes the inverse scale; a uniform scale only flips it when negative. */
    public void scale(float x, float y, float z) {
        Pose p = poseStack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0f) p.normal.scale(-1f);
        } else if (x != 0f && y != 0f && z != 0f) {
            p.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void mulPose(Quaternionf quaternion) {
        Pose p = poseStack.getLast();
        p.pose.rotate(quaternion);
        p.normal.rotate(quaternion);
    }

    public void mulPose(Matrix4f pose) {
        Pose p = poseStack.getLast();
        p.pose.mul(pose);
        Matrix3f m = new Matrix3f(pose);
        if (Math.abs(m.determinant()) > 1e-12f) p.normal.mul(m.invert().transpose());
    }

    public void rotateAround(Quaternionf quaternion, float x, float y, float z) {
        Pose p = poseStack.getLast();
        p.pose.rotateAround(quaternion, x, y, z);
        p.normal.rotate(quaternion);
    }

    public void pushPose() {
        Pose p = poseStack.getLast();
        poseStack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() {
        poseStack.removeLast();
    }

    public Pose last() {
        return poseStack.getLast();
    }

    public void setIdentity() {
        Pose p = poseStack.getLast();
        p.pose.identity();
        p.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f destino) {
            return normal.transform(x, y, z, destino).normalize();
        }
    }
}
