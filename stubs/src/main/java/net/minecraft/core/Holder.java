// Stand-in for net.minecraft.core.Holder (WelveZo test host): a reference to a value, plain or registered under a key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A value held by a registry under its key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
    }
}
