// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (WelveZo test host): the draw call; there is no GPU, so a drawn batch is only released.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
