// Stand-in for the Replay mod's path player (WelveZo test host): its path editor and the player of its camera path, opened and started by the client's typed `replay start` and stopped and closed by `replay stop`.
package com.replaymod.simplepathing;

public class ReplayModSimplePathing {
    public static ReplayModSimplePathing instance = new ReplayModSimplePathing();

    /** The open path editor; null while it is closed. */
    private GuiPathing guiPathing;

    /** Opens the path editor and starts playing its camera path. */
    public void startPath() {
        guiPathing = new GuiPathing();
        guiPathing.player.active = true;
    }

    /** Stops the path's player and closes the editor. */
    public void stopPath() {
        if (guiPathing != null) {
            guiPathing.player.active = false;
            guiPathing = null;
        }
    }

    public static class GuiPathing {
        private final PathPlayer player = new PathPlayer();
    }

    public static class PathPlayer {
        private boolean active;

        public boolean isActive() {
            return active;
        }
    }
}
