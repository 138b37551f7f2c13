/*
 * Exercises MallaBase's owner-based cache of base meshes keyed by long. guardar keeps a model only
 * while some owner is open, and a model with no pieces is not kept. Owners are matched by
 * identity. Closing a duplicate or unknown owner changes nothing, and closing the last open owner
 * empties the cache.
 */
package dev.welvezo.export;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.welvezo.model.Bone;
import dev.welvezo.model.MobModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MallaBaseTest {

    @Test
    void guardaMientrasHayDuenosYOlvidaAlCerrarElUltimo() {
        MobModel base = new MobModel("minecraft:vaca", MobModel.Source.VERTEX_CAPTURE);
        MobModel.Piece p = new MobModel.Piece("mob");
        p.roots.add(new Bone("cuerpo"));
        base.pieces.add(p);
        MobModel vacia = new MobModel("minecraft:vaca", MobModel.Source.VERTEX_CAPTURE);

        // No owner is open yet, so the model is not kept.
        MallaBase.guardar(1L, base);
        assertNull(MallaBase.buscar(1L));

        List<Object> grabacion = new ArrayList<>();
        Object sesion = new Object();
        MallaBase.abrir(grabacion);
        // Adding an element changes the list's hashCode. cerrar(grabacion) still works later,
        // which shows owners are matched by identity.
        grabacion.add("pista"); // cambia su hashCode: el dueño va por identidad
        MallaBase.abrir(sesion);
        MallaBase.guardar(1L, base);
        MallaBase.guardar(2L, vacia);
        assertSame(base, MallaBase.buscar(1L));
        // vacia has no pieces, so it is not kept even with owners open.
        assertNull(MallaBase.buscar(2L));

        MallaBase.cerrar(sesion);
        // Closing the same owner twice, or one never opened, does not clear the cache while
        // grabacion is still open.
        MallaBase.cerrar(sesion);
        MallaBase.cerrar(new Object());
        assertSame(base, MallaBase.buscar(1L));
        MallaBase.cerrar(grabacion);
        assertNull(MallaBase.buscar(1L));
        // With every owner closed, storing is ignored again.
        MallaBase.guardar(1L, base);
        assertNull(MallaBase.buscar(1L));
    }
}
