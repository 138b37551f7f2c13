// Stand-in for net.minecraft.network.syncher.SynchedEntityData (WelveZo test host): an entity's synced values by slot id,
// with the defaults they were defined with and which ones changed since they were last sent.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class SynchedEntityData {
    private final Map<Integer, Valor> valores = new TreeMap<>();

    /** Adds the slot with its default value. */
    public <T> void define(int id, T defecto) {
        valores.put(id, new Valor(defecto));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int id) {
        return (T) valores.get(id).valor;
    }

    /** Changes the slot's value; a change is sent with the next {@link #packDirty}. */
    public <T> void set(int id, T valor) {
        Valor v = valores.get(id);
        if (!Objects.equals(v.valor, valor)) {
            v.valor = valor;
            v.sucio = true;
        }
    }

    /** The values changed since the last call, or null if none. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        valores.forEach((id, v) -> {
            if (v.sucio) {
                v.sucio = false;
                out.add(new DataValue<>(id, v.valor));
            }
        });
        return out.isEmpty() ? null : out;
    }

    /** The values that differ from their defaults, as sent when a client starts tracking the entity; null if none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        valores.forEach((id, v) -> {
            if (!Objects.equals(v.defecto, v.valor)) {
                out.add(new DataValue<>(id, v.valor));
            }
        });
        return out.isEmpty() ? null : out;
    }

    private static final class Valor {
        final Object defecto;
        Object valor;
        boolean sucio;

        Valor(Object defecto) {
            this.defecto = defecto;
            this.valor = defecto;
        }
    }

    /** One synced value of an entity: its slot id and the value. */
    public record DataValue<T>(int id, T value) {
    }
}
