package dev.welvezo.extract;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/** Encuentra las piezas raíz de un modelo, por nombre y en orden fijo. */
public final class ModelPartExtractor {

    /** El modelo no deja ver sus piezas. */
    public static class NotApplicable extends Exception {
        public NotApplicable(String mensaje) {
            super(mensaje);
        }
    }

    private ModelPartExtractor() {}

    /**
     * Raíces del modelo: los hijos de {@code root()} si es jerárquico; si no, sus campos
     * {@link ModelPart} (de la superclase hacia abajo, en orden de declaración, con el nombre del
     * campo), sin las piezas que cuelgan de otra encontrada.
     */
    public static Map<String, ModelPart> findRoots(Model model) throws NotApplicable {
        Map<String, ModelPart> raices = new LinkedHashMap<>();
        if (model instanceof HierarchicalModel<?> h) {
            raices.putAll(h.root().children);
        } else {
            List<Class<?>> clases = new ArrayList<>();
            for (Class<?> c = model.getClass(); c != Model.class && c != null; c = c.getSuperclass()) clases.add(c);
            Collections.reverse(clases);
            Set<ModelPart> vistas = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Class<?> c : clases) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() != ModelPart.class || Modifier.isStatic(f.getModifiers())) continue;
                    ModelPart p;
                    try {
                        f.setAccessible(true);
                        p = (ModelPart) f.get(model);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // campo que no se deja leer: se salta
                        continue;
                    }
                    // la misma pieza en dos campos queda con el primero
                    if (p != null && vistas.add(p)) raices.putIfAbsent(f.getName(), p);
                }
            }
            // Las que cuelgan de otra raíz ya se nombran al recorrer esa raíz.
            Set<ModelPart> descendientes = Collections.newSetFromMap(new IdentityHashMap<>());
            Deque<ModelPart> pendientes = new ArrayDeque<>(raices.values());
            while (!pendientes.isEmpty()) {
                for (ModelPart hijo : pendientes.pop().children.values()) {
                    if (descendientes.add(hijo)) pendientes.push(hijo);
                }
            }
            raices.values().removeIf(descendientes::contains);
        }
        if (raices.isEmpty()) throw new NotApplicable("sin piezas: " + model.getClass().getName());
        return raices;
    }
}
