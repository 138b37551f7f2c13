// Stand-in for NeoForge's ClientPlayerNetworkEvent (WelveZo test host): posted on the game bus when the player enters a world.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
