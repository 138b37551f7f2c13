// Stand-in for FML's IModBusEvent (WelveZo test host): marks events that only the mod bus carries.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
