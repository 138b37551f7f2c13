// Stand-in for net.minecraft.network.syncher.SynchedEntityData (WelveZo test host): holds the synced value record.
package net.minecraft.network.syncher;

public final class SynchedEntityData {
    private SynchedEntityData() {}

    /** One synced value of an entity: its slot id and the value. */
    public record DataValue<T>(int id, T value) {
    }
}
