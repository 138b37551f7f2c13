// Stand-in for Minecraft's NarratableEntry (WelveZo test host): marks widgets a screen may add (no narrator here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
