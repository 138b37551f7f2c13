package dev.welvezo.export;

import dev.welvezo.WelveZo;
import dev.welvezo.capture.CaptureBuffers;
import dev.welvezo.capture.CaptureExtractor;
import dev.welvezo.capture.PartNamer;
import dev.welvezo.capture.PoseTree;
import dev.welvezo.capture.SensorDibujo;
import dev.welvezo.client.MedidasBanco;
import dev.welvezo.client.MobBancoTest;
import dev.welvezo.model.Bone;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaFormas;
import dev.welvezo.model.PistaPose;
import dev.welvezo.model.Pose;
import dev.welvezo.model.Transforms;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Capture-and-convert for a single entity: renders the entity into a capture
 * buffer, extracts a model, and writes a {@code .glb} to
 * {@code <gameDir>/welvezo-exports/<namespace>/<mob>/<mob>_<n>/<mob>_<n>.glb}, along with
 * its textures. Also provides the per-frame capture used for recording animations.
 *
 * <p>The renderer draws with body yaw and entity yaw temporarily zeroed (head yaw kept
 * relative to the body), so the mob is recorded facing forward.
 */
public final class ExportService {

    /** Set by {@link #pedirDiagnostico()}; the next frame capture dumps its diagnostics. */
    private static volatile boolean diagnostico;

    public record Result(Path file, int bones, int vertices, int passes, int textures, List<String> warnings) {
    }

    private ExportService() {
    }

    /**
     * Capture {@code entity} and write the model into a new numbered directory
     * ({@code <namespace>/<mob>/<mob>_N/<mob>_N.glb}) under {@link #outputDir}.
     *
     * @param collapseHelpers collapse helper parts when writing the .glb
     */
    public static Result export(Entity entity, boolean collapseHelpers) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // This fallback id is used for logs and the model name when the type has no registry key.
        String entityId = id != null ? id.toString() : "desconocido:desconocido";

        EntityRenderer<Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
        // Without a renderer nothing can be drawn, so export stops before any files are created.
        if (renderer == null) {
            throw new IOException("la entidad no tiene renderer registrado: " + entityId);
        }

