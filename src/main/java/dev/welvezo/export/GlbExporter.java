/*
 * Turns a MobModel into a binary glTF 2.0 file. write calls buildGltf, which walks each piece's
 * bone tree into joints in preorder and emits one node per joint, one skinned mesh per material
 * layer, an optional mesh of hideable cubes driven by morph targets, and one skin per piece. It
 * then adds free-form morph meshes and a root node that scales pixels to meters. When animation
 * set a pose track with at least two frames, joints get sampled and reduced TRS channels, hidden
 * parts get STEP weight channels, and root motion goes on an extra node that aplanar may bake into
 * one unskinned node. Geometry, keys and embedded PNGs all go through one Bin made per buildGltf
 * call, and write then packs the JSON and binary chunks.
 */
package dev.welvezo.export;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.welvezo.capture.CaptureExtractor;
import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaFormas;
import dev.welvezo.model.PistaPose;
import dev.welvezo.model.Transforms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Escribe un modelo como GLB (glTF binario 2.0): huesos como nodos con skin,
 * una malla por capa de material y, si hay pista, la animación grabada.
 */
public final class GlbExporter {

	/**
	 * Gives buildMaterial the PNG bytes for a texture path and can cache atlas crops under a key
	 * made of texture path plus UV bounds; the default methods make that cache a no-op.
	 */
	public interface TextureSource {
		/** PNG de la textura, o null si no está disponible. */
		byte[] read(String source) throws IOException;

		/** Recorte ya hecho para esta clave, o null. */
		default Recorte recorte(String clave) {
			// A null result makes buildMaterial crop the atlas itself and then offer the result to
			// guardarRecorte.
			return null;
		}

		/** Guarda un recorte para reusarlo con la misma clave. */
		default void guardarRecorte(String clave, Recorte r) {
		}

	}

	/** PNG recortado del atlas y su remapeo de UV (minU, minV, ancho, alto). */
	public record Recorte(byte[] png, float[] remap) {
	}

	/**
	 * Model units are pixels and the root node scales by 1/16, so a part 32 units long ends up 2
	 * meters long; free-form positions are multiplied by this to cancel that root scale.
	 */
	private static final float PIXELS_PER_METER = 16f;

	/** Traslación en Y de la raíz cuando el modelo se gira. */
	private static final float FEET_OFFSET = 1.501f;

	/**
	 * Header magic of a GLB container, written first and little-endian, followed by version 2 and
	 * the total byte length.
	 */
	private static final int GLB_MAGIC = 0x46546C67;
	/**
	 * Chunk type ids for the JSON chunk, which must come first, and the optional BIN chunk after
	 * it.
	 */
	private static final int CHUNK_JSON = 0x4E4F534A;
	private static final int CHUNK_BIN = 0x004E4942;

	/**
	 * glTF samplers reuse the GL filter enum values; this one is nearest-neighbour filtering, used
	 * for both magnification and minification.
	 */
	private static final int NEAREST = 9728;

	/**
	 * Read only by walk, which decides per bone whether to merge it into its parent joint.
	 */
	private final boolean collapseHelpers;

	/**
	 * Track data set by animation; every animated step first checks that animPoses has at least
	 * two frames.
	 */
	private PistaPose animPoses;
	private float[] animTimes;
	private float[][] animRoot;

	/** true para fundir los huesos auxiliares de rotación sin hijos en su hueso padre. */
	public GlbExporter(boolean collapseHelpers) {
		this.collapseHelpers = collapseHelpers;
	}

	/**
	 * Channels and samplers of the single exported animation; bone channels of every piece, weight
	 * channels and root-motion channels all append here, one new sampler per channel, so the two
	 * arrays grow in lockstep.
	 */
	private final JsonArray animChannels = new JsonArray();
	private final JsonArray animSamplers = new JsonArray();
	private int animSkipped;
	private PistaFormas animFormas;
	private int mallasDeFormas;
	/**
	 * Sum over pieces of how much animChannels grew during each animateJoints call.
	 */
	private int canalesHueso;
	/** true si la escena se aplanó a un único nodo animado. */
	private boolean aplanado;

	/**
	 * Pista de poses por cuadro con sus tiempos.
	 *
	 * @param rootMotion por cuadro {x, y, z, yaw en grados}, o null sin movimiento de raíz
	 */
	public GlbExporter animation(PistaPose poses, float[] times, float[][] rootMotion) {
		// For a 120-frame track this needs 120 times and, if root motion is given, 120 entries of
		// at least {x, y, z, yaw}; all checks run before any field changes, so a rejected call
		// leaves the previous track in place.
		if (poses == null || times == null || poses.cuadros() != times.length) {
			throw new IllegalArgumentException("poses y times deben tener el mismo largo");
		}
		if (rootMotion != null && rootMotion.length != poses.cuadros()) {
			throw new IllegalArgumentException("rootMotion debe tener un valor por cuadro");
		}
		if (rootMotion != null) {
			for (int i = 0; i < rootMotion.length; i++) {
				if (rootMotion[i] == null || rootMotion[i].length < 4) {
					throw new IllegalArgumentException("rootMotion[" + i + "] debe tener x,y,z,rotacion");
				}
			}
		}
		animPoses = poses;
		animTimes = times;
		animRoot = rootMotion;
		// The key counters restart here, so they describe only exports made after this track was
		// set.
		animSkipped = 0;
		keysWritten = 0;
		keysSampled = 0;
		return this;
	}

	public int skippedFrames() {
		return animSkipped;
	}

	/** Pista de formas libres y piezas ocultas; una pista vacía se ignora. */
	public GlbExporter formas(PistaFormas formas) {
		// Storing null for an empty track lets every later step test only for null.
		this.animFormas = formas == null || formas.vacia() ? null : formas;
		return this;
	}

	/** Mallas de formas libres escritas. */
	public int mallasDeFormas() {
		return mallasDeFormas;
	}

	/** true si el GLB salió aplanado. */
	public boolean aplanado() {
		return aplanado;
	}

	/** Canales escritos para los huesos. */
	public int canalesHueso() {
		return canalesHueso;
	}

	/**
	 * Escribe los canales TRS de los huesos de una pieza a partir de la pista de
	 * poses; los huesos ausentes conservan su última pose válida.
	 */
	private void animateJoints(int pieceIdx, List<Joint> joints, BitSet[] sust) {
		// With fewer than two frames no bone channels are written; sustituciones, ocultables and
		// formasLibres use the same test, so every hiding feature stays off for static exports.
		if (animPoses == null || animPoses.cuadros() < 2) {
			return;
		}
		int n = animPoses.cuadros();
		if (animTimes == null || animTimes.length != n) {
			throw new IllegalStateException("la animacion no tiene tiempos validos");
		}
		int canalesAntes = animChannels.size();
		int jc = joints.size();
		// Sample arrays are frame-major per joint: translation and scale take 3 floats per frame
		// and rotation 4, so frame f of joint i starts at f*3 or f*4.
		float[][] t = new float[jc][n * 3];
		float[][] r = new float[jc][n * 4];
		float[][] sc = new float[jc][n * 3];
		boolean[] hasVisibilityKeys = new boolean[jc];
		// enPista maps each joint to its track index through the bone path; ultimo holds the last
		// accepted pose in track format {tx, ty, tz, rx, ry, rz, sx, sy, sz}, seeded with the rest
		// pose so frames before the first valid one show rest.
		int[] enPista = new int[jc];
		float[][] ultimo = new float[jc][];
		for (int i = 0; i < jc; i++) {
			Bone b = joints.get(i).bone;
			enPista[i] = animPoses.indiceDe(b.path);
			ultimo[i] = reposoDe(b);
		}
		float[] buf = new float[9];
		// Track index of each joint's GLB parent, or -1 for roots; a non-root whose parent maps
		// below zero is flagged as otraPieza and skips reexpression.
		int[] padreEnPista = new int[jc];
		for (int i = 0; i < jc; i++) {
			int jp = joints.get(i).parent;
			padreEnPista[i] = jp < 0 ? -1 : enPista[jp];
		}
		// globales caches recorded globals per frame for globalEnCuadro and is cleared each frame;
		// enGlb is built from raw track values without the uPadre factor, so it lives in the same
		// space as those cached globals.
		Map<Integer, Matrix4f> globales = new HashMap<>();
		Matrix4f[] enGlb = new Matrix4f[jc]; // global de cada hueso en el GLB, cuadro actual

		// Joints are in preorder, so within a frame enGlb of a parent is always filled before any
		// of its children reads it.
		for (int f = 0; f < n; f++) {
			globales.clear();
			for (int i = 0; i < jc; i++) {
				boolean vino = animPoses.presente(f, enPista[i]);
				if (vino) {
					animPoses.leer(f, enPista[i], buf);
					int fp = animPoses.padre(f, enPista[i]);
					int pp = padreEnPista[i];
					boolean otraPieza = joints.get(i).parent >= 0 && pp < 0;
					// el padre grabado no es el del GLB: se reexpresa la pose contra el del GLB
					if (fp != -3 && fp != pp && !otraPieza) {
						Matrix4f gp = joints.get(i).parent < 0 ? new Matrix4f() : enGlb[joints.get(i).parent];
						// A failed reexpression leaves buf as read and counts in the second slot;
						// success, including the ill-conditioned-global case that keeps buf,
						// counts in the first.
						if (!reexpresar(f, enPista[i], gp, buf, globales)) {
							cuentaPadres(1, 1);
						} else {
							cuentaPadres(0, 1);
						}
					}
					// One non-finite component rejects the whole frame: vino becomes false, ultimo
					// keeps the previous pose, and the frame is marked degenerate below.
					for (float x : buf) {
						if (!Float.isFinite(x)) {
							vino = false;
							break;
						}
					}
					// Substituted frames never update ultimo, so the bone holds its last valid
					// pose while its descendants keep moving.
					if (vino && !sust[i].get(f)) {
						System.arraycopy(buf, 0, ultimo[i], 0, buf.length);
					}
				}
				// Degenerate means the track has the bone in this frame but the pose was rejected
				// as non-finite.
				boolean degenerado = !vino && animPoses.presente(f, enPista[i]);
				Object id = joints.get(i).bone.identity;
				// los huesos que no se pueden mostrar quedan con escala 0
				boolean hidden = degenerado
						|| (!vino && (!CaptureExtractor.llavesViejas() || id instanceof ModelPart));
				if (sust[i].get(f)) {
					hidden = false;
				}
				float[] p = ultimo[i];
				// sustituido: escala uniforme con la mayor magnitud, conservando signos
				if (sust[i].get(f)) {
					// Example: scale (0.5, -2, 1) gives e = 2 and becomes (2, -2, 2); the clone
					// keeps ultimo itself unchanged.
					float e = Math.max(Math.abs(p[6]), Math.max(Math.abs(p[7]), Math.abs(p[8])));
					p = p.clone();
					p[6] = Math.copySign(e, p[6]);
					p[7] = Math.copySign(e, p[7]);
					p[8] = Math.copySign(e, p[8]);
				}
				Matrix4f arriba = joints.get(i).parent < 0 ? new Matrix4f() : enGlb[joints.get(i).parent];
				enGlb[i] = new Matrix4f(arriba).translate(p[0], p[1], p[2])
						.rotateZ(p[5]).rotateY(p[4]).rotateX(p[3]).scale(hidden ? 0f : p[6], hidden ? 0f : p[7], hidden ? 0f : p[8]);
				Bone hb = joints.get(i).bone;
				float[] local = new float[3];
				// Track translation is divided by uPadre and track scale carries u/uPadre, as
				// reposoDe shows; multiplying back gives GLB units, so with uPadre 2 a track x of
				// 2 becomes 4, and with u 1 a track scale of 0.5 becomes 1.
				for (int c = 0; c < 3; c++) {
					local[c] = p[6 + c] * hb.uPadre / hb.u;
					t[i][f * 3 + c] = p[c] * hb.uPadre;
				}
				// Z then Y then X, the same order as localMatrix and boneNode, so a constant rest
				// pose compares equal to the node's rest rotation.
				Quaternionf q = new Quaternionf().rotateZ(p[5]).rotateY(p[4]).rotateX(p[3]);
				if (f > 0) {
					// mismo hemisferio que el cuadro anterior para interpolar por el camino corto
					float dot = r[i][(f - 1) * 4] * q.x + r[i][(f - 1) * 4 + 1] * q.y
							+ r[i][(f - 1) * 4 + 2] * q.z + r[i][(f - 1) * 4 + 3] * q.w;
					if (dot < 0f) {
						q.set(-q.x, -q.y, -q.z, -q.w);
					}
				}
				r[i][f * 4] = q.x;
				r[i][f * 4 + 1] = q.y;
				r[i][f * 4 + 2] = q.z;
				r[i][f * 4 + 3] = q.w;
				// Hidden frames are written as exact zeros, which is what the STEP channel below
				// holds between keys.
				sc[i][f * 3] = hidden ? 0f : local[0];
				sc[i][f * 3 + 1] = hidden ? 0f : local[1];
				sc[i][f * 3 + 2] = hidden ? 0f : local[2];
				// con cuadros ocultos la escala va en STEP
				hasVisibilityKeys[i] |= hidden;
			}
		}
		// Each joint gets up to three channels, each compared with its own rest TRS so that a
		// channel which never leaves rest is dropped.
		for (int i = 0; i < jc; i++) {
			Bone b = joints.get(i).bone;
			int node = joints.get(i).node;
			Quaternionf qr = new Quaternionf().rotateZ(b.zRot).rotateY(b.yRot).rotateX(b.xRot);
			reducedChannel(node, "translation", t[i], 3, TOL_TRANSLATION_PX, new float[]{b.x, b.y, b.z}, "LINEAR");
			reducedChannel(node, "rotation", r[i], 4, TOL_ROTATION, new float[]{qr.x, qr.y, qr.z, qr.w}, "LINEAR");
			reducedChannel(node, "scale", sc[i], 3, TOL_SCALE, new float[]{b.xScale, b.yScale, b.zScale},
					hasVisibilityKeys[i] ? "STEP" : "LINEAR");
		}
		canalesHueso += animChannels.size() - canalesAntes;
	}

