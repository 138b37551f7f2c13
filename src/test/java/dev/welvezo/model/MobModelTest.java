/*
 * Checks MobModel.unidaCon, which merges bones and cubes from a second capture of the same mob
 * into a new model. The two models share a "cuerpo" root. In the merged copy, cube material
 * indices are remapped onto the base piece's materials, and cube coordinates are rescaled by the
 * ratio of the bones' u values. Bones the base lacks are added. Afterwards the test checks that
 * neither input model, its bones nor its material lists were changed.
 */
package dev.welvezo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MobModelTest {

    /**
     * Builds a bone with one cube per given material index. Each cube's first face vertex x and
     * its maxX are set to 1, so a later rescale shows on both values.
     */
    private static Bone hueso(String path, float u, int... materiales) {
        Bone b = new Bone(path);
        b.path = path;
        b.u = u;
        for (int m : materiales) {
            Cube c = new Cube(1);
            c.material = m;
            c.faces[0].pos[0] = 1f;
            c.maxX = 1f;
            b.cubes.add(c);
        }
        return b;
    }

    @Test
    void unidaConAgregaHuesosYCubosSinTocarLosModelos() {
        // Base model: a cuerpo bone with one material-0 cube, and a cabeza child with no cubes.
        MobModel base = new MobModel("minecraft:zorro", MobModel.Source.VERTEX_CAPTURE);
        MobModel.Piece pb = new MobModel.Piece("mob");
        pb.materials.add(new MobModel.Material("0_entity_cutout", "tex_a", false));
        Bone cuerpo = hueso("cuerpo", 2f, 0);
        cuerpo.addChild(hueso("cuerpo/cabeza", 2f));
        pb.roots.add(cuerpo);
        base.pieces.add(pb);

        // The second model's "1_entity_cutout" uses the same texture as the base's only material.
        // Its cabeza cube uses that material at u = 1, and the model adds a cola child plus a
        // separate "ala" root.
        MobModel otra = new MobModel("minecraft:zorro", MobModel.Source.VERTEX_CAPTURE);
        MobModel.Piece po = new MobModel.Piece("mob");
        po.materials.add(new MobModel.Material("0_eyes", "tex_ojos", true));
        po.materials.add(new MobModel.Material("1_entity_cutout", "tex_a", false));
        Bone cuerpo2 = hueso("cuerpo", 2f, 1);
        cuerpo2.addChild(hueso("cuerpo/cabeza", 1f, 1));
        cuerpo2.addChild(hueso("cuerpo/cola", 2f, 0));
        po.roots.add(cuerpo2);
        po.roots.add(hueso("ala", 1f));
        otra.pieces.add(po);

        MobModel unida = base.unidaCon(otra, Set.of("cuerpo", "cuerpo/cabeza"), Set.of("cuerpo"));

        assertNotSame(base, unida);
        // The four bones are cuerpo, cabeza, cola and ala.
        assertEquals(4, unida.totalBones());
        MobModel.Piece p = unida.pieces.get(0);
        Bone c = p.roots.get(0);
        assertEquals(1, c.cubes.size());
        Bone cabeza = c.children.get(0), cola = c.children.get(1);
        // cabeza: material 1 de otra → 0 del base, cubos llevados de u = 1 a u = 2
        assertEquals(0, cabeza.cubes.get(0).material);
        // The coordinate 1 at u = 1 becomes 2 at the base's u = 2. The value doubles with the
        // ratio of the two u values, on the face vertex and on maxX alike.
        assertEquals(2f, cabeza.cubes.get(0).faces[0].pos[0]);
        assertEquals(2f, cabeza.cubes.get(0).maxX);
        // cola: hueso nuevo bajo cuerpo, con el material de ojos agregado a la pieza
        assertEquals("cuerpo/cola", cola.path);
        MobModel.Material ojos = p.materials.get(cola.cubes.get(0).material);
        // The eyes material is appended after the base's single entry and renamed from "0_eyes" to
        // "1_eyes", matching its new position. Its texture and emissive flag carry over.
        assertEquals("1_eyes", ojos.name);
        assertEquals("tex_ojos", ojos.texture);
        assertTrue(ojos.emissive);
        assertEquals("ala", p.roots.get(1).path);

        // ni el base ni otra cambiaron
        assertEquals(2, base.totalBones());
        // The base piece still has one material and its cabeza has no cubes, so the merge wrote
        // into copies.
        assertEquals(1, pb.materials.size());
        assertTrue(cuerpo.children.get(0).cubes.isEmpty());
        assertEquals(1, cuerpo.children.size());
        assertEquals(1, cuerpo2.children.get(0).cubes.get(0).material);
        assertEquals(1f, cuerpo2.children.get(0).cubes.get(0).faces[0].pos[0]);
        // The original root object is still in the base piece, so the merged model holds its own
        // bone objects.
        assertSame(cuerpo, pb.roots.get(0));
        assertEquals(2, po.materials.size());
    }
}
