/*
 * Tests how exported .glb files carry textures, using a hand-built one-bone model whose two faces
 * use one real game texture and one missing texture. The first test checks that the PNG is
 * embedded byte for byte and also written beside the file, while the missing one is skipped. The
 * second exports a two-frame still animation and checks that vertices shared by primitives are
 * scaled only once. The third checks that a dynamic texture is read from the GPU once across
 * repeated reads.
 */
package dev.welvezo.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import dev.welvezo.Cliente;
import dev.welvezo.LeerGlb;
import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaPose;
import dev.welvezo.model.Pose;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexturesTest {

    private static final String VACA = "minecraft:textures/entity/cow/cow.png";
    private static final String NADA = "minecraft:textures/entity/no_existe.png";

    @TempDir
    Path juego;

    /**
     * A client is started before each test so the texture manager and game resources exist.
     */
    @BeforeEach
    void arrancar() throws Exception {
        Cliente.arrancar(juego);
    }

    /** Un hueso con dos caras de 1x1, una por material: dos primitives sobre los mismos vertices. */
    private static MobModel vaca() {
        MobModel modelo = new MobModel("minecraft:cow", MobModel.Source.VERTEX_CAPTURE);
        MobModel.Piece pieza = new MobModel.Piece("cuerpo");
        pieza.materials.add(new MobModel.Material("cuero", VACA, false));
        pieza.materials.add(new MobModel.Material("falta", NADA, false));
        Bone hueso = new Bone("body");
        hueso.path = "body";
        // Cube 0 uses material 0 (the cow texture) and cube 1 uses material 1 (the missing one),
        // with identical geometry.
        for (int m = 0; m < 2; m++) {
            Cube c = new Cube(1);
            c.material = m;
            Cube.Face f = c.faces[0];
            // A unit square at z 0, with four corners of 3 floats each, for 12 values.
            float[] pos = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
            System.arraycopy(pos, 0, f.pos, 0, 12);
            // UVs covering the whole texture, with four corners of 2 floats each.
            System.arraycopy(new float[]{0, 0, 1, 0, 1, 1, 0, 1}, 0, f.uv, 0, 8);
            Arrays.fill(f.color, 0xFFFFFFFF);
            f.nz = 1;
            hueso.cubes.add(c);
        }
        pieza.roots.add(hueso);
        modelo.pieces.add(pieza);
        return modelo;
    }

    @Test
    void elGlbLlevaLaTexturaDeLaVacaYQuedaSueltaAlLado() throws Exception {
        MobModel modelo = vaca();
        Textures texturas = new Textures();
        Path dir = juego.resolve("cow_1");
        Files.createDirectories(dir);
        try (OutputStream os = Files.newOutputStream(dir.resolve("cow_1.glb"))) {
            new GlbExporter(false).write(modelo, texturas, os);
        }
        // writeLoose runs after write, once the same Textures instance has been used by the
        // export.
        texturas.writeLoose(dir);

        byte[] png;
        try (InputStream in = TexturesTest.class.getClassLoader()
                .getResourceAsStream("assets/minecraft/textures/entity/cow/cow.png")) {
            png = in.readAllBytes();
        }
        String glb = new String(Files.readAllBytes(dir.resolve("cow_1.glb")), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so a substring search finds the raw PNG bytes
        // inside the binary file.
        assertTrue(glb.contains(new String(png, StandardCharsets.ISO_8859_1)), "el .glb no lleva cow.png");
        assertArrayEquals(png, Files.readAllBytes(dir.resolve("cow.png")));
        // Only the cow texture counts. The missing one reads as null and is never written loose.
        assertEquals(1, texturas.count());
        assertNull(texturas.read(NADA));
        assertFalse(Files.exists(dir.resolve("no_existe.png")));
    }

    @Test
    void aplanarMueveUnaSolaVezLosVerticesQueLosPrimitivesComparten() throws Exception {
        PistaPose quieta = new PistaPose();
        // Two identical poses of the body bone, so the track never moves.
        for (int f = 0; f < 2; f++) quieta.agregar(new Pose(new String[]{"body"}, new float[]{0, 0, 0, 0, 0, 0, 1, 1, 1}));
        // The frames are at 0 and 0.05 s, one time per pose; the third argument is a 2x4 array of
        // zeros.
        GlbExporter ex = new GlbExporter(false).animation(quieta, new float[]{0f, 0.05f}, new float[2][4]);
        Path glb = juego.resolve("quieta.glb");
        try (OutputStream os = Files.newOutputStream(glb)) {
            ex.write(vaca(), new Textures(), os);
        }
        // aplanado reports that the export took the flattening path.
        assertTrue(ex.aplanado());
        JsonObject j = LeerGlb.json(glb);
        // Takes the POSITION accessor of the second primitive, whose geometry matches the first.
        JsonObject pos = j.getAsJsonArray("accessors").get(j.getAsJsonArray("meshes").get(0).getAsJsonObject()
                .getAsJsonArray("primitives").get(1).getAsJsonObject().getAsJsonObject("attributes")
                .get("POSITION").getAsInt()).getAsJsonObject();
        // la cara de un pixel mide 1/16 de metro, no 1/256
        assertEquals(1f / 16, pos.getAsJsonArray("max").get(0).getAsFloat() - pos.getAsJsonArray("min").get(0).getAsFloat(), 1e-6f);
    }

    @Test
    void unaTexturaDinamicaSeBajaDeLaGpuUnaSolaVez() throws Exception {
        NativeImage img = new NativeImage(2, 2, false);
        img.setPixelRGBA(1, 0, 0xFF0000FF); // rojo opaco (ABGR)
        ResourceLocation loc = Minecraft.getInstance().getTextureManager().register("prueba", new DynamicTexture(img));
        Textures texturas = new Textures();

        // The second read returns the same bytes while bajadasGpu stays at 1, so it does not go
        // back to the GPU.
        byte[] png = texturas.read(loc.toString());
        assertArrayEquals(png, texturas.read(loc.toString()));
        assertEquals(1, texturas.bajadasGpu);
        try (NativeImage leida = NativeImage.read(new ByteArrayInputStream(png))) {
            assertEquals(0xFF0000FF, leida.getPixelRGBA(1, 0));
            // A pixel never set reads back as 0.
            assertEquals(0, leida.getPixelRGBA(0, 0));
        }
    }
}