	/** Por tipo de entidad: {reexpresados, sin reexpresar}. */
	private static final Map<String, int[]> PADRES = new TreeMap<>();
	private String tipoActual = "?";
	private int reexpresados;
	private int sinReexpresar;

	/** Cuentas por entidad. */
	public static Map<String, int[]> cuentasPadres() {
		return PADRES;
	}

	/** {reexpresados, sinReexpresar}. */
	public int[] padres() {
		return new int[]{reexpresados, sinReexpresar};
	}

	/**
	 * sinPoder is 1 for a failed reexpression and 0 for a success; callers always pass total 1, so
	 * each call bumps exactly one slot both here and in the per-instance fields.
	 */
	private void cuentaPadres(int sinPoder, int total) {
		reexpresados += total - sinPoder;
		sinReexpresar += sinPoder;
		int[] c = PADRES.computeIfAbsent(tipoActual, k -> new int[2]);
		c[0] += total - sinPoder;
		c[1] += sinPoder;
	}

	/** Motivos por los que una pose no se pudo reexpresar. */
	private final int[] motivos = new int[4];

	/**
	 * Translation tolerance is in GLB pixel units, rotation applies to quaternion components,
	 * scale to unitless factors, and root translation to raw rootMotion values; reduceQuat
	 * receives twice TOL_ROTATION.
	 */
	private static final float TOL_TRANSLATION_PX = 0.02f;
	private static final float TOL_ROTATION = 0.001f;
	private static final float TOL_SCALE = 0.001f;
	private static final float TOL_ROOT_M = 0.002f;

	/**
	 * Cumulative over every channel since animation last reset them, weight channels included.
	 */
	private int keysWritten;
	private int keysSampled;

	/**
	 * Replaced at the start of each buildGltf; write reads it right after building, and aplanar
	 * reads back and rewrites accessors already pushed to it.
	 */
	private Bin bin;

	/** Máximo de formas (morph targets) por malla; al pasar, se parte en mallas. */
	private static final int FORMAS_POR_MALLA = 32;
	/**
	 * Substituted frames summed in esconder across all pieces and writes.
	 */
	private int sustituidos;
	private int carasLibresPerdidas;
	/**
	 * UV rectangle of the material about to be built; buildGltf sets it just before each
	 * buildMaterial call, which reads it to crop atlas textures.
	 */
	private float[] pendingUvBounds;

	/**
	 * 0 global no disponible · 1 padre ausente o mal condicionado ·
	 * 2 local no finito · 3 global mal condicionado (se deja la pose leída)
	 */
	public int[] motivosSinPoder() {
		return motivos.clone();
	}

	/** Reexpresa la pose del nodo k en el cuadro f relativa al global del padre en el GLB. */
	private boolean reexpresar(int f, int k, Matrix4f gp, float[] buf, Map<Integer, Matrix4f> globales) {
		// The recorded global of the bone is needed first; when that global is ill-conditioned the
		// read pose is kept and reported as a success, and only after that is the GLB parent
		// checked, since it gets inverted below.
		Matrix4f gk = globalEnCuadro(f, k, globales);
		if (gk == null) {
			motivos[0]++;
			return false;
		}
		if (Transforms.malCondicionada(gk)) {
			motivos[3]++;
			return true; // se deja la pose leída tal cual
		}
		if (gp == null || Transforms.malCondicionada(gp)) {
			motivos[1]++;
			return false;
		}
		// local = inverse(parent global) * bone global, decomposed with factor 1 into a scratch
		// Bone to get the same nine track components.
		Matrix4f local = new Matrix4f(gp).invert().mul(gk);
		Bone tmp = new Bone("tmp");
		Transforms.decomposeAfin(local, tmp, 1f);
		float[] r = {tmp.x, tmp.y, tmp.z, tmp.xRot, tmp.yRot, tmp.zRot, tmp.xScale, tmp.yScale, tmp.zScale};
		for (float x : r) {
			if (!Float.isFinite(x)) {
				motivos[2]++;
				return false;
			}
		}
		// buf changes only on success, so every failure path leaves the caller with the pose it
		// read.
		System.arraycopy(r, 0, buf, 0, r.length);
		return true;
	}

	/**
	 * Global del nodo k en el cuadro f, subiendo por los padres de la pista hasta
	 * uno ya calculado o la raíz; null si la cadena se corta.
	 */
	private Matrix4f globalEnCuadro(int f, int k, Map<Integer, Matrix4f> globales) {
		Matrix4f g = globales.get(k);
		if (g != null) {
			return g;
		}
		// subir guardando el camino, volver bajando acumulando
		List<Integer> cadena = new ArrayList<>();
		int x = k;
		// Climbs recorded parents until a cached node or a negative index, meaning the root; an
		// absent node, a parent of -2 or -3, or a chain past 1024 links returns null, and the
		// length cap also stops a parent cycle from looping forever.
		while (x >= 0 && !globales.containsKey(x)) {
			if (!animPoses.presente(f, x) || cadena.size() > 1024) {
				return null;
			}
			cadena.add(x);
			int px = animPoses.padre(f, x);
			if (px == -2 || px == -3) {
				return null;
			}
			x = px;
		}
		// Builds back down from the top, caching every intermediate global; for chain k→p→root,
		// cadena is [k, p], so acc gets p's pose first and then k's.
		Matrix4f acc = x >= 0 ? new Matrix4f(globales.get(x)) : new Matrix4f(); // x<0 = raíz
		float[] v = new float[9];
		for (int i = cadena.size() - 1; i >= 0; i--) {
			int h = cadena.get(i);
			animPoses.leer(f, h, v);
			acc = new Matrix4f(acc).translate(v[0], v[1], v[2])
					.rotateZ(v[5]).rotateY(v[4]).rotateX(v[3])
					.scale(v[6], v[7], v[8]);
			globales.put(h, acc);
		}
		return globales.get(k);
	}

	/** Pose de reposo del hueso en el formato de la pista. */
	private static float[] reposoDe(Bone b) {
		// Inverse of the conversion at the end of animateJoints: x = 4 with uPadre 2 stores 2, and
		// xScale 1 with u 1 and uPadre 2 stores 0.5, which both map back to the bone's rest
		// values.
		float up = b.uPadre;
		return new float[]{b.x / up, b.y / up, b.z / up, b.xRot, b.yRot, b.zRot,
				b.xScale * b.u / up, b.yScale * b.u / up, b.zScale * b.u / up};
	}

	/** Llaves escritas tras la reducción. */
	public int keysWritten() {
		return keysWritten;
	}

	/** Llaves muestreadas antes de reducir. */
	public int keysSampled() {
		return keysSampled;
	}

	/** Canal reducido; se omite si es constante e igual al reposo. */
	private void reducedChannel(int node, String path, float[] values, int comps,
								float tol, float[] reposo, String interpolation) {
		// Frames are counted as sampled even for a channel that is dropped; a null rest, as root
		// motion passes, means the channel is always written.
		keysSampled += animTimes.length;
		// constant() plus a first frame equal to rest means every frame is at rest within tol, so
		// the node's static TRS already covers it.
		if (reposo != null && KeyReducer.constant(values, comps, tol)
				&& igualAlReposo(values, reposo, comps, tol)) {
			return;
		}
		// STEP channels and 4-component rotations get their own reducers; what comes back is the
		// list of frame indices to keep.
		int[] idx = "STEP".equals(interpolation)
				? KeyReducer.reduceStep(animTimes, values, comps, tol)
				: comps == 4 ? KeyReducer.reduceQuat(animTimes, values, tol * 2f)
				: KeyReducer.reduce(animTimes, values, comps, tol);
		keysWritten += idx.length;
		// Times and values are picked at the same indices, the times as one float per key and the
		// values with comps floats per key.
		int in = bin.pushFloats(KeyReducer.pick(animTimes, 1, idx), 1, true);
		int out = bin.pushFloats(KeyReducer.pick(values, comps, idx), comps, false);
		animChannel(node, path, out, in, interpolation);
	}

	/** Compara el primer cuadro con el reposo; un cuaternión vale también con signo opuesto. */
	private static boolean igualAlReposo(float[] values, float[] reposo, int comps, float tol) {
		// q and -q are the same rotation: values (0, 0, 0, -1) against rest (0, 0, 0, 1) have dot
		// -1, so signo is -1 and they compare equal.
		float signo = 1f;
		if (comps == 4) {
			float dot = 0f;
			for (int c = 0; c < 4; c++) {
				dot += values[c] * reposo[c];
			}
			signo = dot < 0f ? -1f : 1f;
		}
		for (int c = 0; c < comps; c++) {
			if (Math.abs(values[c] * signo - reposo[c]) > tol) {
				return false;
			}
		}
		return true;
	}

