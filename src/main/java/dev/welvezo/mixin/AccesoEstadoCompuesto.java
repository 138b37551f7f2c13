package dev.welvezo.mixin;

/**
 * Un {@code RenderType.CompositeState} visto por dentro (lo implementa
 * {@code impl.MixinEstadoCompuesto}). Object: el fragmento de shader es una clase protegida.
 */
public interface AccesoEstadoCompuesto {
    /** Su fragmento de textura ({@code textureState}). */
    Object welvezo$textura();

    /** Su fragmento de shader ({@code shaderState}). */
    Object welvezo$shader();
}
