package dev.welvezo.mixin;

/**
 * Un {@code RenderType.CompositeRenderType} visto por dentro (lo implementa
 * {@code impl.MixinRenderTypeCompuesto}).
 */
public interface AccesoRenderTypeCompuesto {
    /**
     * Su {@code CompositeState}. Se devuelve como Object porque esa clase es final y quien llama
     * pregunta {@code instanceof AccesoEstadoCompuesto}.
     */
    Object welvezo$estado();
}
