// Stand-in for DataFixerUpper's Lifecycle (WelveZo test host): the stability mark a world's settings carry.
package com.mojang.serialization;

public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");

    private final String nombre;

    private Lifecycle(String nombre) {
        this.nombre = nombre;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
