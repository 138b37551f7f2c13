// Stand-in for net.minecraft.world.effect.MobEffect (WelveZo test host): one kind of status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String nombre;

    protected MobEffect(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return "effect.minecraft." + nombre;
    }
}
