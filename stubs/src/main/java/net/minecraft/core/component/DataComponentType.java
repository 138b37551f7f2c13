// Stand-in for net.minecraft.core.component.DataComponentType (WelveZo test host): the key of one kind of item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String nombre;

    public DataComponentType(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return "minecraft:" + nombre;
    }
}