	private void animChannel(int node, String path, int output, int input, String interpolation) {
		// The channel's sampler index is the last position in animSamplers, so the sampler must be
		// added before the channel.
		JsonObject s = new JsonObject();
		s.addProperty("input", input);
		s.addProperty("output", output);
		s.addProperty("interpolation", interpolation);
		animSamplers.add(s);
		JsonObject c = new JsonObject();
		c.addProperty("sampler", animSamplers.size() - 1);
		JsonObject target = new JsonObject();
		target.addProperty("node", node);
		target.addProperty("path", path);
		c.add("target", target);
		animChannels.add(c);
	}

	/** Hueso aplanado con su matriz global de reposo y sus cubos, incluidos los de auxiliares fundidos. */
	private static final class Joint {
		final Bone bone;
		/**
		 * Index of the parent in the flattened list, -1 for roots; preorder makes it always
		 * smaller than the joint's own index.
		 */
		final int parent;
		final Matrix4f globalRest;
		/**
		 * Set by buildGltf when the joint's node is added; buildSkin and animateJoints read it, so
		 * they run after that.
		 */
		int node;
		/**
		 * Starts with the bone's own cubes and gains the helper cubes that walk moves into this
		 * joint's rest space.
		 */
		final List<Cube> cubes = new ArrayList<>();

		Joint(Bone bone, int parent, Matrix4f globalRest) {
			this.bone = bone;
			this.parent = parent;
			this.globalRest = globalRest;
			this.cubes.addAll(bone.cubes);
		}
	}

	public void write(MobModel model, TextureSource textures, OutputStream out) throws IOException {
		// buildGltf fills bin, so the binary data is read only after the JSON is complete.
		JsonObject gltf = buildGltf(model, textures);

		byte[] json = new Gson().toJson(gltf).getBytes(StandardCharsets.UTF_8);
		byte[] binData = bin.toByteArray();
		byte[] jsonPad = pad(json, (byte) 0x20);
		byte[] binPad = pad(binData, (byte) 0x00);

		// Example: 101 JSON bytes pad to 104; with an empty buffer the BIN chunk is omitted and
		// total is 12 + 8 + 104 = 124.
		int total = 12 + 8 + jsonPad.length + (binPad.length > 0 ? 8 + binPad.length : 0);
		ByteBuffer head = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
		head.putInt(GLB_MAGIC).putInt(2).putInt(total);
		head.putInt(jsonPad.length).putInt(CHUNK_JSON).put(jsonPad);
		if (binPad.length > 0) {
			head.putInt(binPad.length).putInt(CHUNK_BIN).put(binPad);
		}
		out.write(head.array());
	}

	/**
	 * Si solo el nodo de movimiento está animado, hornea la jerarquía de reposo en
	 * los vértices y deja un único nodo animado con las mallas, sin skins.
	 */
	private boolean aplanar(JsonArray nodes, JsonArray meshes, JsonArray skins, int moveNode) {
		// Any channel aimed at another node, such as bone TRS or morph weights, rules out
		// flattening, since those nodes disappear below.
		for (JsonElement ch : animChannels) {
			if (ch.getAsJsonObject().getAsJsonObject("target").get("node").getAsInt() != moveNode) {
				return false;
			}
		}
		// glTF stores only child lists, so each node's parent is rebuilt from them, with -1 for
		// nodes nobody lists.
		int n = nodes.size();
		int[] padre = new int[n];
		Arrays.fill(padre, -1);
		List<Integer> conMalla = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			JsonObject nodo = nodes.get(i).getAsJsonObject();
			if (nodo.has("children")) {
				for (JsonElement c : nodo.getAsJsonArray("children")) {
					padre[c.getAsInt()] = i;
				}
			}
			// Morph targets abort, because the deltas would have to be moved too.
			if (nodo.has("mesh")) {
				// con morph targets no se aplana
				for (JsonElement pr : meshes.get(nodo.get("mesh").getAsInt()).getAsJsonObject()
						.getAsJsonArray("primitives")) {
					if (pr.getAsJsonObject().has("targets")) {
						return false;
					}
				}
				conMalla.add(i);
			}
		}
		if (conMalla.isEmpty()) {
			return false;
		}

		// matriz de cada nodo relativa al nodo de movimiento
		Matrix4d[] rel = new Matrix4d[n];
		rel[moveNode] = new Matrix4d();
		// Every node must hang under the move node; relDe returns null for any node whose chain
		// ends elsewhere, and one such node cancels flattening.
		for (int i = 0; i < n; i++) {
			if (relDe(i, nodes, padre, rel) == null) {
				return false;
			}
		}

