// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (WelveZo test host): the window's framebuffer, reduced to its size.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    /** The window's default size, 854 x 480. */
    public RenderTarget() {
        this(854, 480);
    }

    public RenderTarget(int width, int height) {
        resize(width, height, false);
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }
}