        PoseTree tree = new PoseTree();
        CaptureBuffers buffers = new CaptureBuffers(tree);
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);

        Facing saved = Facing.faceForward(entity);
        try (PartNamer ignored = PartNamer.install(renderer)) {
            buffers.abrir();
            renderer.render(entity, 0.0f, partialTick, tree, buffers, LightTexture.FULL_BRIGHT);
        } catch (RuntimeException e) {
            // A renderer that throws mid-draw still leaves a partial tree in the
            // buffers; keep it so whatever was recorded still exports.
            WelveZo.LOG.warn("el renderer de {} fallo durante la captura", entityId, e);
        } finally {
            // This runs even after a failed render, so the entity is never left facing forward in
            // the world. PartNamer is already closed by this point, because try-with-resources
            // closes it before finally.
            CaptureBuffers.cerrar();
            saved.restore(entity);
        }

        CaptureExtractor.logSummary(tree, buffers);
        MobModel model = CaptureExtractor.build(entityId, tree, buffers, pushesPerCube(renderer));
        // An entity whose renderer drew no pieces or no bones has nothing to export.
        if (model.pieces.isEmpty() || model.totalBones() == 0) {
            throw new IOException("el renderer de " + entityId + " no dibujo nada: no hay que exportar");
        }

        // Only pieces and materials without a texture get the renderer's texture. Glint materials
        // are left untouched. A failure here is only recorded as a warning on the model.
        try {
            ResourceLocation tex = renderer.getTextureLocation(entity);
            if (tex != null) {
                for (MobModel.Piece p : model.pieces) {
                    if (p.texture == null) p.texture = tex.toString();
                    for (MobModel.Material m : p.materials) {
                        if (m.texture == null && !m.glint) m.texture = tex.toString();
                    }
                }
            }
        } catch (RuntimeException e) {
            model.warn("no se pudo resolver la textura: " + e.getMessage());
        }
        Textures textures = new Textures();

        String mob = safeName(id != null ? id.getPath() : "mob");
        Path base = outputDir(entity);
        int n = 1;
        while (Files.exists(base.resolve(mob + "_" + n))) n++;
        Path dir = base.resolve(mob + "_" + n);
        Files.createDirectories(dir);
        Path out = dir.resolve(mob + "_" + n + ".glb");
        try (OutputStream os = Files.newOutputStream(out)) {
            new GlbExporter(collapseHelpers).write(model, textures, os);
        }
        // Loose textures go into the same numbered directory, after the .glb is written.
        textures.writeLoose(dir);

        // The vertex and pass counts come from the capture buffers, not from the built model.
        return new Result(out, model.totalBones(), buffers.totalVertices(), buffers.passes().size(),
                textures.count(), model.warnings);
    }

    /**
     * Where {@link #export} writes an entity's model:
     * {@code <gameDir>/welvezo-exports/<namespace>/<mob>/}.
     */
    public static Path outputDir(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String ns = id != null ? id.getNamespace() : "desconocido";
        String mob = id != null ? id.getPath() : "desconocido";
        return Minecraft.getInstance().gameDirectory.toPath().resolve("welvezo-exports")
                .resolve(safeName(ns)).resolve(safeName(mob));
    }

    /**
     * Whether {@code entity} can be captured at all: only {@link LivingEntity} instances
     * are exported.
     */
    public static boolean isExportable(Entity entity) {
        return entity instanceof LivingEntity;
    }

    /**
     * Saved facing state for one capture: {@link #faceForward} zeroes body yaw and entity
     * yaw (keeping head yaw relative to the body), {@link #restore} puts everything back.
     */
    private record Facing(float body, float bodyO, float head, float headO, float yRot, float yRotO) {

        static Facing faceForward(Entity e) {
            // For a non-living entity only yRot and yRotO are ever restored. The body and head
            // fields here are placeholders that restore ignores.
            Facing f = new Facing(0f, 0f, e.getYHeadRot(), 0f, e.getYRot(), e.yRotO);
            if (e instanceof LivingEntity le) {
                f = new Facing(le.yBodyRot, le.yBodyRotO, le.yHeadRot, le.yHeadRotO, e.getYRot(), e.yRotO);
                // The head yaw must be made relative to the body before the body yaw is zeroed.
                // For example, body 90 and head 120 become head 30 and body 0.
                le.yHeadRot -= le.yBodyRot;
                le.yHeadRotO -= le.yBodyRotO;
                le.yBodyRot = 0f;
                le.yBodyRotO = 0f;
            }
            e.setYRot(0f);
            e.yRotO = 0f;
            return f;
        }

        void restore(Entity e) {
            if (e instanceof LivingEntity le) {
                le.yBodyRot = body;
                le.yBodyRotO = bodyO;
                le.yHeadRot = head;
                le.yHeadRotO = headO;
            }
            e.setYRot(yRot);
            e.yRotO = yRotO;
        }
    }

    /**
     * Whether this renderer pushes a pose per cube: true when the renderer class, one of
     * its superclasses or one of their interfaces comes from GeckoLib or AzureLib.
     */
    private static boolean pushesPerCube(EntityRenderer<?> renderer) {
        // This walks the whole superclass chain. getInterfaces lists only the interfaces each
        // class declares directly, not the ones those interfaces extend.
        for (Class<?> c = renderer.getClass(); c != null; c = c.getSuperclass()) {
            if (isBedrockStyle(c.getName())) return true;
            for (Class<?> i : c.getInterfaces()) {
                if (isBedrockStyle(i.getName())) return true;
            }
        }
        return false;
    }

    private static boolean isBedrockStyle(String className) {
        return className.startsWith("software.bernie.geckolib.")
                || className.startsWith("mod.azure.azurelib.");
    }

    /**
     * base is null when not requested or when the build had no bones. referencia and
     * referenciaPases are null without conReferencia. rotModelo is NaN if render failed early.
     */
    public record Cuadro(Pose pose, MobModel base, float rotModelo, float rotPose, float[] referencia,
            List<RenderType> referenciaPases, Map<String, CaptureExtractor.Caras> caras, float[] referenciaUv) {
    }

    /** Pide que la próxima captura de cuadro vuelque su diagnóstico al log. */
    public static void pedirDiagnostico() {
        diagnostico = true;
    }

    /** Mayor rotación absoluta (componentes 3..5 de cada hueso) de la pose, ignorando las no finitas. */
    private static float maxRotacion(Pose p) {
        // The pose stores 9 floats per bone, and components 3 to 5 are read as rotations. A pose
        // with no bones returns 0.
        float m = 0f;
        for (int i = 0; i < p.huesos(); i++) {
            for (int c = 3; c <= 5; c++) {
                float v = Math.abs(p.trs[i * 9 + c]);
                if (Float.isFinite(v)) m = Math.max(m, v);
            }
        }
        return m;
    }

    /** Captura de cuadro sin polígono de referencia. */
    public static Cuadro capturarCuadro(Entity entity, float partialTick, boolean necesitaBase) {
        return capturarCuadro(entity, partialTick, necesitaBase, false);
    }

    /**
     * Captura un cuadro: la pose de la entidad y, con {@code necesitaBase}, la malla base
     * (cacheada en {@link MallaBase} por firma). Con {@code conReferencia} devuelve además
     * los vértices del mob y sus pases.
     */
    public static Cuadro capturarCuadro(Entity entity, float partialTick, boolean necesitaBase,
            boolean conReferencia) {
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String entityId = id != null ? id.toString() : "desconocido:desconocido";

        EntityRenderer<Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
        PoseTree tree = new PoseTree();
        CaptureBuffers buffers = new CaptureBuffers(tree);

        // With this system property set, the facing is left as is and nothing is restored.
        Facing saved = Boolean.getBoolean("welvezo.prueba.sinFrente")
                ? null : Facing.faceForward(entity);
        // This stays NaN if render throws before the read below.
        float rotModelo = Float.NaN;
        // The flag is read and cleared together, so only one frame dumps diagnostics per request.
        boolean volcar = diagnostico;
        diagnostico = false;
        // These defaults are used when no dump was requested or when render threw before PartNamer
        // was read.
        int[] avisos = {0, 0};
        Map<String, float[]> delModelo = Map.of();
        try (PartNamer ignored = PartNamer.install(renderer)) {
            buffers.abrir();
            renderer.render(entity, 0.0f, partialTick, tree, buffers, LightTexture.FULL_BRIGHT);
            // Se lee mientras PartNamer sigue instalado.
            rotModelo = PartNamer.maxRotacion();
            if (volcar) {
                delModelo = PartNamer.rotaciones();
                avisos = PartNamer.avisos();
            }
        } catch (RuntimeException e) {
            // Failures here are only logged at debug level. The frame is still built from whatever
            // the partial tree holds.
            WelveZo.LOG.debug("render fallo durante la grabacion de {}", entityId, e);
        } finally {
            CaptureBuffers.cerrar();
            if (saved != null) saved.restore(entity);
        }

        boolean porCubo = pushesPerCube(renderer);

        DelJuego juego = null;
        if (SensorDibujo.activo()) {
            SensorDibujo.Lectura l = SensorDibujo.ultima(entity.getUUID());
            // The comparison runs even without a reading, passing null for the game's side.
            if (SensorDibujo.comparar()) {
                MedidasBanco.compararSensor(entityId,
                        l == null ? null : SensorDibujo.formaDelRenderer(l.tree()),
                        SensorDibujo.forma(tree));
            }
            juego = lecturaDelJuego(l, tree, buffers, entityId);
        }
        // Pose de pieza y caras salen del dibujo del juego cuando lo hay; si no,
        // de la captura propia.
        PoseTree arbolPose = juego != null ? juego.tree() : tree;
        CaptureBuffers buffersPose = juego != null ? juego.buffers() : buffers;

        Map<String, CaptureExtractor.Caras> caras = new HashMap<>();
        Pose pose = CaptureExtractor.buildPose(arbolPose, buffersPose, porCubo, caras);
        float rotPose = maxRotacion(pose);
        List<RenderType> referenciaPases = conReferencia ? new ArrayList<>() : null;
        // This is a one-element holder used as an out-parameter. Its slot stays null when no
        // reference is requested.
        float[][] uvRef = new float[1][];
        float[] referencia = conReferencia
                ? CaptureExtractor.verticesDelMob(arbolPose, buffersPose, referenciaPases, uvRef)
                : null;
        // This prepares the own capture's tree, not arbolPose. The base mesh, its signature and
        // the bench measurements all come from the own capture.
        CaptureExtractor.prepararArbol(tree, porCubo);
        if (MobBancoTest.activo()) {
            MedidasBanco.medir(entityId, renderer,
                    renderer instanceof LivingEntityRenderer<?, ?> lr ? lr.getModel() : null, tree);
        }
        if (volcar) {
            WelveZo.LOG.info("DIAGNOSTICO: ModelPart.render entro {} veces, {} con nombre conocido",
                    avisos[0], avisos[1]);
            volcarDiagnostico(entityId, delModelo, pose, tree);
        }
        if (!necesitaBase) {
            return new Cuadro(pose, null, rotModelo, rotPose, referencia, referenciaPases, caras, uvRef[0]);
        }

        // La malla base se busca en MallaBase por firma y solo se construye si falta.
        long firma = CaptureExtractor.firma(entityId, pose, tree, buffers);
        MobModel base = MallaBase.buscar(firma);
        if (base == null) {
            base = CaptureExtractor.build(entityId, tree, buffers, porCubo);
            // An empty build is not stored in MallaBase, so it is attempted again on the next
            // frame.
            if (base.totalBones() == 0) return new Cuadro(pose, null, rotModelo, rotPose, referencia, referenciaPases, caras, uvRef[0]);
            texturaDelRenderer(base, renderer, entity);
            MallaBase.guardar(firma, base);
        }
        return new Cuadro(pose, base, rotModelo, rotPose, referencia, referenciaPases, caras, uvRef[0]);
    }

    /** Dibujo leído del juego, llevado al frame de la captura propia. */
    private record DelJuego(PoseTree tree, CaptureBuffers buffers) {}

    /**
     * Máxima diferencia angular permitida entre el primer dibujo de la lectura del juego
     * y el de la captura propia.
     */
    private static final float GIRO_MAXIMO = (float) Math.toRadians(30d);
    /**
     * Decide si la lectura del sensor sirve para este cuadro. Devuelve {@code null} (y
     * cuenta el motivo) cuando no hay lectura del cuadro actual o no es utilizable; el
     * caller sigue entonces con la captura propia.
     */
    private static DelJuego lecturaDelJuego(SensorDibujo.Lectura l, PoseTree segundo,
                                            CaptureBuffers buffersSegundo, String tipo) {
        // Checks run in this order, and each rejected reading is counted under exactly one reason.
        // A reading from an earlier frame counts as missing.
        if (l == null || l.cuadro() != SensorDibujo.cuadroActual()) {
            SensorDibujo.contar("sin_lectura", tipo);
            return null;
        }
        // A NaN body yaw marks an entity that is not living.
        if (Float.isNaN(l.cuerpo())) {
            SensorDibujo.contar("no_vivo", tipo);
            return null;
        }
        if (l.durmiendo()) {
            SensorDibujo.contar("durmiendo", tipo);
            return null;
        }
        PoseTree.Node raiz = l.tree().root();
        // Only a root with a single child is usable, since that child alone is copied below.
        if (raiz.children.size() != 1) {
            SensorDibujo.contar("estructura", tipo);
            return null;
        }
        // Lleva la lectura al espacio de la captura propia: deshace r0, quita la
        // posición y compensa el giro del cuerpo.
        Matrix4f r0 = new Matrix4f(l.r0());
        // The negated comparison also rejects a NaN determinant. A singular r0 cannot be inverted
        // below.
        if (!(Math.abs(r0.determinant3x3()) > 1e-12f)) {
            SensorDibujo.contar("estructura", tipo);
            return null;
        }
        // The transform is applied right to left: first undo r0, then subtract the entity
        // position, then rotate by the body yaw. This brings the game's drawing into the same
        // forward-facing frame as the own capture.
        Matrix4f a = new Matrix4f()
                .rotationY((float) Math.toRadians(l.cuerpo()))
                .translate((float) -l.x(), (float) -l.y(), (float) -l.z())
                .mul(r0.invert());
        PoseTree copia = PoseTree.copiaDe(raiz.children.get(0), a);
        CaptureBuffers buffers = CaptureBuffers.recontar(copia, l.buffers());
        // Si la cantidad del mob difiere, las partes no calzan con la captura propia.
        if (CaptureExtractor.cuantosDelMob(buffers) != CaptureExtractor.cuantosDelMob(buffersSegundo)) {
            SensorDibujo.contar("otra_cantidad", tipo);
            return null;
        }
        // Si el primer dibujo gira demasiado respecto al de la captura propia, la
        // lectura se descarta entera.
        Matrix4f mj = primerDibujo(copia.root());
        Matrix4f ms = primerDibujo(segundo.root());
        // If either tree has no drawn node with a non-singular matrix, the angle check is skipped
        // and the reading is accepted.
        if (mj != null && ms != null && anguloEntre(mj, ms) > GIRO_MAXIMO) {
            SensorDibujo.contar("giro", tipo);
            // merge counts before the comparison, so each entity type logs at most 3 rejections.
            // The map is never cleared.
            if (MobBancoTest.activo() && GIROS_LOG.merge(tipo, 1, Integer::sum) <= 3) {
                WelveZo.LOG.info("[giro] {} {} grados, cuerpo {}, juego {} / segundo {}; rot juego {} segundo {}",
                        tipo, String.format("%.1f", Math.toDegrees(anguloEntre(mj, ms))),
                        String.format("%.1f", l.cuerpo()),
                        describirPrimero(copia.root()), describirPrimero(segundo.root()),
                        mj.getNormalizedRotation(new Quaternionf()),
                        ms.getNormalizedRotation(new Quaternionf()));
            }
            return null;
        }
        SensorDibujo.contar("juego", tipo);
        return new DelJuego(copia, buffers);
    }

    private static final Map<String, Integer> GIROS_LOG = new HashMap<>();

    private static String describirPrimero(PoseTree.Node n) {
        if (!n.vertices.isEmpty()) {
            return (n.name != null ? n.name : (n.etiqueta != null ? n.etiqueta : "anonimo"))
                    + "@" + n.depth + " v" + n.vertices.size() + " " + n.vertices.get(0).pass;
        }
        for (PoseTree.Node c : n.children) {
            String d = describirPrimero(c);
            if (d != null) return d;
        }
        return null;
    }

    /** Matriz de dibujo del primer nodo con vértices cuya matriz no es singular. */
    private static Matrix4f primerDibujo(PoseTree.Node n) {
        if (!n.vertices.isEmpty()) {
            // The draw matrix is preferred, with world as the fallback. The singularity threshold
            // here is 1e-9, not the 1e-12 used for r0.
            Matrix4f m = n.dibujo != null ? n.dibujo : n.world;
            if (Math.abs(m.determinant3x3()) > 1e-9f) return m;
        }
        for (PoseTree.Node c : n.children) {
            Matrix4f m = primerDibujo(c);
            if (m != null) return m;
        }
        return null;
    }

    /** Ángulo entre las rotaciones de dos matrices; 0 si alguna es degenerada. */
    private static float anguloEntre(Matrix4f a, Matrix4f b) {
        Quaternionf qa = a.getNormalizedRotation(new Quaternionf());
        Quaternionf qb = b.getNormalizedRotation(new Quaternionf());
        // A degenerate matrix yields a short quaternion. Reporting 0 here means the angle check in
        // lecturaDelJuego passes instead of rejecting.
        if (qa.lengthSquared() <= 0.5f || qb.lengthSquared() <= 0.5f) return 0f;
        qa.normalize();
        qb.normalize();
        // The absolute value is taken because q and -q are the same rotation. The clamp keeps acos
        // defined under rounding. For example, dot 0.966 gives 2·acos ≈ 30 degrees, right at
        // GIRO_MAXIMO.
        float dot = Math.min(1f, Math.abs(qa.dot(qb)));
        float ang = 2f * (float) Math.acos(dot);
        return Float.isFinite(ang) ? ang : 0f;
    }

    private static void volcarDiagnostico(String entityId, Map<String, float[]> delModelo, Pose pose,
            PoseTree tree) {
        WelveZo.LOG.info("DIAGNOSTICO de {}: {} partes nombradas, {} huesos en la pose, {} nodos",
                entityId, delModelo.size(), pose.huesos(), tree.nodeCount());
        WelveZo.LOG.info("nodo                       ops(t/r/s) |  world xyz rot  |  local xyz rot  |  local pos      |  ModelPart rot");
        volcarNodo(tree.root(), delModelo, 0);
    }

    private static void volcarNodo(PoseTree.Node n, Map<String, float[]> delModelo, int nivel) {
        if (n.parent != null) {
            Bone mundo = new Bone("w");
            Transforms.decompose(n.frame(), mundo, 16.0f);
            Bone local = new Bone("l");
            Transforms.decompose(n.local(), local, 16.0f);
            float[] m = n.name == null ? null : delModelo.get(n.name);
            WelveZo.LOG.info("{} {}/{}/{} | {} | {} | {} | {}",
                    pad("  ".repeat(Math.min(nivel, 4)) + (n.name != null ? n.name : "nodo " + n.index)),
                    n.nTranslate, n.nMulPose, n.nScale,
                    tres(mundo.xRot, mundo.yRot, mundo.zRot), tres(local.xRot, local.yRot, local.zRot),
                    String.format("%7.2f %7.2f %7.2f", local.x, local.y, local.z),
                    m == null ? "" : tres(m[0], m[1], m[2]));
        }
        for (PoseTree.Node c : n.children) {
            volcarNodo(c, delModelo, nivel + 1);
        }
    }

    /** Recorta o rellena a 26 columnas. */
    private static String pad(String s) {
        // For example, "abc" gets 23 trailing spaces, and a 30-character name keeps its first 26.
        return s.length() >= 26 ? s.substring(0, 26) : s + " ".repeat(26 - s.length());
    }

    /** Tres ángulos en radianes, formateados en grados. */
    private static String tres(float a, float b, float c) {
        return String.format("%8.3f %8.3f %8.3f", Math.toDegrees(a), Math.toDegrees(b), Math.toDegrees(c));
    }

    private static void texturaDelRenderer(MobModel model, EntityRenderer<Entity> renderer, Entity entity) {
        try {
            ResourceLocation tex = renderer.getTextureLocation(entity);
            if (tex == null) return;
            for (MobModel.Piece p : model.pieces) {
                if (p.texture == null) p.texture = tex.toString();
                for (MobModel.Material m : p.materials) {
                    if (m.texture == null && !m.glint) m.texture = tex.toString();
                }
            }
        } catch (RuntimeException e) {
            model.warn("no se pudo resolver la textura: " + e.getMessage());
        }
    }

    public record AnimResult(Path file, int bones, int frames, int skippedFrames, float seconds, int canalesHueso) {
    }

    /** Escribe la animación en un directorio nuevo {@code <mob>_anim_N} bajo {@link #outputDir}. */
    public static AnimResult exportAnimated(Entity entity, MobModel malla, PistaPose poses, float[] times,
            float[][] rootMotion, PistaFormas formas) throws IOException {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String mob = safeName(id != null ? id.getPath() : "mob");
        Path raiz = outputDir(entity);
        int n = 1;
        while (Files.exists(raiz.resolve(mob + "_anim_" + n))) n++;
        Path dir = raiz.resolve(mob + "_anim_" + n);
        Files.createDirectories(dir);
        Path out = dir.resolve(mob + "_anim_" + n + ".glb");
        Textures textures = new Textures();
        // Animated exports never collapse helper parts.
        GlbExporter ex = new GlbExporter(false).animation(poses, times, rootMotion).formas(formas);
        try (OutputStream os = Files.newOutputStream(out)) {
            ex.write(malla, textures, os);
        }
        textures.writeLoose(dir);
        WelveZo.LOG.info("keyframes: {} muestreados, {} escritos", ex.keysSampled(), ex.keysWritten());
        // The duration is the last sample time, or 0 when there are no samples.
        return new AnimResult(out, malla.totalBones(), poses.cuadros(), ex.skippedFrames(),
                times.length > 0 ? times[times.length - 1] : 0f, ex.canalesHueso());
    }

    public static AnimResult exportAnimatedTo(Path out, MobModel malla, PistaPose poses, float[] times,
            float[][] rootMotion) throws IOException {
        // This overload writes no loose textures and passes no shape track.
        return exportAnimatedTo(out, malla, poses, times, rootMotion, new Textures(), null);
    }

    public static AnimResult exportAnimatedTo(Path out, MobModel malla, PistaPose poses, float[] times,
            float[][] rootMotion, Textures textures, PistaFormas formas) throws IOException {
        Files.createDirectories(out.getParent());
        GlbExporter ex = new GlbExporter(false).animation(poses, times, rootMotion).formas(formas);
        try (OutputStream os = Files.newOutputStream(out)) {
            ex.write(malla, textures, os);
        }
        WelveZo.LOG.info("keyframes {}: {} muestreados, {} escritos, {} canales de hueso; formas libres {} en {} mallas, piezas que se esconden {}; aplanada {}",
                out.getFileName(), ex.keysSampled(), ex.keysWritten(), ex.canalesHueso(),
                formas == null ? 0 : formas.formas.size(), ex.mallasDeFormas(),
                formas == null ? 0 : formas.ocultas.size(), ex.aplanado());
        // The warning is logged only when some free-shape faces ended up without a material.
        if (ex.carasLibresPerdidas() > 0) {
            WelveZo.LOG.warn("formas libres {}: {} caras sin material en el .glb (no se ven)", out.getFileName(),
                    ex.carasLibresPerdidas());
        }
        WelveZo.LOG.info("poses {}: reexpresadas por otro padre {} (sin poder {}: cadena rota {}, padre singular {}, no finita {}; aplastados que no se ven {}); sustituidas {}",
                out.getFileName(), ex.padres()[0], ex.padres()[1],
                ex.motivosSinPoder()[0], ex.motivosSinPoder()[1],
                ex.motivosSinPoder()[2], ex.motivosSinPoder()[3],
                ex.sustituidos());
        return new AnimResult(out, malla.totalBones(), poses.cuadros(), ex.skippedFrames(),
                times.length > 0 ? times[times.length - 1] : 0f, ex.canalesHueso());
    }

    /** Nombre apto para archivo: ':' pasa a '.', y todo lo que no sea [A-Za-z0-9._-] a '_'. */
    public static String safeName(String entityId) {
        // For example, "minecraft:zombie" becomes "minecraft.zombie" and "a b/c" becomes "a_b_c".
        return entityId.replace(':', '.').replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