		List<JsonObject> nuevos = new ArrayList<>();
		// Los primitives de una malla comparten POSITION y NORMAL: cada accessor se mueve una sola vez.
		Set<Integer> movidos = new HashSet<>();
		for (int i : conMalla) {
			JsonObject nodo = nodes.get(i).getAsJsonObject();
			Matrix4d[] porJoint;
			if (nodo.has("skin")) {
				JsonObject sk = skins.get(nodo.get("skin").getAsInt()).getAsJsonObject();
				JsonArray js = sk.getAsJsonArray("joints");
				// Inverse bind matrices are read back as 16 column-major floats per joint, the
				// same layout buildSkin wrote.
				float[] ibm = bin.leerFloats(sk.get("inverseBindMatrices").getAsInt());
				porJoint = new Matrix4d[js.size()];
				for (int k = 0; k < js.size(); k++) {
					// rel of the joint times its inverse bind maps a bind-pose vertex into
					// move-node space at rest.
					Matrix4d b = new Matrix4d(new Matrix4f().set(ibm, k * 16));
					porJoint[k] = new Matrix4d(rel[js.get(k).getAsInt()]).mul(b);
				}
			} else {
				porJoint = new Matrix4d[]{rel[i]};
			}
			Matrix3d[] normal = new Matrix3d[porJoint.length];
			// Normals use the inverse transpose of the 3x3 part; a near-singular part is used as
			// is, and the later normalisation fixes the length.
			for (int k = 0; k < porJoint.length; k++) {
				Matrix3d m = new Matrix3d();
				porJoint[k].get3x3(m);
				normal[k] = Math.abs(m.determinant()) > 1e-12 ? m.invert().transpose() : m;
			}

			boolean conSkin = nodo.has("skin");
			for (JsonElement prv : meshes.get(nodo.get("mesh").getAsInt()).getAsJsonObject()
					.getAsJsonArray("primitives")) {
				JsonObject at = prv.getAsJsonObject().getAsJsonObject("attributes");
				int accPos = at.get("POSITION").getAsInt();
				// Primitives of one mesh share their POSITION accessor, so only the first one
				// moves the data; later ones only drop the skin attributes.
				if (!movidos.add(accPos)) {
					at.remove("JOINTS_0");
					at.remove("WEIGHTS_0");
					continue;
				}
				float[] pos = bin.leerFloats(accPos);
				float[] nor = at.has("NORMAL") ? bin.leerFloats(at.get("NORMAL").getAsInt()) : null;
				int[] jt = conSkin && at.has("JOINTS_0") ? bin.leerJoints(at.get("JOINTS_0").getAsInt()) : null;
				float[] w = jt != null && at.has("WEIGHTS_0") ? bin.leerFloats(at.get("WEIGHTS_0").getAsInt()) : null;
				Vector3d v = new Vector3d();
				for (int vi = 0; vi < pos.length / 3; vi++) {
					// cada vértice sigue al joint de mayor peso
					int k = 0;
					if (jt != null) {
						int mejor = 0;
						if (w != null) {
							for (int q = 1; q < 4; q++) {
								if (w[vi * 4 + q] > w[vi * 4 + mejor]) {
									mejor = q;
								}
							}
						}
						k = jt[vi * 4 + mejor];
					}
					porJoint[k].transformPosition(v.set(pos[vi * 3], pos[vi * 3 + 1], pos[vi * 3 + 2]));
					pos[vi * 3] = (float) v.x;
					pos[vi * 3 + 1] = (float) v.y;
					pos[vi * 3 + 2] = (float) v.z;
					if (nor != null) {
						normal[k].transform(v.set(nor[vi * 3], nor[vi * 3 + 1], nor[vi * 3 + 2]));
						double largo = v.length();
						if (largo > 1e-12) {
							v.div(largo);
						}
						nor[vi * 3] = (float) v.x;
						nor[vi * 3 + 1] = (float) v.y;
						nor[vi * 3 + 2] = (float) v.z;
					}
				}
				// Written back into the same accessors, so every primitive that refers to them
				// sees the baked data.
				bin.reescribirFloats(accPos, pos);
				if (nor != null) {
					bin.reescribirFloats(at.get("NORMAL").getAsInt(), nor);
				}
				at.remove("JOINTS_0");
				at.remove("WEIGHTS_0");
			}
			// New mesh nodes keep only name and mesh: their transforms are already baked into the
			// vertices, and the skin goes away.
			JsonObject nuevo = new JsonObject();
			nuevo.add("name", nodo.get("name"));
			nuevo.add("mesh", nodo.get("mesh"));
			nuevos.add(nuevo);
		}
		// A copy without children, because every old node index is about to become invalid.
		JsonObject mov = nodes.get(moveNode).getAsJsonObject().deepCopy();
		mov.remove("children");
		// Clearing nodes makes all old indices meaningless, which is why the channels are
		// retargeted to node 0 and the skins removed below.
		while (nodes.size() > 0) {
			nodes.remove(nodes.size() - 1);
		}
		// el nodo de movimiento pasa a ser el nodo 0
		nodes.add(mov);
		// A single mesh goes straight onto the animated node; with several, each becomes a child
		// numbered 1, 2 and so on.
		if (nuevos.size() == 1) {
			mov.add("mesh", nuevos.get(0).get("mesh"));
		} else {
			JsonArray hijos = new JsonArray();
			for (JsonObject k : nuevos) {
				hijos.add(nodes.size());
				nodes.add(k);
			}
			mov.add("children", hijos);
		}
		for (JsonElement ch : animChannels) {
			ch.getAsJsonObject().getAsJsonObject("target").addProperty("node", 0);
		}
		while (skins.size() > 0) {
			skins.remove(skins.size() - 1);
		}
		return true;
	}

	private static Matrix4d relDe(int i, JsonArray nodes, int[] padre, Matrix4d[] rel) {
		// Memoised: each node's matrix relative to the move node is computed once, and the
		// recursion stops at the move node, whose entry is preset to identity.
		if (rel[i] != null) {
			return rel[i];
		}
		if (padre[i] < 0) {
			return null;
		}
		Matrix4d p = relDe(padre[i], nodes, padre, rel);
		if (p == null) {
			return null;
		}
		JsonObject nodo = nodes.get(i).getAsJsonObject();
		Matrix4d local = new Matrix4d();
		if (nodo.has("translation")) {
			JsonArray t = nodo.getAsJsonArray("translation");
			// Composed as T * R * S, the order glTF defines for a node's TRS, using only the parts
			// the node has.
			local.translate(t.get(0).getAsDouble(), t.get(1).getAsDouble(), t.get(2).getAsDouble());
		}
		if (nodo.has("rotation")) {
			JsonArray r = nodo.getAsJsonArray("rotation");
			local.rotate(new Quaterniond(r.get(0).getAsDouble(), r.get(1).getAsDouble(),
					r.get(2).getAsDouble(), r.get(3).getAsDouble()));
		}
		if (nodo.has("scale")) {
			JsonArray e = nodo.getAsJsonArray("scale");
			local.scale(e.get(0).getAsDouble(), e.get(1).getAsDouble(), e.get(2).getAsDouble());
		}
		rel[i] = new Matrix4d(p).mul(local);
		return rel[i];
	}

	private JsonObject buildGltf(MobModel model, TextureSource textures) throws IOException {
		// Per-build state: a fresh buffer, the entity id for the static counters, and the flatten
		// flag.
		bin = new Bin();
		tipoActual = model.entityId;
		aplanado = false;
		JsonArray nodes = new JsonArray();
		JsonArray meshes = new JsonArray();
		JsonArray skins = new JsonArray();
		JsonArray materials = new JsonArray();
		JsonArray images = new JsonArray();
		JsonArray texturesJson = new JsonArray();
		JsonArray samplers = new JsonArray();

		JsonObject sampler = new JsonObject();
		sampler.addProperty("magFilter", NEAREST);
		sampler.addProperty("minFilter", NEAREST);
		samplers.add(sampler);

		// sceneRoots collects one group node per piece plus the free-form nodes; matMaps keeps one
		// entry per piece, null for skipped pieces, so piece indices stay aligned for
		// materialLibre.
		List<Integer> sceneRoots = new ArrayList<>();
		List<Map<Long, Integer>> matMaps = new ArrayList<>(); // mapa de material por pieza (formas libres)
		int pieceIdx = -1;
		for (MobModel.Piece piece : model.pieces) {
			pieceIdx++;
			List<Joint> joints = flatten(piece);
			if (joints.isEmpty()) {
				model.warn("pieza '" + piece.name + "' sin huesos, salteada");
				matMaps.add(null);
				continue;
			}
			List<MobModel.Material> mats = piece.materials.isEmpty()
					? List.of(new MobModel.Material(piece.name, piece.texture, piece.emissive))
					: piece.materials;

			// un material glTF por combinación de material y color de cara
			Map<Long, Integer> matMap = new HashMap<>(); // (material|argb) → material glTF
			float[][] uvBounds = uvBounds(joints, mats.size());
			for (Joint j : joints) {
				for (Cube cube : j.cubes) {
					// Out-of-range material indices clamp: -5 becomes 0, and 7 with three
					// materials becomes 2; buildMesh clamps the same way, so every face key it
					// looks up exists here.
					int mi = Math.max(0, Math.min(cube.material, mats.size() - 1));
					for (Cube.Face f : cube.faces) {
						long key = matKey(mi, f.color[0]);
						if (!matMap.containsKey(key)) {
							// buildMaterial reads pendingUvBounds, so it has to be set for this
							// material before each call.
							pendingUvBounds = uvBounds[mi];
							matMap.put(key, buildMaterial(mats.get(mi), textures, model,
									images, texturesJson, materials, f.color[0] | 0xFF000000));
						}
					}
				}
			}
			// una malla por capa
			List<String> layers = new ArrayList<>();
			// Layers in order of first appearance among the materials; each layer's mesh gathers
			// every material that names it.
			for (MobModel.Material m : mats) {
				if (!layers.contains(m.layer)) {
					layers.add(m.layer);
				}
			}

			// Substitutions feed esconder, which feeds ocultables, so the order of these three
			// calls matters.
			BitSet[] sust = sustituciones(joints);
			Map<String, BitSet> esconder = esconder(joints, sust);
			Map<String, Set<Cube>> ocultables = ocultables(joints, esconder);
			Set<Cube> todasOcultables = Collections.newSetFromMap(new IdentityHashMap<>());
			ocultables.values().forEach(todasOcultables::addAll);
			// los cubos ocultables van aparte, en una malla con morph targets
			Predicate<Cube> fuera = todasOcultables.isEmpty() ? null : c -> !todasOcultables.contains(c);
			List<int[]> layerMeshes = new ArrayList<>(); // {índice de capa, idx de malla}
			for (int li = 0; li < layers.size(); li++) {
				String layer = layers.get(li);
				Integer lm = buildMesh(piece, joints, matMap, meshes, m -> mats.get(m).layer.equals(layer), layer, fuera, null);
				if (lm != null) {
					layerMeshes.add(new int[]{li, lm});
				}
			}
			Integer mallaOcultable = null;
			if (!todasOcultables.isEmpty()) {
				MallaInfo info = new MallaInfo();
				// Takes every material at once, so the hideable cubes of all layers share one mesh
				// and one set of collapse targets.
				mallaOcultable = buildMesh(piece, joints, matMap, meshes, m -> true,
						"piezas_que_se_esconden", todasOcultables::contains, info);
				if (mallaOcultable != null) {
					agregarColapsos(meshes.get(mallaOcultable).getAsJsonObject(), info, ocultables);
				}
			}
			matMaps.add(matMap);

			// Joint nodes are numbered in joint order, which is also the skin's joint order and
			// the JOINTS_0 index buildMesh wrote.
			for (Joint j : joints) {
				j.node = nodes.size();
				nodes.add(boneNode(j.bone));
			}
			for (Joint j : joints) {
				if (j.parent >= 0) {
					JsonObject parent = nodes.get(joints.get(j.parent).node).getAsJsonObject();
					if (!parent.has("children")) {
						parent.add("children", new JsonArray());
					}
					parent.getAsJsonArray("children").add(j.node);
				}
			}

			// The skin and the bone channels both need each joint's node index, so they follow
			// node creation.
			int skin = buildSkin(piece, joints, skins);
			animateJoints(pieceIdx, joints, sust);
			List<Integer> skinnedNodes = new ArrayList<>();
			for (int[] lm : layerMeshes) {
				JsonObject skinned = new JsonObject();
				skinned.addProperty("name", layers.get(lm[0]));
				skinned.addProperty("mesh", lm[1]);
				skinned.addProperty("skin", skin);
				skinnedNodes.add(nodes.size());
				nodes.add(skinned);
			}
			if (mallaOcultable != null) {
				JsonObject skinned = new JsonObject();
				skinned.addProperty("name", "piezas_que_se_esconden");
				skinned.addProperty("mesh", mallaOcultable);
				skinned.addProperty("skin", skin);
				int nodo = nodes.size();
				skinnedNodes.add(nodo);
				nodes.add(skinned);
				animarColapsos(nodo, ocultables, esconder);
			}
			// Parents the piece's root joints and its skinned mesh nodes under one node that
			// becomes a scene root.
			JsonObject group = new JsonObject();
			group.addProperty("name", piece.name + "_grupo");
			JsonArray kids = new JsonArray();
			for (Joint j : joints) {
				if (j.parent < 0) {
					kids.add(j.node);
				}
			}
			for (int sn : skinnedNodes) {
				kids.add(sn);
			}
			group.add("children", kids);
			sceneRoots.add(nodes.size());
			nodes.add(group);
		}

		// Free forms run after all pieces so that matMaps is complete for material lookup.
		sceneRoots.addAll(formasLibres(model, matMaps, meshes, nodes));

		JsonObject root = new JsonObject();
		root.addProperty("name", model.entityId.replace(':', '_'));
		// 1/16 on every axis turns pixel units into meters.
		JsonArray scale = new JsonArray();
		for (int i = 0; i < 3; i++) {
			scale.add(1f / PIXELS_PER_METER);
		}
		root.add("scale", scale);
		// las capturas de vértices no se giran ni se suben
		if (model.source != MobModel.Source.VERTEX_CAPTURE) {
			// glTF quaternions are (x, y, z, w), so (0, 0, 1, 0) is a half turn about Z; glTF
			// applies scale, then rotation, then this translation.
			JsonArray rot = new JsonArray();
			rot.add(0f);
			rot.add(0f);
			rot.add(1f);
			rot.add(0f);
			root.add("rotation", rot);
			JsonArray trans = new JsonArray();
			trans.add(0f);
			trans.add(FEET_OFFSET);
			trans.add(0f);
			root.add("translation", trans);
		}
		JsonArray rootKids = new JsonArray();
		for (int i : sceneRoots) {
			rootKids.add(i);
		}
		root.add("children", rootKids);
		int rootNode = nodes.size();
		nodes.add(root);

		// Root motion needs both a track and root data; the move node goes above the root node so
		// the model's fixed transform stays separate.
		if (animRoot != null && animPoses != null && animPoses.cuadros() >= 2) {
			// movimiento de raíz en un nodo encima del modelo; el yaw se gira sobre Y con signo opuesto
			JsonObject move = new JsonObject();
			move.addProperty("name", "movimiento");
			JsonArray mk = new JsonArray();
			mk.add(rootNode);
			move.add("children", mk);
			int moveNode = nodes.size();
			nodes.add(move);
			float[] mt = new float[animRoot.length * 3];
			float[] mr = new float[animRoot.length * 4];
			for (int f = 0; f < animRoot.length; f++) {
				mt[f * 3] = animRoot[f][0];
				mt[f * 3 + 1] = animRoot[f][1];
				mt[f * 3 + 2] = animRoot[f][2];
				// Yaw is in degrees and negated: a yaw of 90 becomes rotateY(-π/2); the next check
				// flips signs so neighbouring frames stay in one hemisphere.
				Quaternionf q = new Quaternionf().rotateY((float) Math.toRadians(-animRoot[f][3]));
				if (f > 0 && mr[(f - 1) * 4] * q.x + mr[(f - 1) * 4 + 1] * q.y
						+ mr[(f - 1) * 4 + 2] * q.z + mr[(f - 1) * 4 + 3] * q.w < 0f) {
					q.set(-q.x, -q.y, -q.z, -q.w);
				}
				mr[f * 4] = q.x;
				mr[f * 4 + 1] = q.y;
				mr[f * 4 + 2] = q.z;
				mr[f * 4 + 3] = q.w;
			}
			// A null rest means these channels are always written, even when constant.
			reducedChannel(moveNode, "translation", mt, 3, TOL_ROOT_M, null, "LINEAR");
			reducedChannel(moveNode, "rotation", mr, 4, TOL_ROTATION, null, "LINEAR");
			rootNode = moveNode;
			// The system property welvezo.sinAplanar disables flattening.
			if (!Boolean.getBoolean("welvezo.sinAplanar") && aplanar(nodes, meshes, skins, moveNode)) {
				aplanado = true;
				rootNode = 0;
			}
		}

		JsonObject gltf = new JsonObject();
		JsonObject asset = new JsonObject();
		asset.addProperty("version", "2.0");
		asset.addProperty("generator", "WelveZo");
		gltf.add("asset", asset);
		gltf.addProperty("scene", 0);
		JsonArray scenes = new JsonArray();
		JsonObject scene = new JsonObject();
		JsonArray sceneNodes = new JsonArray();
		// The scene lists only the top node; everything else is reached through children.
		sceneNodes.add(rootNode);
		scene.add("nodes", sceneNodes);
		scenes.add(scene);
		gltf.add("scenes", scenes);
		gltf.add("nodes", nodes);
		if (!animChannels.isEmpty()) {
			JsonObject anim = new JsonObject();
			anim.addProperty("name", "grabacion");
			anim.add("channels", animChannels);
			anim.add("samplers", animSamplers);
			JsonArray anims = new JsonArray();
			anims.add(anim);
			gltf.add("animations", anims);
		}
		if (!meshes.isEmpty()) {
			gltf.add("meshes", meshes);
		}
		if (!skins.isEmpty()) {
			gltf.add("skins", skins);
		}
		if (!materials.isEmpty()) {
			gltf.add("materials", materials);
		}
		if (!images.isEmpty()) {
			gltf.add("images", images);
			gltf.add("textures", texturesJson);
			gltf.add("samplers", samplers);
		}
		// The declared buffer length is rounded up to 4, matching the zero padding write adds to
		// the BIN chunk: 13 bytes become 16.
		if (bin.size() > 0) {
			gltf.add("accessors", bin.accessors());
			gltf.add("bufferViews", bin.bufferViews());
			JsonArray buffers = new JsonArray();
			JsonObject buffer = new JsonObject();
			buffer.addProperty("byteLength", roundUp4(bin.size()));
			buffers.add(buffer);
			gltf.add("buffers", buffers);
		}
		return gltf;
	}

	private List<Joint> flatten(MobModel.Piece piece) {
		// Preorder depth-first walk from each root, so a parent's index is always below its
		// children's; animateJoints and sustituciones both depend on that order.
		List<Joint> joints = new ArrayList<>();
		for (Bone r : piece.roots) {
			walk(r, -1, new Matrix4f(), joints);
		}
		return joints;
	}

	private void walk(Bone bone, int parent, Matrix4f parentGlobal, List<Joint> joints) {
		Matrix4f local = localMatrix(bone);
		Matrix4f global = new Matrix4f(parentGlobal).mul(local);

		// Only a rotation helper with a parent and no children is merged, so a merged bone is
		// never anyone's parent and parent indices stay valid.
		if (collapseHelpers && bone.isRotationHelper && parent >= 0 && bone.children.isEmpty()) {
			Joint host = joints.get(parent);
			// inverse(host rest global) * helper global moves the helper's cubes into the host's
			// local space, so at rest they look the same as before.
			Matrix4f toHost = new Matrix4f(host.globalRest).invert().mul(global);
			for (Cube c : bone.cubes) {
				host.cubes.add(transform(c, toHost));
			}
			return;
		}

		// The joint's own index becomes the parent index passed to its children.
		joints.add(new Joint(bone, parent, global));
		int self = joints.size() - 1;
		for (Bone child : bone.children) {
			walk(child, self, global, joints);
		}
	}

	private static Matrix4f localMatrix(Bone b) {
		// T * Rz * Ry * Rx * S: vertices are scaled, then rotated about X, Y and Z in that order,
		// then translated.
		return new Matrix4f()
				.translate(b.x, b.y, b.z)
				.rotateZ(b.zRot)
				.rotateY(b.yRot)
				.rotateX(b.xRot)
				.scale(b.xScale, b.yScale, b.zScale);
	}

	private static Cube transform(Cube src, Matrix4f m) {
		// Builds a new cube, so the bone's own cube objects stay untouched; UVs and colours are
		// copied unchanged.
		Cube out = new Cube(src.faces.length);
		out.material = src.material;
		// The bounds are those of the moved vertices, in the host's space like the faces.
		out.minX = out.minY = out.minZ = Float.POSITIVE_INFINITY;
		out.maxX = out.maxY = out.maxZ = Float.NEGATIVE_INFINITY;
		Vector3f v = new Vector3f();
		for (int f = 0; f < src.faces.length; f++) {
			Cube.Face a = src.faces[f];
			Cube.Face b = out.faces[f];
			System.arraycopy(a.uv, 0, b.uv, 0, a.uv.length);
			System.arraycopy(a.color, 0, b.color, 0, 4);
			for (int i = 0; i < 4; i++) {
				v.set(a.pos[i * 3], a.pos[i * 3 + 1], a.pos[i * 3 + 2]);
				m.transformPosition(v);
				b.pos[i * 3] = v.x;
				b.pos[i * 3 + 1] = v.y;
				b.pos[i * 3 + 2] = v.z;
				out.minX = Math.min(out.minX, v.x);
				out.minY = Math.min(out.minY, v.y);
				out.minZ = Math.min(out.minZ, v.z);
				out.maxX = Math.max(out.maxX, v.x);
				out.maxY = Math.max(out.maxY, v.y);
				out.maxZ = Math.max(out.maxZ, v.z);
			}
			v.set(a.nx, a.ny, a.nz);
			m.transformDirection(v).normalize();
			b.nx = v.x;
			b.ny = v.y;
			b.nz = v.z;
		}
		return out;
	}

	private JsonObject boneNode(Bone b) {
		// Only values that differ from the glTF defaults (zero translation, identity rotation,
		// unit scale) are written; extras.llave carries the track path when there is one.
		JsonObject n = new JsonObject();
		n.addProperty("name", b.name);
		if (b.path != null) {
			JsonObject extras = new JsonObject();
			extras.addProperty("llave", b.path);
			n.add("extras", extras);
		}
		if (b.x != 0 || b.y != 0 || b.z != 0) {
			JsonArray t = new JsonArray();
			t.add(b.x);
			t.add(b.y);
			t.add(b.z);
			n.add("translation", t);
		}
		if (b.xRot != 0 || b.yRot != 0 || b.zRot != 0) {
			Quaternionf q = new Quaternionf().rotateZ(b.zRot).rotateY(b.yRot).rotateX(b.xRot);
			JsonArray r = new JsonArray();
			r.add(q.x);
			r.add(q.y);
			r.add(q.z);
			r.add(q.w);
			n.add("rotation", r);
		}
		if (b.xScale != 1 || b.yScale != 1 || b.zScale != 1) {
			JsonArray s = new JsonArray();
			s.add(b.xScale);
			s.add(b.yScale);
			s.add(b.zScale);
			n.add("scale", s);
		}
		return n;
	}

	/** Malla con un primitive por material usado, sin filtro de cubos. */
	private Integer buildMesh(MobModel.Piece piece, List<Joint> joints,
							  Map<Long, Integer> matMap, JsonArray meshes, IntPredicate includeMaterial, String name) {
		// No cube filter and no vertex recording.
		return buildMesh(piece, joints, matMap, meshes, includeMaterial, name, null, null);
	}

	/** Cubo y posición de cada vértice de una malla, para armar sus morph targets. */
	private static final class MallaInfo {
		/**
		 * One entry per vertex, parallel to pos, which holds three floats per vertex.
		 */
		final List<Cube> cubos = new ArrayList<>();
		float[] pos;
	}

	private Integer buildMesh(MobModel.Piece piece, List<Joint> joints,
							  Map<Long, Integer> matMap, JsonArray meshes, IntPredicate includeMaterial, String name,
							  Predicate<Cube> includeCube, MallaInfo info) {
		// All primitives share these vertex arrays; only the index lists are split per (material,
		// colour) key, in order of first appearance.
		List<Float> pos = new ArrayList<>();
		List<Float> nrm = new ArrayList<>();
		List<Float> uv = new ArrayList<>();
		List<Integer> jnt = new ArrayList<>();
		List<Float> wgt = new ArrayList<>();
		Map<Long, List<Integer>> idxByMat = new LinkedHashMap<>();

		int matCount = piece.materials.isEmpty() ? 1 : piece.materials.size();
		Vector3f v = new Vector3f();
		// Computed per call over all of the piece's cubes, so overlap counts do not depend on
		// which layer is being built.
		Map<Cube, Integer> superpuestos = superpuestos(piece, joints, matCount);
		for (int ji = 0; ji < joints.size(); ji++) {
			Joint j = joints.get(ji);
			for (Cube cube : j.cubes) {
				int mi = Math.max(0, Math.min(cube.material, matCount - 1));
				if (!includeMaterial.test(mi) || (includeCube != null && !includeCube.test(cube))) {
					continue;
				}

				for (Cube.Face face : cube.faces) {
					long key = matKey(mi, face.color[0]);
					// Unboxed directly: buildGltf made a material for every face key with the same
					// clamp, so the key always exists.
					int gm = matMap.get(key);
					List<Integer> idx = idxByMat.computeIfAbsent(key, llave -> new ArrayList<>());
					BufferedImage glow = glowMasks.get(gm);
					float[] remap = uvRemap.get(gm);
					// los cubos superpuestos y los de glint se inflan un poco para no pelear en Z
					float lift = superpuestos.getOrDefault(cube, 0) * PASS_OFFSET
							+ (glintMaterials.contains(gm) ? GLINT_OFFSET : 0f);
					// en materiales emisivos solo van las caras con algún texel de glow
					if (glow != null && !glows(glow, face.uv)) {
						// A skipped face adds no vertices, so base below is always the first
						// vertex of the face being added.
						continue;
					}
					int base = pos.size() / 3;
					for (int k = 0; k < 4; k++) {
						// Corners are pushed outward in the cube's own space, then moved into bind
						// pose by the joint's rest global, matching the inverse bind matrix that
						// buildSkin writes.
						v.set(face.pos[k * 3] + inflate(face.pos[k * 3], cube.minX, cube.maxX, face.nx, lift),
								face.pos[k * 3 + 1] + inflate(face.pos[k * 3 + 1], cube.minY, cube.maxY, face.ny, lift),
								face.pos[k * 3 + 2] + inflate(face.pos[k * 3 + 2], cube.minZ, cube.maxZ, face.nz, lift));
						j.globalRest.transformPosition(v);
						pos.add(v.x);
						pos.add(v.y);
						pos.add(v.z);

						v.set(face.nx, face.ny, face.nz);
						j.globalRest.transformDirection(v).normalize();
						nrm.add(v.x);
						nrm.add(v.y);
						nrm.add(v.z);

						// Atlas crops move UVs into the cropped image: with minU 0.25 and width
						// 0.5, u = 0.5 becomes 0.5 and u = 0.75 becomes 1.
						if (remap != null) {
							uv.add((face.uv[k * 2] - remap[0]) / remap[2]);
							uv.add((face.uv[k * 2 + 1] - remap[1]) / remap[3]);
						} else {
							uv.add(face.uv[k * 2]);
							uv.add(face.uv[k * 2 + 1]);
						}
						if (info != null) {
							info.cubos.add(cube);
						}

						// Each vertex is bound fully to its joint index in slot 0 with weight 1;
						// the other three slots are unused.
						jnt.add(ji);
						jnt.add(0);
						jnt.add(0);
						jnt.add(0);
						wgt.add(1f);
						wgt.add(0f);
						wgt.add(0f);
						wgt.add(0f);
					}

					// orden de los triángulos según la normal geométrica frente a la de la cara
					float ax = pos.get(base * 3), ay = pos.get(base * 3 + 1), az = pos.get(base * 3 + 2);
					float e1x = pos.get((base + 1) * 3) - ax, e1y = pos.get((base + 1) * 3 + 1) - ay, e1z = pos.get((base + 1) * 3 + 2) - az;
					float e2x = pos.get((base + 2) * 3) - ax, e2y = pos.get((base + 2) * 3 + 1) - ay, e2z = pos.get((base + 2) * 3 + 2) - az;
					float gx = e1y * e2z - e1z * e2y, gy = e1z * e2x - e1x * e2z, gz = e1x * e2y - e1y * e2x;
					float dot = gx * nrm.get(base * 3) + gy * nrm.get(base * 3 + 1) + gz * nrm.get(base * 3 + 2);
					if (dot >= 0f) {
						idx.add(base);
						idx.add(base + 1);
						idx.add(base + 2);
						idx.add(base);
						idx.add(base + 2);
						idx.add(base + 3);
					} else {
						idx.add(base);
						idx.add(base + 2);
						idx.add(base + 1);
						idx.add(base);
						idx.add(base + 3);
						idx.add(base + 2);
					}
				}
			}
		}
		// A layer with no faces gives no mesh, and the caller skips its node.
		if (pos.isEmpty()) {
			return null;
		}
		if (info != null) {
			info.pos = toFloats(pos);
		}

		// Pushed once and referenced by every primitive through a copy of attrs, so all primitives
		// index into the same vertices.
		int accPos = bin.pushFloats(toFloats(pos), 3, true);
		int accNrm = bin.pushFloats(toFloats(nrm), 3, false);
		int accUv = bin.pushFloats(toFloats(uv), 2, false);
		int accJnt = bin.pushJoints(toInts(jnt));
		int accWgt = bin.pushFloats(toFloats(wgt), 4, false);

		JsonObject attrs = new JsonObject();
		attrs.addProperty("POSITION", accPos);
		attrs.addProperty("NORMAL", accNrm);
		attrs.addProperty("TEXCOORD_0", accUv);
		attrs.addProperty("JOINTS_0", accJnt);
		attrs.addProperty("WEIGHTS_0", accWgt);

		JsonArray prims = new JsonArray();
		for (Map.Entry<Long, List<Integer>> e : idxByMat.entrySet()) {
			List<Integer> idx = e.getValue();
			if (idx.isEmpty()) {
				continue;
			}
			JsonObject prim = new JsonObject();
			prim.add("attributes", attrs.deepCopy());
			prim.addProperty("indices", bin.pushIndices(toInts(idx)));
			prim.addProperty("material", matMap.get(e.getKey()));
			prims.add(prim);
		}

		JsonObject mesh = new JsonObject();
		mesh.addProperty("name", name);
		mesh.add("primitives", prims);
		meshes.add(mesh);
		return meshes.size() - 1;
	}

	/**
	 * Marca por hueso los cuadros en que su pose falta o es degenerada pero algún
	 * descendiente tiene una pose válida.
	 */
	private BitSet[] sustituciones(List<Joint> joints) {
		// Every joint gets a BitSet even without a track, so callers can index sust freely.
		int jc = joints.size();
		BitSet[] out = new BitSet[jc];
		for (int i = 0; i < jc; i++) {
			out[i] = new BitSet();
		}
		if (animPoses == null || animPoses.cuadros() < 2) {
			return out;
		}
		int[] enPista = new int[jc];
		for (int i = 0; i < jc; i++) {
			enPista[i] = animPoses.indiceDe(joints.get(i).bone.path);
		}
		float[] v = new float[9];
		boolean[] vivo = new boolean[jc];
		boolean[] vivoDebajo = new boolean[jc];
		for (int f = 0; f < animPoses.cuadros(); f++) {
			Arrays.fill(vivoDebajo, false);
			// al revés: un joint va después que todos sus hijos
			for (int i = jc - 1; i >= 0; i--) {
				vivo[i] = false;
				if (animPoses.presente(f, enPista[i])) {
					animPoses.leer(f, enPista[i], v);
					boolean ok = true;
					for (float x : v) {
						ok &= Float.isFinite(x);
					}
					// Valid means present, finite, and with a rotation-scale matrix that
					// Transforms does not flag as ill-conditioned.
					vivo[i] = ok && !Transforms.malCondicionada(
							new Matrix4f().rotateZ(v[5]).rotateY(v[4]).rotateX(v[3])
									.scale(v[6], v[7], v[8]));
				}
				if (!vivo[i] && vivoDebajo[i]) {
					out[i].set(f);
				}
				int p = joints.get(i).parent;
				if (p >= 0 && (vivo[i] || vivoDebajo[i])) {
					vivoDebajo[p] = true;
				}
			}
		}
		return out;
	}

	/** Cuadros en que se esconde cada llave: los de la pista de formas más las sustituciones. */
	private Map<String, BitSet> esconder(List<Joint> joints, BitSet[] sust) {
		// Track bitsets are cloned, so the or() below never changes the PistaFormas data.
		Map<String, BitSet> out = new HashMap<>();
		if (animFormas != null) {
			animFormas.ocultas.forEach((k, bs) -> out.put(k, (BitSet) bs.clone()));
		}
		for (int i = 0; i < joints.size(); i++) {
			if (!sust[i].isEmpty()) {
				out.computeIfAbsent(joints.get(i).bone.path, k -> new BitSet()).or(sust[i]);
				sustituidos += sust[i].cardinality();
			}
		}
		return out;
	}

	public int sustituidos() {
		return sustituidos;
	}

	/** Cubos de los huesos que se esconden en algún cuadro, por llave. */
	private Map<String, Set<Cube>> ocultables(List<Joint> joints, Map<String, BitSet> esconder) {
		// Insertion order follows joint order and fixes the morph target order that animarColapsos
		// depends on; cube sets compare by reference, and joints sharing a path merge into one
		// key.
		Map<String, Set<Cube>> out = new LinkedHashMap<>();
		if (animPoses == null || animPoses.cuadros() < 2) {
			return out;
		}
		for (Joint j : joints) {
			if (j.cubes.isEmpty() || !esconder.containsKey(j.bone.path)) {
				continue;
			}
			Set<Cube> s = Collections.newSetFromMap(new IdentityHashMap<>());
			s.addAll(j.cubes);
			out.merge(j.bone.path, s, (a, b) -> {
				a.addAll(b);
				return a;
			});
		}
		return out;
	}

	/**
	 * Un morph target por llave que colapsa sus vértices en su centroide; los
	 * nombres van en extras.targetNames.
	 */
	private void agregarColapsos(JsonObject mesh, MallaInfo info, Map<String, Set<Cube>> ocultables) {
		// Each key's vertices get deltas to their own centroid, so weight 1 collapses them into a
		// point: two vertices at x = 0 and x = 4 get +2 and -2; a key with no vertices here gets
		// an all-zero target.
		int n = info.cubos.size();
		JsonArray targets = new JsonArray();
		JsonArray nombres = new JsonArray();
		JsonArray pesos = new JsonArray();
		for (Map.Entry<String, Set<Cube>> e : ocultables.entrySet()) {
			float[] d = new float[n * 3];
			float cx = 0f, cy = 0f, cz = 0f;
			int m = 0;
			for (int v = 0; v < n; v++) {
				if (e.getValue().contains(info.cubos.get(v))) {
					cx += info.pos[v * 3];
					cy += info.pos[v * 3 + 1];
					cz += info.pos[v * 3 + 2];
					m++;
				}
			}
			if (m > 0) {
				cx /= m;
				cy /= m;
				cz /= m;
				for (int v = 0; v < n; v++) {
					if (e.getValue().contains(info.cubos.get(v))) {
						d[v * 3] = cx - info.pos[v * 3];
						d[v * 3 + 1] = cy - info.pos[v * 3 + 1];
						d[v * 3 + 2] = cz - info.pos[v * 3 + 2];
					}
				}
			}
			JsonObject t = new JsonObject();
			t.addProperty("POSITION", bin.pushFloats(d, 3, true));
			targets.add(t);
			nombres.add("esconder " + e.getKey());
			pesos.add(0f);
		}
		// Every primitive gets the same targets, since they all share the POSITION accessor the
		// deltas index.
		for (JsonElement prim : mesh.getAsJsonArray("primitives")) {
			prim.getAsJsonObject().add("targets", targets.deepCopy());
		}
		mesh.add("weights", pesos);
		JsonObject extras = new JsonObject();
		extras.add("targetNames", nombres);
		mesh.add("extras", extras);
	}

	/** Peso 1 en los cuadros en que cada llave está escondida. */
	private void animarColapsos(int nodo, Map<String, Set<Cube>> ocultables, Map<String, BitSet> esconder) {
		// Weights are frame-major with k per frame, so with k = 2, key 1 hidden in frame 2 sets
		// v[5]; set bits past the last frame are ignored.
		int n = animTimes.length;
		int k = ocultables.size();
		float[] v = new float[n * k];
		int c = 0;
		for (String llave : ocultables.keySet()) {
			BitSet bs = esconder.get(llave);
			for (int f = bs.nextSetBit(0); f >= 0 && f < n; f = bs.nextSetBit(f + 1)) {
				v[f * k + c] = 1f;
			}
			c++;
		}
		canalPesos(nodo, animTimes, v, k);
	}

	/** Canal weights STEP reducido, común a colapsos y formas libres. */
	private void canalPesos(int nodo, float[] tiempos, float[] valores, int k) {
		// glTF weight output is a flat scalar list of frames * k values, hence one component per
		// element.
		int[] idx = KeyReducer.reduceStep(tiempos, valores, k, 1e-4f);
		keysSampled += tiempos.length;
		keysWritten += idx.length;
		int in = bin.pushFloats(KeyReducer.pick(tiempos, 1, idx), 1, true);
		int out = bin.pushFloats(KeyReducer.pick(valores, k, idx), 1, false);
		animChannel(nodo, "weights", out, in, "STEP");
	}

	/**
	 * Mallas morph para las formas libres de la pista, de a FORMAS_POR_MALLA
	 * formas; cada forma se enciende en su cuadro con un canal de pesos.
	 */
	private List<Integer> formasLibres(MobModel modelo, List<Map<Long, Integer>> matMaps,
									   JsonArray meshes, JsonArray nodes) {
		// Nothing is emitted without a track of at least two frames and at least one form.
		List<Integer> out = new ArrayList<>();
		if (animFormas == null || animPoses == null || animPoses.cuadros() < 2
				|| animFormas.formas.isEmpty()) {
			return out;
		}
		List<PistaFormas.Forma> fs = animFormas.formas;
		int n = animTimes.length;
		// Blocks of up to FORMAS_POR_MALLA forms, so 70 forms make meshes of 32, 32 and 6.
		for (int a = 0; a < fs.size(); a += FORMAS_POR_MALLA) {
			List<PistaFormas.Forma> bloque = fs.subList(a, Math.min(fs.size(), a + FORMAS_POR_MALLA));
			int k = bloque.size();
			List<Map<Integer, List<Integer>>> porForma = new ArrayList<>();
			Map<Integer, Integer> maxCaras = new TreeMap<>(); // material glTF → máximo de caras por forma
			// Faces are grouped by glTF material; faces with no material are counted as lost and
			// dropped.
			for (PistaFormas.Forma f : bloque) {
				Map<Integer, List<Integer>> m = new HashMap<>();
				for (int c = 0; c < f.caras(); c++) {
					Integer gm = materialLibre(modelo, matMaps, f.pieza[c], f.material[c], f.color[c]);
					if (gm != null) {
						m.computeIfAbsent(gm, clave -> new ArrayList<>()).add(c);
					} else {
						carasLibresPerdidas++;
					}
				}
				m.forEach((gmat, lista) -> maxCaras.merge(gmat, lista.size(), Math::max));
				porForma.add(m);
			}
			if (maxCaras.isEmpty()) {
				continue;
			}

			JsonArray prims = new JsonArray();
			for (Map.Entry<Integer, Integer> e : maxCaras.entrySet()) {
				int gm = e.getKey();
				int caras = e.getValue();
				// Each material gets as many four-vertex slots as the largest number of its faces
				// in any one form of the block; a form with fewer leaves its extra slots at zero.
				int nv = caras * 4;
				// la posición base es cero: cada target trae la forma entera
				float[] reposo = new float[nv * 3];
				float[] uv = new float[nv * 2];
				boolean[] lleno = new boolean[caras];
				int[] idx = new int[caras * 6];
				float[] remap = uvRemap.get(gm);
				JsonArray targets = new JsonArray();
				for (int fi = 0; fi < k; fi++) {
					PistaFormas.Forma f = bloque.get(fi);
					List<Integer> lista = porForma.get(fi).getOrDefault(gm, List.of());
					float[] d = new float[nv * 3];
					for (int s = 0; s < lista.size(); s++) {
						int c = lista.get(s);
						for (int q = 0; q < 4; q++) {
							for (int x = 0; x < 3; x++) {
								// Form positions are multiplied by 16 because this node sits under
								// the 1/16 root scale.
								d[(s * 4 + q) * 3 + x] = f.pos[c * 12 + q * 3 + x] * PIXELS_PER_METER;
							}
						}
						// UV e índices de cada ranura salen de la primera forma que la usa
						if (!lleno[s]) {
							lleno[s] = true;
							for (int q = 0; q < 4; q++) {
								float u = f.uv[c * 8 + q * 2];
								float vv = f.uv[c * 8 + q * 2 + 1];
								if (remap != null) {
									u = (u - remap[0]) / remap[2];
									vv = (vv - remap[1]) / remap[3];
								}
								uv[(s * 4 + q) * 2] = u;
								uv[(s * 4 + q) * 2 + 1] = vv;
							}
							orientar(idx, s, d, f.nrm[c * 3], f.nrm[c * 3 + 1], f.nrm[c * 3 + 2]);
						}
					}
					JsonObject t = new JsonObject();
					t.addProperty("POSITION", bin.pushFloats(d, 3, true));
					targets.add(t);
				}
				JsonObject attrs = new JsonObject();
				attrs.addProperty("POSITION", bin.pushFloats(reposo, 3, true));
				attrs.addProperty("TEXCOORD_0", bin.pushFloats(uv, 2, false));

				JsonObject prim = new JsonObject();
				prim.add("attributes", attrs);
				prim.addProperty("indices", bin.pushIndices(idx));
				prim.addProperty("material", gm);
				prim.add("targets", targets);
				prims.add(prim);
			}
			// Weights start at 0, and each target is named after its form's frame.
			JsonArray pesos = new JsonArray();
			JsonArray nombres = new JsonArray();
			for (PistaFormas.Forma f : bloque) {
				pesos.add(0f);
				nombres.add("cuadro " + f.cuadro);
			}
			JsonObject mesh = new JsonObject();
			mesh.addProperty("name", "formas_libres_" + (a / FORMAS_POR_MALLA));
			mesh.add("primitives", prims);
			mesh.add("weights", pesos);
			JsonObject extras = new JsonObject();
			extras.add("targetNames", nombres);
			mesh.add("extras", extras);
			meshes.add(mesh);

			JsonObject node = new JsonObject();
			node.addProperty("name", "formas_libres_" + (a / FORMAS_POR_MALLA));
			node.addProperty("mesh", meshes.size() - 1);
			int nodo = nodes.size();
			nodes.add(node);
			out.add(nodo);
			mallasDeFormas++;

			// el canal cubre los cuadros del bloque con un cuadro de margen a cada lado
			int f0 = Math.max(0, bloque.get(0).cuadro - 1);
			int f1 = Math.min(n - 1, bloque.get(k - 1).cuadro + 1);
			float[] tiempos = Arrays.copyOfRange(animTimes, f0, f1 + 1);
			float[] valores = new float[tiempos.length * k];
			for (int fi = 0; fi < k; fi++) {
				int f = bloque.get(fi).cuadro;
				// A form whose frame lies outside the window gets no weight key.
				if (f >= f0 && f <= f1) {
					valores[(f - f0) * k + fi] = 1f;
				}
			}
			canalPesos(nodo, tiempos, valores, k);
		}
		return out;
	}

	/** Caras de formas libres sin material encontrado. */
	public int carasLibresPerdidas() {
		return carasLibresPerdidas;
	}

	/**
	 * Material glTF de una cara libre: primero en su pieza y, si no está, en las
	 * demás piezas por nombre y textura del material.
	 */
	private static Integer materialLibre(MobModel modelo, List<Map<Long, Integer>> matMaps,
										 int pieza, int material, int color) {
		// Invalid piece or material indices give null; otherwise the lookup uses the form's own
		// piece first.
		if (pieza < 0 || pieza >= matMaps.size() || material < 0) {
			return null;
		}
		Integer gm = materialEnPieza(matMaps.get(pieza), material, color);
		if (gm != null || pieza >= modelo.pieces.size()
				|| material >= modelo.pieces.get(pieza).materials.size()) {
			return gm;
		}
		MobModel.Material buscado = modelo.pieces.get(pieza).materials.get(material);
		// Fallback across pieces, matching material name and texture, so a face recorded on one
		// piece can use an equal material built for another.
		for (int p = 0; p < Math.min(matMaps.size(), modelo.pieces.size()); p++) {
			List<MobModel.Material> ms = modelo.pieces.get(p).materials;
			for (int m = 0; m < ms.size(); m++) {
				if (ms.get(m).name.equals(buscado.name) && Objects.equals(ms.get(m).texture, buscado.texture)) {
					gm = materialEnPieza(matMaps.get(p), m, color);
					if (gm != null) {
						return gm;
					}
				}
			}
		}
		return gm;
	}

	/** Por (material, color), o si no, el de cualquier color del mismo material. */
	private static Integer materialEnPieza(Map<Long, Integer> mm, int material, int color) {
		// A null map is a piece that was skipped for having no bones.
		if (mm == null) {
			return null;
		}
		Integer gm = mm.get(matKey(material, color));
		if (gm != null) {
			return gm;
		}
		// Fallback to any colour of the same material, chosen by HashMap iteration order; the
		// upper 32 bits of a key hold the material index.
		for (Map.Entry<Long, Integer> e : mm.entrySet()) {
			if ((int) (e.getKey() >>> 32) == material) {
				return e.getValue();
			}
		}
		return null;
	}

	/** Índices de la cara s con el giro que deja la normal geométrica hacia (nx, ny, nz). */
	private static void orientar(int[] idx, int s, float[] p, float nx, float ny, float nz) {
		// Same winding test as buildMesh, but written into slot s of a fixed-size index array.
		int b = s * 4;
		float e1x = p[(b + 1) * 3] - p[b * 3], e1y = p[(b + 1) * 3 + 1] - p[b * 3 + 1],
				e1z = p[(b + 1) * 3 + 2] - p[b * 3 + 2];
		float e2x = p[(b + 2) * 3] - p[b * 3], e2y = p[(b + 2) * 3 + 1] - p[b * 3 + 1],
				e2z = p[(b + 2) * 3 + 2] - p[b * 3 + 2];
		float gx = e1y * e2z - e1z * e2y, gy = e1z * e2x - e1x * e2z, gz = e1x * e2y - e1y * e2x;
		boolean derecho = gx * nx + gy * ny + gz * nz >= 0f;
		int[] orden = derecho ? new int[]{0, 1, 2, 0, 2, 3} : new int[]{0, 2, 1, 0, 3, 2};
		for (int i = 0; i < 6; i++) {
			idx[s * 6 + i] = b + orden[i];
		}
	}

	private int buildSkin(MobModel.Piece piece, List<Joint> joints, JsonArray skins) {
		// One inverse rest matrix per joint, 16 column-major floats each, in joint order so
		// JOINTS_0 indices line up.
		float[] ibm = new float[joints.size() * 16];
		Matrix4f inv = new Matrix4f();
		for (int i = 0; i < joints.size(); i++) {
			joints.get(i).globalRest.invert(inv);
			inv.get(ibm, i * 16);
		}
		int acc = bin.pushMatrices(ibm);

		JsonArray jointNodes = new JsonArray();
		for (Joint j : joints) {
			jointNodes.add(j.node);
		}
		JsonObject skin = new JsonObject();
		skin.addProperty("name", piece.name + "_skin");
		skin.addProperty("inverseBindMatrices", acc);
		skin.add("joints", jointNodes);
		skins.add(skin);
		return skins.size() - 1;
	}

	/** gltfMaterial → (minU, minV, ancho, alto) del recorte dentro del atlas original. */
	private final Map<Integer, float[]> uvRemap = new HashMap<>();

	/** Desplazamiento de una coordenada hacia afuera del cubo; en cubos planos, a lo largo de la normal. */
	private static float inflate(float value, float min, float max, float normal, float lift) {
		// Example: for a cube from 0 to 4 with lift 0.1, a corner at 4 moves +0.1 and one at 0
		// moves -0.1; along a nearly flat axis the face normal gives the direction.
		if (lift == 0f) {
			return 0f;
		}
		if (max - min < 1e-4f) {
			return normal * lift;
		}
		return Math.signum(value - (min + max) * 0.5f) * lift;
	}

	/** Clave (material, color opaco). */
	private static long matKey(int material, int argb) {
		// Alpha is forced to opaque, so colours differing only in alpha share a key: material 3
		// with 0x00FF0000 gives (3 << 32) | 0xFFFF0000.
		return ((long) material << 32) | ((argb | 0xFF000000) & 0xFFFFFFFFL);
	}

	/** Multiplica el color de cada píxel por el tinte, conservando el alpha. */
	private static byte[] tint(byte[] png, int argb) {
		BufferedImage img = decode(png);
		if (img == null) {
			return png;
		}
		// Each channel is multiplied and truncated: red 200 with tint 128 gives 200 * 128 / 255 =
		// 100.
		int tr = (argb >> 16) & 0xFF, tg = (argb >> 8) & 0xFF, tb = argb & 0xFF;
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int c = img.getRGB(x, y);
				int rr = ((c >> 16) & 0xFF) * tr / 255;
				int gg = ((c >> 8) & 0xFF) * tg / 255;
				int bb = (c & 0xFF) * tb / 255;
				out.setRGB(x, y, (c & 0xFF000000) | (rr << 16) | (gg << 8) | bb);
			}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "png", bytes);
			return bytes.toByteArray();
		} catch (IOException e) {
			return png;
		}
	}

	/** Rectángulo de UV ocupado por los cubos de cada material. */
	private static float[][] uvBounds(List<Joint> joints, int count) {
		// A material with no cubes keeps a null entry, and buildMaterial then does not crop its
		// atlas.
		float[][] b = new float[count][];
		for (Joint j : joints) {
			for (Cube cube : j.cubes) {
				int mi = Math.max(0, Math.min(cube.material, count - 1));
				for (Cube.Face f : cube.faces) {
					for (int k = 0; k < 4; k++) {
						float u = f.uv[k * 2], v = f.uv[k * 2 + 1];
						if (b[mi] == null) {
							b[mi] = new float[]{u, v, u, v};
						} else {
							b[mi][0] = Math.min(b[mi][0], u);
							b[mi][1] = Math.min(b[mi][1], v);
							b[mi][2] = Math.max(b[mi][2], u);
							b[mi][3] = Math.max(b[mi][3], v);
						}
					}
				}
			}
		}
		return b;
	}

	// Recorta el atlas a los límites de UV y registra el remapeo del material.
	private byte[] cropAtlas(byte[] png, float[] bounds, int gltfMaterial) {
		BufferedImage img = decode(png);
		if (img == null) {
			return png;
		}
		int w = img.getWidth(), h = img.getHeight();
		// Pixel bounds use floor and ceil: width 64 and u from 0.1 to 0.3 give x0 = 6 and x1 = 20,
		// a 14-pixel crop remapped as (6/64, ..., 14/64, ...).
		int x0 = Math.max(0, (int) Math.floor(bounds[0] * w));
		int y0 = Math.max(0, (int) Math.floor(bounds[1] * h));
		int x1 = Math.min(w, (int) Math.ceil(bounds[2] * w));
		int y1 = Math.min(h, (int) Math.ceil(bounds[3] * h));
		// An empty rectangle returns the full PNG without registering a remap, so UVs stay as they
		// were.
		if (x1 <= x0 || y1 <= y0) {
			return png;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(img.getSubimage(x0, y0, x1 - x0, y1 - y0), "png", bytes);
			// Registered only after a successful write, so buildMaterial can tell from the map
			// whether a crop happened.
			uvRemap.put(gltfMaterial, new float[]{(float) x0 / w, (float) y0 / h, (float) (x1 - x0) / w, (float) (y1 - y0) / h});
			return bytes.toByteArray();
		} catch (IOException e) {
			return png;
		}
	}

	/** Materiales con glint: sus caras se inflan GLINT_OFFSET. */
	private final Set<Integer> glintMaterials = new HashSet<>();

	/**
	 * Outward offsets in pixel units, added together for a glint cube that also overlaps.
	 */
	private static final float GLINT_OFFSET = 0.15f;
	private static final float PASS_OFFSET = 0.1f;

	/**
	 * Para cada cubo, cuántos materiales anteriores de la misma capa tienen un
	 * cubo con la misma caja.
	 */
	private static Map<Cube, Integer> superpuestos(MobModel.Piece piece, List<Joint> joints,
												   int matCount) {
		// Empty for pieces without their own material list, which always use one default material.
		Map<Cube, Integer> out = new IdentityHashMap<>();
		if (piece.materials.isEmpty()) {
			return out;
		}
		List<Cube> cubos = new ArrayList<>();
		List<float[]> cajas = new ArrayList<>();
		Vector3f p = new Vector3f();
		for (Joint j : joints) {
			for (Cube c : j.cubes) {
				float[] k = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
						-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
				for (Cube.Face f : c.faces) {
					for (int i = 0; i < 4; i++) {
						p.set(f.pos[i * 3], f.pos[i * 3 + 1], f.pos[i * 3 + 2]);
						j.globalRest.transformPosition(p);
						k[0] = Math.min(k[0], p.x);
						k[1] = Math.min(k[1], p.y);
						k[2] = Math.min(k[2], p.z);
						k[3] = Math.max(k[3], p.x);
						k[4] = Math.max(k[4], p.y);
						k[5] = Math.max(k[5], p.z);
					}
				}
				cubos.add(c);
				cajas.add(k);
			}
		}
		// Counts distinct lower material indices in the same layer with a matching box: cubes of
		// materials 0, 1 and 2 in one box get 0 (no entry), 1 and 2.
		for (int a = 0; a < cubos.size(); a++) {
			int ma = Math.max(0, Math.min(cubos.get(a).material, matCount - 1));
			String capa = piece.materials.get(ma).layer;
			Set<Integer> debajo = new HashSet<>();
			for (int b = 0; b < cubos.size(); b++) {
				int mb = Math.max(0, Math.min(cubos.get(b).material, matCount - 1));
				if (mb < ma && piece.materials.get(mb).layer.equals(capa) && misma(cajas.get(a), cajas.get(b))) {
					debajo.add(mb);
				}
			}
			if (!debajo.isEmpty()) {
				out.put(cubos.get(a), debajo.size());
			}
		}
		return out;
	}

	/** Cajas iguales en sus 6 planos con tolerancia 0.01. */
	private static boolean misma(float[] a, float[] b) {
		for (int i = 0; i < 6; i++) {
			if (Math.abs(a[i] - b[i]) > 0.01f) {
				return false;
			}
		}
		return true;
	}

	/** Máscara de glow por material emisivo. */
	private final Map<Integer, BufferedImage> glowMasks = new HashMap<>();

	/** null si el PNG no se puede leer. */
	private static BufferedImage decode(byte[] png) {
		// null for unreadable bytes, for formats ImageIO does not recognise, and for runtime
		// failures while decoding.
		try {
			return ImageIO.read(new ByteArrayInputStream(png));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** true si algún texel del rectángulo UV de la cara tiene alpha. */
	private static boolean glows(BufferedImage img, float[] uv) {
		// Inclusive texel range of the face's UV box: width 16 with u from 0.25 to 0.5 checks x
		// from 4 to 7; a zero-width box still checks one texel.
		float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
		for (int k = 0; k < 4; k++) {
			u0 = Math.min(u0, uv[k * 2]);
			u1 = Math.max(u1, uv[k * 2]);
			v0 = Math.min(v0, uv[k * 2 + 1]);
			v1 = Math.max(v1, uv[k * 2 + 1]);
		}
		int w = img.getWidth(), h = img.getHeight();
		int x0 = Math.max(0, (int) Math.floor(u0 * w)), x1 = Math.min(w - 1, (int) Math.ceil(u1 * w) - 1);
		int y0 = Math.max(0, (int) Math.floor(v0 * h)), y1 = Math.min(h - 1, (int) Math.ceil(v1 * h) - 1);
		for (int y = y0; y <= Math.max(y0, y1) && y < h; y++) {
			for (int x = x0; x <= Math.max(x0, x1) && x < w; x++) {
				if ((img.getRGB(x, y) >>> 24) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deja opacos los píxeles con alpha de al menos 128 y algo de brillo, y
	 * transparentes los demás.
	 */
	private static byte[] additiveToAlpha(byte[] png) {
		// Example: alpha 200 with RGB (5, 6, 7) has max 7 and turns transparent; alpha 255 with
		// (20, 0, 0) stays, fully opaque.
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
			if (src == null) {
				return png;
			}
			int w = src.getWidth(), h = src.getHeight();
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int argb = src.getRGB(x, y);
					int a = argb >>> 24;
					int max = Math.max((argb >> 16) & 0xFF, Math.max((argb >> 8) & 0xFF, argb & 0xFF));
					out.setRGB(x, y, a >= 128 && max >= 8 ? argb | 0xFF000000 : 0);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "png", bytes);
			return bytes.toByteArray();
		} catch (IOException | RuntimeException e) {
			return png; // una máscara rota no debe tirar abajo el GLB entero
		}
	}

	private int buildMaterial(MobModel.Material material, TextureSource src, MobModel model,
							  JsonArray images, JsonArray texturesJson, JsonArray materials, int tintArgb) {
		Integer texIndex = null;
		// blanco puro no tiñe
		boolean tinted = (tintArgb & 0xFFFFFF) != 0xFFFFFF;
		if (material.texture != null && src != null) {
			try {
				byte[] png = src.read(material.texture);
				// texturas de atlas: se recortan a los UV del material, reusando recortes previos
				if (png != null && png.length > 0 && material.texture.contains("/atlas/") && pendingUvBounds != null) {
					String clave = material.texture + Arrays.toString(pendingUvBounds);
					Recorte hecho = src.recorte(clave);
					if (hecho != null) {
						png = hecho.png();
						// materials.size() is the index this material gets when it is added at the
						// end, so the remap lands under the right glTF material.
						uvRemap.put(materials.size(), hecho.remap());
					} else {
						png = cropAtlas(png, pendingUvBounds, materials.size());
						// solo se guarda si hubo recorte
						float[] remap = uvRemap.get(materials.size());
						if (remap != null) {
							src.guardarRecorte(clave, new Recorte(png, remap));
						}
					}
				}
				// Tint comes before the emissive mask, so the glow mask is decoded from the
				// tinted, masked PNG that is also embedded.
				if (png != null && png.length > 0 && tinted) {
					png = tint(png, tintArgb);
				}
				if (png != null && png.length > 0 && material.emissive) {
					png = additiveToAlpha(png);
					glowMasks.put(materials.size(), decode(png));
				}
				if (png != null && png.length > 0) {
					// The PNG goes into the binary buffer as its own buffer view, with one image
					// and one texture per material using sampler 0.
					int view = bin.pushBytes(png);
					JsonObject img = new JsonObject();
					img.addProperty("bufferView", view);
					img.addProperty("mimeType", "image/png");
					img.addProperty("name", material.texture);
					images.add(img);

					JsonObject tex = new JsonObject();
					tex.addProperty("sampler", 0);
					tex.addProperty("source", images.size() - 1);
					texturesJson.add(tex);
					texIndex = texturesJson.size() - 1;
				}
			} catch (IOException e) {
				// A read failure only warns, and the material is written without a texture.
				model.warn("no se pudo leer la textura '" + material.texture + "': " + e.getMessage());
			}
		}

		JsonObject pbr = new JsonObject();
		if (texIndex != null) {
			JsonObject t = new JsonObject();
			t.addProperty("index", texIndex);
			pbr.add("baseColorTexture", t);
		}
		pbr.addProperty("metallicFactor", 0f);
		pbr.addProperty("roughnessFactor", 1f);

		JsonObject mat = new JsonObject();
		// Tinted variants get the colour as six hex digits, for example "_ff0000", so materials
		// per colour have distinct names.
		mat.addProperty("name", tinted
				? material.name + "_" + String.format("%06x", tintArgb & 0xFFFFFF) : material.name);
		mat.add("pbrMetallicRoughness", pbr);
		// Glint materials use BLEND, the others MASK with cutoff 0.5.
		if (material.glint) {
			// glint: violeta translúcido y emisivo
			JsonArray tint = new JsonArray();
			tint.add(0.55f);
			tint.add(0.30f);
			tint.add(1.0f);
			tint.add(0.35f);
			pbr.add("baseColorFactor", tint);
			JsonArray em = new JsonArray();
			em.add(0.35f);
			em.add(0.15f);
			em.add(0.7f);
			mat.add("emissiveFactor", em);
			if (texIndex != null) {
				JsonObject et = new JsonObject();
				et.addProperty("index", texIndex);
				mat.add("emissiveTexture", et);
			}
			glintMaterials.add(materials.size());
			mat.addProperty("alphaMode", "BLEND");
		} else {
			mat.addProperty("alphaMode", "MASK");
			mat.addProperty("alphaCutoff", 0.5f);
		}
		mat.addProperty("doubleSided", true);
		// JsonObject.add replaces an existing member, so on a material that is both glint and
		// emissive the white emissive factor wins.
		if (material.emissive) {
			JsonArray em = new JsonArray();
			em.add(1f);
			em.add(1f);
			em.add(1f);
			mat.add("emissiveFactor", em);
			if (texIndex != null) {
				JsonObject et = new JsonObject();
				et.addProperty("index", texIndex);
				mat.add("emissiveTexture", et);
			}
		}
		materials.add(mat);
		return materials.size() - 1;
	}

	private static byte[] pad(byte[] data, byte filler) {
		// Pads to a multiple of 4 as GLB chunks require: 10 bytes get two filler bytes.
		int rem = data.length % 4;
		if (rem == 0) {
			return data;
		}
		byte[] out = new byte[data.length + (4 - rem)];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int i = data.length; i < out.length; i++) {
			out[i] = filler;
		}
		return out;
	}

	private static int roundUp4(int n) {
		// Adding 3 and clearing the low two bits rounds up to a multiple of 4: 13 becomes 16, and
		// 16 stays 16.
		return (n + 3) & ~3;
	}

	private static float[] toFloats(List<Float> list) {
		float[] out = new float[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}

	private static int[] toInts(List<Integer> list) {
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}
}
