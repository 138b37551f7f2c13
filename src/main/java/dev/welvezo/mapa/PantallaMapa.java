package dev.welvezo.mapa;

import dev.welvezo.world.WorldRecorder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Mapa para elegir la zona a grabar arrastrando un rectangulo, con la columna de opciones de grabacion al lado. */
public final class PantallaMapa extends Screen {
    private static final int RADIO_POR_DEFECTO = 640;   // radio en bloques del mapa al abrirlo
    private static final int BLOQUES_POR_PIXEL = 2;     // resolucion de la imagen del mapa

    private MapaMundo mapa;
    private int lado;            // lado en pixeles del mapa
    private int origenX;
    private int origenY;
    /** Vista libre: que bloque del mundo cae en el centro del mapa y cuantos bloques cubre cada pixel de
     *  pantalla. La rueda hace zoom, el clic derecho mueve el mapa y el clic con la rueda encuadra todo. */
    private double centroX;
    private double centroZ;
    private double bloquesPorPantalla;
    private boolean vistaLista;  // ya se encuadro el mapa al abrir; despues se respeta el zoom del usuario
    private int arrastreX0;      // esquinas de la zona elegida, en bloques (pueden estar invertidas)
    private int arrastreZ0;
    private int arrastreX1;
    private int arrastreZ1;
    private boolean haySeleccion;
    private boolean arrastrando; // el arrastre actual esta marcando la zona
    private boolean paneando;    // el arrastre actual mueve el mapa con el boton derecho

    /** Un boton por nivel de detalle de DH; la franja bajo cada uno tiene el color de ese nivel en el mapa. */
    private final List<Button> botonesNivel = new ArrayList<>();
    private int colX; private int colY;   // columna de las opciones
    /** La firma con la que calcule lo que la escena se va a llevar (incluye que DH este prendido). */
    private String claveEfectivas;
    private java.util.Set<SeccionDh> efectivas = java.util.Collections.emptySet();

    /** Chunks que lleva la toma, releidos como mucho una vez por segundo. */
    private java.util.Set<Long> chunksToma = java.util.Set.of();
    private long tomaLeida;
    /** Boton de guardar y el aviso temporal que sale al apretarlo. */
    private Button guardarBoton;
    private String avisoGuardado;
    private long avisoHasta;

    public PantallaMapa() {
        super(Component.literal("WelveZo: zona a grabar"));
    }

    @Override
    protected void init() {
        // Must run before any control below reads an OpcionesGrabacion field for its starting
        // value.
        OpcionesGrabacion.asegurarLeido();
        // The map is built once per screen; a resize calls init again without rebuilding it.
        if (mapa == null) {
            mapa = MapaMundo.alrededorDelJugador(RADIO_POR_DEFECTO, BLOQUES_POR_PIXEL);
        }
        // init runs again on every resize and creates every widget anew, so the old buttons must
        // go.
        botonesNivel.clear();
        // Mapa cuadrado a la izquierda y la columna de opciones a la derecha; todo se recalcula en cada init.
        origenY = 36;
        // 320 is the options column and 36 is three 12-pixel margins. Example: 854x480 gives
        // min(436, 498) = 436, so the map sits beside the column.
        lado = Math.min(height - origenY - 8, width - 320 - 36);
        // Sin ancho para el mapa cuadrado al lado de la columna, el mapa se achica y se apila encima de esta.
        if (lado >= 120) {
            origenX = 12;
            colX = origenX + lado + 12;
            colY = origenY;
        } else {
            // Stacked layout: 284 leaves room for the column under the map, and the size never
            // drops below 64. Example: 400x400 first gives min(356, 44) = 44, then max(64,
            // min(116, 360)) = 116.
            lado = Math.max(64, Math.min(height - 284, width - 40));
            origenX = (width - lado) / 2;
            colX = width / 2 - 160;
            colY = origenY + lado + 6;
        }
        int yBotones = colY;
        addRenderableWidget(conAyuda(Button.builder(Component.literal("Usar esta zona"), b -> confirmar())
                .bounds(colX, yBotones, 150, 20).build(),
                "Encierra la grabacion en el rectangulo marcado.\nAfuera no se graba nada: ni bloques, ni terreno lejano, ni DH.\nRecorta, nunca agranda: te deja subir el detalle sin arrastrar kilometros.\nNo se guarda al cerrar el juego."));
        addRenderableWidget(conAyuda(Button.builder(Component.literal("Todo lo cargado"), b -> {
            Seleccion.limpiar();
            onClose();
        }).bounds(colX + 170, yBotones, 150, 20).build(),
                "Saca el recorte del mapa: vuelve a grabarse todo lo que entre\npor radio de detalle."));
        // Alto y Hondo se miden desde el suelo donde esta el jugador.
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX, yBotones + 24, 150, 20, "Alto",
                        OpcionesGrabacion.arriba, 8, 128,
                        v -> OpcionesGrabacion.arriba = v),
                "Bloques por ENCIMA del suelo donde estas.\nSubir: entran techos, copas de arboles y lo que vuela.\nBajar: mas liviano, pero corta las copas y los techos."));
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX + 170, yBotones + 24, 150, 20,
                        "Hondo", OpcionesGrabacion.abajo, 4, 128,
                        v -> OpcionesGrabacion.abajo = v),
                "Bloques por DEBAJO del suelo donde estas.\nSubir: entran cuevas, sotanos y el fondo de los lagos.\nBajar: saca mucho peso sin que se note (abajo es piedra).\nSi queda corto, donde el terreno baja quedan agujeros."));
        // Radio con bloques reales; al tope vale todo lo cargado.
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX, yBotones + 48, 320, 20,
                        "Detalle (bloques reales)", OpcionesGrabacion.radioDetalle,
                        16, OpcionesGrabacion.DETALLE_TODO,
                        v -> OpcionesGrabacion.radioDetalle = v,
                        v -> v >= OpcionesGrabacion.DETALLE_TODO
                                ? "Detalle: todo lo cargado (" + OpcionesGrabacion.todoLoCargado() + " bloques)"
                                : "Detalle (bloques reales): " + v + " bloques"),
                "Radio con bloques de VERDAD: textura real, arboles enteros, bloques de mods.\n"
                        + "Afuera va el terreno simplificado (si esta prendido, fila de abajo).\n"
                        + "Subir = calidad, y es lo que mas pesa (el costo va al cuadrado).\n"
                        + "Medido: 32 -> 275 secciones. 160 -> 2.205 y un archivo de 3 GB.\n"
                        + "Al tope: TODO lo que el juego tiene cargado (tu distancia de render).\n"
                        + "Tope de la toma: 6.000 secciones (welvezo.maxSecciones)."));
        // Terreno simplificado propio, de donde termina el Detalle hasta lo que el juego tiene cargado.
        addRenderableWidget(conAyuda(Button.builder(textoLod(), b -> {
            OpcionesGrabacion.lodPropio = !OpcionesGrabacion.lodPropio;
            b.setMessage(textoLod());
        }).bounds(colX, yBotones + 72, 320, 20).build(),
                "Terreno de color liso, sin texturas, desde donde termina el Detalle\n"
                        + "hasta donde el juego tiene cargado el mundo. No es DH: es de WelveZo.\n"
                        + "Prendido: el horizonte no queda cortado.\n"
                        + "Apagado: la escena termina donde terminan los bloques reales;\n"
                        + "cuanto terreno con textura va lo decide el Detalle de arriba."));
        Button dh = Button.builder(textoDh(), b -> {
            OpcionesGrabacion.incluirDh = !OpcionesGrabacion.incluirDh;
            b.setMessage(textoDh());
        }).bounds(colX, yBotones + 96, 320, 20).build();
        // The DH switch stays disabled when DH is not installed.
        dh.active = WorldRecorder.dhInstalado();
        addRenderableWidget(conAyuda(dh,
                "Si la escena se lleva el terreno lejano de Distant Horizons.\n"
                        + "Prendido: horizonte de cientos de bloques, en calidad de LOD.\n"
                        + "Apagado: el horizonte termina en tus chunks cargados. Pesa mucho menos y "
                        + "libera la memoria que usa la captura de DH."));
        // Hasta donde el terreno de DH lleva la textura del bloque; mas lejos, un color plano.
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX, yBotones + 120, 320, 20,
                        "Textura de DH hasta", OpcionesGrabacion.dhRadioTextura,
                        0, 1024,
                        v -> OpcionesGrabacion.dhRadioTextura = v),
                "Hasta donde el terreno de DH lleva la TEXTURA del bloque en vez\n"
                        + "de un color plano.\n"
                        + "Subir: se ve el pasto y la piedra en vez de verde liso, y suma caras.\n"
                        + "En 0: todo DH con color plano, lo mas liviano.\n"
                        + "Medido: 320 -> 10 de 139 tiles con textura. 476 -> 61 de 255."));
        // Un boton por cada nivel de DH, todos en una fila.
        int[] anchosDh = OpcionesGrabacion.ANCHOS_DH;
        // The row is split evenly. Example: 7 levels give 45 pixels each, and the - 2 below leaves
        // a gap between buttons.
        int ancho = 320 / anchosDh.length;
        for (int i = 0; i < anchosDh.length; i++) {
            int bit = i;
            Button nivel = Button.builder(textoNivel(i), b -> {
                // XOR toggles only this level's bit. bit is a per-iteration copy so the lambda
                // captures the right index.
                OpcionesGrabacion.dhNiveles ^= 1 << bit;
                b.setMessage(textoNivel(bit));
            }).bounds(colX + i * ancho, yBotones + 144, ancho - 2, 20).build();
            nivel.active = WorldRecorder.dhInstalado();
            addRenderableWidget(conAyuda(nivel, ayudaNivel(i)));
            botonesNivel.add(nivel);
        }
        // Limite de tiempo de la toma: un boton SI/NO y al lado el campo de segundos.
        EditBox segundos = new EditBox(font, colX + 171, yBotones + 169, 148, 18, Component.literal("Segundos"));
        segundos.setMaxLength(5);
        // Only up to five digits pass, and the empty string is allowed so the field can be
        // cleared.
        segundos.setFilter(valor -> valor.matches("[0-9]{0,5}"));
        segundos.setValue(String.valueOf(OpcionesGrabacion.segundosLimite));
        segundos.setHint(Component.literal("segundos").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        segundos.setResponder(valor -> {
            // An empty field leaves the last value. Five digits always fit in an int, and 99999
            // clamps to 36000.
            if (!valor.isEmpty()) {
                // Fuera de rango se recorta a 1..36000.
                OpcionesGrabacion.segundosLimite = Math.max(
                        OpcionesGrabacion.SEGUNDOS_MIN, Math.min(OpcionesGrabacion.SEGUNDOS_MAX, Integer.parseInt(valor)));
            }
        });
        segundos.setEditable(OpcionesGrabacion.limitarTiempo);
        segundos.active = OpcionesGrabacion.limitarTiempo;
        addRenderableWidget(conAyuda(Button.builder(textoLimite(), b -> {
            OpcionesGrabacion.limitarTiempo = !OpcionesGrabacion.limitarTiempo;
            b.setMessage(textoLimite());
            // The field follows the switch, both editable and active, the same way it did when
            // created.
            segundos.setEditable(OpcionesGrabacion.limitarTiempo);
            segundos.active = OpcionesGrabacion.limitarTiempo;
        }).bounds(colX, yBotones + 168, 150, 20).build(),
                "Si la toma de J (y la de solo mundo) termina sola.\n"
                        + "SI: se corta a los segundos del campo de al lado.\n"
                        + "NO: graba hasta que vuelvas a apretar la tecla.\n"
                        + "Los segundos son del juego: en el visor de Replay\n"
                        + "no corren mientras la repeticion esta en pausa."));
        addRenderableWidget(conAyuda(segundos,
                "Segundos que dura la toma si Limitar tiempo esta en SI\n"
                        + "(de 1 a 36000)."));
        // Guarda las opciones en disco; el tilde o la cruz del texto dicen si estan guardadas.
        // La zona elegida no se guarda.
        guardarBoton = Button.builder(textoGuardar(), b -> {
            String error = OpcionesGrabacion.guardar();
            avisoGuardado = error == null ? "Guardado" : "No se pudo guardar: " + error;
            // The notice shows for 4 seconds after the click.
            avisoHasta = net.minecraft.Util.getMillis() + 4000;
            b.setMessage(textoGuardar());
        }).bounds(colX, yBotones + 192, 320, 20).build();
        addRenderableWidget(conAyuda(guardarBoton,
                "Escribe estas opciones en config/welvezo2-grabacion.json.\n"
                        + "Sin apretarlo valen solo para esta partida.\n"
                        + "El tilde o la cruz dicen si lo que ves es lo que hay en disco.\n"
                        + "La zona del mapa no se guarda."));
        // Dos botones de apoyo, mitad y mitad.
        addRenderableWidget(new BotonConIcono(colX, yBotones + 216, 158, 18, Component.literal("YouTube"),
                ICONO_YOUTUBE, ConfirmLinkScreen.confirmLink(this, "https://www.youtube.com/@canal-ejemplo")));
        addRenderableWidget(new BotonConIcono(colX + 162, yBotones + 216, 158, 18, Component.literal("Ko-fi"),
                ICONO_KOFI, ConfirmLinkScreen.confirmLink(this, "https://ko-fi.com/canal-ejemplo")));
        // Si la columna no entra en la pantalla, se desplaza con la rueda.
        armarScrollColumna();
        Seleccion s = Seleccion.actual();
        // Only on the first init; later inits come from resizes and keep whatever the user has
        // dragged.
        if (s != null && !vistaLista) {
            arrastreX0 = s.chunkMinX * 16; arrastreZ0 = s.chunkMinZ * 16;
            // The stored zone is in chunks. Taking the first and last block of the corner chunks
            // gives back the same chunks once chunksSeleccionados shifts them by >> 4.
            arrastreX1 = s.chunkMaxX * 16 + 15; arrastreZ1 = s.chunkMaxZ * 16 + 15;
            haySeleccion = true;
        }
        // The view is fitted once. Later inits keep the user's zoom and pan.
        if (!vistaLista) { verTodo(); vistaLista = true; }
    }

    /** Encuadra en el mapa lo cargado, el mapa grande de la partida, los chunks de la toma y, si hay zona
     *  elegida, tambien el rectangulo de la zona. Es lo que hace el clic con la rueda. */
    private void verTodo() {
        int[] l = mapa.limites();
        int[] grande = MapaGrande.limitesDeEstaPartida();
        if (grande != null) {
            l[0] = Math.min(l[0], grande[0]); l[1] = Math.min(l[1], grande[1]);
            l[2] = Math.max(l[2], grande[2]); l[3] = Math.max(l[3], grande[3]);
        }
        for (long k : WorldRecorder.chunksDeLaToma()) {
            // A chunk key holds X in the high 32 bits and Z in the low 32; the int cast keeps only
            // the low half.
            int cx = (int) (k >> 32); int cz = (int) k;
            l[0] = Math.min(l[0], cx << 4); l[1] = Math.min(l[1], cz << 4);
            // The +16 makes this an exclusive edge in blocks, the same form mapa.limites() is
            // mixed with here.
            l[2] = Math.max(l[2], (cx << 4) + 16); l[3] = Math.max(l[3], (cz << 4) + 16);
        }
        if (haySeleccion) {
            l[0] = Math.min(l[0], Math.min(arrastreX0, arrastreX1));
            l[1] = Math.min(l[1], Math.min(arrastreZ0, arrastreZ1));
            // Drag corners are inclusive blocks, so +1 turns them into exclusive edges.
            l[2] = Math.max(l[2], Math.max(arrastreX0, arrastreX1) + 1);
            l[3] = Math.max(l[3], Math.max(arrastreZ0, arrastreZ1) + 1);
        }
        centroX = (l[0] + l[2]) / 2.0;
        centroZ = (l[1] + l[3]) / 2.0;
        // The 1.04 factor leaves a 4% border. The 0.25 floor keeps the scale above zero when
        // everything fits in one point. Example: 1280 blocks on a 436-pixel map is about 3.05
        // blocks per pixel.
        bloquesPorPantalla = Math.max(0.25, Math.max(l[2] - l[0], l[3] - l[1]) * 1.04 / lado);
    }

    /** Los tips aparecen tras dos segundos con el puntero sobre el control. */
    private static final java.time.Duration ESPERA_AYUDA = java.time.Duration.ofSeconds(2);

    private <T extends net.minecraft.client.gui.components.AbstractWidget> T conAyuda(T control, String ayuda) {
        control.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(ayuda)));
        control.setTooltipDelay(ESPERA_AYUDA);
        return control;
    }

    private static Component textoLod() {
        return Component.literal(OpcionesGrabacion.lodPropio
                ? "Terreno simplificado mas alla del detalle: SI"
                : "Terreno simplificado: NO (solo bloques reales)");
    }

    private static Component textoLimite() {
        return Component.literal(
                "Limitar tiempo: " + (OpcionesGrabacion.limitarTiempo ? "SI" : "NO"));
    }

    private static Component textoDh() {
        if (!WorldRecorder.dhInstalado()) return Component.literal("Distant Horizons: no esta instalado");
        return Component.literal(OpcionesGrabacion.incluirDh
                ? "Distant Horizons: SE EXPORTA el terreno lejano"
                : "Distant Horizons: NO se exporta (escena mas liviana)");
    }

    private static Component textoNivel(int bit) {
        int a = OpcionesGrabacion.ANCHOS_DH[bit];
        boolean va = (OpcionesGrabacion.dhNiveles >> bit & 1) != 0;
        boolean ultimo = bit == OpcionesGrabacion.ANCHOS_DH.length - 1;
        return Component.literal((ultimo ? a + "+" : a + "x" + a) + (va ? " ✔" : " ✖"));
    }

    private static String ayudaNivel(int bit) {
        int a = OpcionesGrabacion.ANCHOS_DH[bit];
        boolean ultimo = bit == OpcionesGrabacion.ANCHOS_DH.length - 1;
        String cual = ultimo ? "columnas de " + a + " bloques de ancho y todo lo mas grueso"
                : "columnas de " + a + "x" + a + " bloques";
        String donde = a <= 2 ? "Las CERCANAS, con mas detalle, y las unicas que se texturizan bien. "
                                + "Apagarlas deja el terreno como manchas de color."
                : a <= 8 ? "Distancia media: el relieve todavia se reconoce."
                : "El horizonte lejano. Apagarlas acorta la vista y aliviana mucho.";
        return "Terreno de DH en " + cual + ".\n" + donde + "\n"
                + "Tilde: ese nivel va a la escena. Cruz: se descarta." + (ultimo
                ? "\nApagado no se escapa ninguna columna gruesa." : "");
    }

    private static Component textoGuardar() {
        return Component.literal(
                OpcionesGrabacion.guardado()
                        ? "Opciones guardadas ✔ — valen para las proximas partidas"
                        : "Guardar opciones ✖ — ahora valen solo para esta partida");
    }

    private void confirmar() {
        // Without a zone the button does nothing and the screen stays open.
        if (!haySeleccion) return;
        int[] c = chunksSeleccionados();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Seleccion sel = new Seleccion(Seleccion.nombreDimension(mc.level), c[0], c[1], c[2], c[3]);
        Seleccion.fijar(sel);
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("Zona a grabar: " + sel
                    + "; alto " + OpcionesGrabacion.arriba + ", hondo " + OpcionesGrabacion.abajo
                    + (WorldRecorder.dhInstalado() ? (OpcionesGrabacion.incluirDh ? "; con Distant Horizons" : "; sin Distant Horizons") : "")), false);
        }
        onClose();
    }

    @Override
    public void removed() {
        // Runs however the screen goes (closed, replaced or left with the world). Set to null so a
        // second call does not release the map again; init builds a new one if the screen returns.
        if (mapa != null) { mapa.cerrar(); mapa = null; }
        super.removed();
    }

    // No pausa el juego mientras el mapa esta abierto.
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (dentro(mx, my)) {
            if (boton == 0) {
                arrastrando = true;
                haySeleccion = true;
                arrastreX0 = arrastreX1 = aMundoX(mx);
                arrastreZ0 = arrastreZ1 = aMundoZ(my);
                return true;
            }
            if (boton == 1) {                   // clic derecho: mover el mapa
                paneando = true;
                return true;
            }
            if (boton == 2) {                   // clic con la rueda: encuadrar todo lo cargado / la zona
                verTodo();
                return true;
            }
        }
        // Clicks outside the map, or other buttons, go to the widgets.
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int boton, double dx, double dy) {
        if (arrastrando) {
            // Clamped to the last pixel inside the map, so a drag past the edge stops the zone at
            // the visible border.
            arrastreX1 = aMundoX(Math.max(origenX, Math.min(origenX + lado - 1, mx)));
            arrastreZ1 = aMundoZ(Math.max(origenY, Math.min(origenY + lado - 1, my)));
            return true;
        }
        if (paneando) {
            // Subtracted so the map follows the pointer; pixels times scale gives blocks.
            centroX -= dx * bloquesPorPantalla;
            centroZ -= dy * bloquesPorPantalla;
            return true;
        }
        return super.mouseDragged(mx, my, boton, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int boton) {
        // Releasing any button ends both modes.
        arrastrando = false;
        paneando = false;
        return super.mouseReleased(mx, my, boton);
    }

    // La columna de opciones no entra entera: sus hijos se deslizan con una rueda. Se guarda el Y "natural"
    // de cada uno (donde queda con scroll 0) para desplazar SIN acumular error entre un scroll y el otro.
    private final java.util.Map<net.minecraft.client.gui.components.AbstractWidget, Integer> baseY = new java.util.LinkedHashMap<>();
    private int scrollCol;
    private int maxScrollCol;
    // Alto reservado para los textos que van debajo de los botones de la columna.
    private static final int ALTO_TEXTOS = 64;

    /** Mide cuanto cuelga la columna bajo el fondo de la pantalla y arma la rueda si no entra. */
    private void armarScrollColumna() {
        baseY.clear();
        int fondo = colY;
        for (net.minecraft.client.gui.components.events.GuiEventListener c : children()) {
            if (c instanceof net.minecraft.client.gui.components.AbstractWidget w
                    && w.getX() >= colX - 1 && w.getY() >= colY) {
                baseY.put(w, w.getY());
                fondo = Math.max(fondo, w.getY() + w.getHeight());
            }
        }
        // Example: column bottom 270 plus 64 for the texts is 334; at height 300 the overflow is
        // 334 - 296 = 38.
        maxScrollCol = Math.max(0, fondo + ALTO_TEXTOS - (height - 4));
        // Clamped so a resize that gives more room cannot leave the column scrolled past its new
        // end.
        scrollCol = Math.max(0, Math.min(scrollCol, maxScrollCol));   // tras cambiar de tamaño la ventana
        aplicarScrollColumna();
    }

    private void aplicarScrollColumna() {
        baseY.forEach((w, y0) -> {
            w.setY(y0 - scrollCol);
            // Los que quedan afuera no se dibujan ni se aprietan: un control cortado a la mitad a la
            // vista es peor que no verlo.
            w.visible = w.getY() >= colY && w.getY() + w.getHeight() <= height;
        });
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Columna: si la rueda cae sobre las opciones y hay recorrido, se mueven las opciones.
        if (maxScrollCol > 0 && scrollY != 0 && mx >= colX - 4 && mx <= colX + 324 && my >= colY) {
            // Only the sign of the wheel counts: 16 pixels per notch, and scrolling up lowers the
            // offset. The result stays inside 0..maxScrollCol.
            scrollCol = Math.max(0, Math.min(maxScrollCol, scrollCol - (int) Math.signum(scrollY) * 16));
            aplicarScrollColumna();
            return true;
        }
        // Mapa: zoom centrado en lo que tenes bajo el puntero.
        if (!dentro(mx, my) || scrollY == 0) return super.mouseScrolled(mx, my, scrollX, scrollY);
        // This is the world point under the pointer before the zoom. The centre is then moved so
        // the same point stays under the pointer afterwards.
        double wx = centroX + (mx - medioX()) * bloquesPorPantalla;
        double wz = centroZ + (my - medioY()) * bloquesPorPantalla;
        // Zoom acotado entre 0.125 y 256 bloques por pixel.
        double f = scrollY > 0 ? 0.8 : 1.25;
        bloquesPorPantalla = Math.max(0.125, Math.min(256.0, bloquesPorPantalla * f));
        centroX = wx - (mx - medioX()) * bloquesPorPantalla;
        centroZ = wz - (my - medioY()) * bloquesPorPantalla;
        return true;
    }

    private boolean dentro(double mx, double my) {
        return mx >= origenX && mx < origenX + lado && my >= origenY && my < origenY + lado;
    }

    private double medioX() { return origenX + lado / 2.0; }

    private double medioY() { return origenY + lado / 2.0; }

    /**
     * floor, not a plain cast, so negative positions round down: -0.5 becomes -1, not 0.
     */
    private int aMundoX(double mx) { return (int) Math.floor(centroX + (mx - medioX()) * bloquesPorPantalla); }

    private int aMundoZ(double my) { return (int) Math.floor(centroZ + (my - medioY()) * bloquesPorPantalla); }

    private int aPantallaX(double x) { return (int) Math.floor(medioX() + (x - centroX) / bloquesPorPantalla); }

    private int aPantallaY(double z) { return (int) Math.floor(medioY() + (z - centroZ) / bloquesPorPantalla); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float parcial) {
        // El texto del boton de guardar se refresca cada cuadro: dice si lo que se ve es lo que hay en disco.
        if (guardarBoton != null) {
            // Refreshed every frame because guardado() can change as soon as an option changes.
            guardarBoton.setMessage(textoGuardar());
        }
        super.render(g, mx, my, parcial);
        if (mapa == null) return;
        // Aviso de "guardado" que se apaga solo: confirma el clic sin quedarse para siempre.
        if (avisoGuardado != null && net.minecraft.Util.getMillis() < avisoHasta) {
            g.drawCenteredString(font, avisoGuardado, width / 2, height - 12,
                    avisoGuardado.startsWith("Guardado") ? 0x60E060 : 0xFF6060);
        }

        // Everything until disableScissor is clipped to the map square.
        g.enableScissor(origenX, origenY, origenX + lado, origenY + lado);
        g.fill(origenX, origenY, origenX + lado, origenY + lado, 0xFF0C0C10);   // fondo: lo sin datos
        dibujarMundoGrande(g);   // el fondo del mapa grande, bajo el terreno nuestro
        int tx0 = aPantallaX(mapa.x0);
        int tz0 = aPantallaY(mapa.z0);
        int tx1 = aPantallaX(mapa.x0 + (double) mapa.ancho * mapa.bloquesPorPixel);
        int tz1 = aPantallaY(mapa.z0 + (double) mapa.alto * mapa.bloquesPorPixel);
        // Skipped when zoomed out so far that the texture shrinks to nothing.
        if (tx1 > tx0 && tz1 > tz0) {
            g.blit(mapa.textura(), tx0, tz0, tx1 - tx0, tz1 - tz0,
                    0, 0, mapa.ancho, mapa.alto, mapa.ancho, mapa.alto);
        }
        // Secciones de DH por nivel, debajo de la toma, los chunks, la zona y el jugador.
        int[] porNivel = dibujarDh(g);
        dibujarToma(g);    // lo que grabara la toma
        dibujarChunks(g);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            int jx = aPantallaX(mc.player.getX());
            int jz = aPantallaY(mc.player.getZ());
            g.fill(jx - 2, jz - 2, jx + 2, jz + 2, 0xFFFF3030);
        }
        int[] c = null;
        if (haySeleccion) {
            c = chunksSeleccionados();
            int px0 = aPantallaX(c[0] * 16); int py0 = aPantallaY(c[1] * 16);
            // At least one pixel, so a zone stays visible at any zoom. (c[2] + 1) * 16 is the
            // exclusive edge of the last chunk.
            int px1 = Math.max(px0 + 1, aPantallaX((c[2] + 1) * 16));
            int py1 = Math.max(py0 + 1, aPantallaY((c[3] + 1) * 16));
            g.fill(px0, py0, px1, py1, 0x2055AAFF);
            g.renderOutline(px0, py0, px1 - px0, py1 - py0, 0xFF55AAFF);
        }
        g.disableScissor();
        g.renderOutline(origenX - 1, origenY - 1, lado + 2, lado + 2, 0xFF808080);
        // Franja bajo cada boton de nivel con el color de ese nivel: fuerte si va a la escena, tenue si no.
        // Solo se dibuja si el boton esta visible en la columna.
        for (int i = 0; i < botonesNivel.size(); i++) {
            Button b = botonesNivel.get(i);
            if (b.visible) {
                boolean va = (OpcionesGrabacion.dhNiveles >> i & 1) != 0;
                g.fill(b.getX(), b.getY() + b.getHeight(), b.getX() + b.getWidth(), b.getY() + b.getHeight() + 2,
                        (va ? 0xFF000000 : 0x50000000) | COLOR_NIVEL[i]);
            }
        }

        // Textos de la columna, recortados a ella y corridos con la rueda igual que los botones.
        int medio = colX + 160;
        g.enableScissor(colX - 4, colY, colX + 324, height);
        // Texts start under the last buttons (216 + 18) and move with the same offset as the
        // widgets.
        int y = colY + 244 - scrollCol;
        if (c != null) {
            int chunks = contar(c);
            g.drawCenteredString(font, chunks + " chunks tuyos \u00b7 "
                            + (c[2] - c[0] + 1) * 16 + "x" + (c[3] - c[1] + 1) * 16 + " bloques \u00b7 " + peso(chunks),
                    medio, y, 0xFFFFFF);
        } else {
            g.drawCenteredString(font, "Arrastra en el mapa para marcar la zona", medio, y, 0xAAAAAA);
        }
        // Cuantas secciones de DH se exportan, por nivel.
        y = dibujarCuentaDh(g, porNivel, medio, y + 14);
        // Aviso si el detalle pide mas que lo que el juego tiene cargado.
        int cargado = mc.options.getEffectiveRenderDistance() * 16;
        // 512 means everything loaded, so no warning at the top; render distance is in chunks,
        // hence * 16.
        if (OpcionesGrabacion.radioDetalle > cargado && OpcionesGrabacion.radioDetalle < OpcionesGrabacion.DETALLE_TODO) {
            g.drawCenteredString(font, "Ojo: detalle " + OpcionesGrabacion.radioDetalle + " > " + cargado
                    + " cargados (distancia de render)", medio, y, 0xFFC040);
        }
        g.disableScissor();
        if (scrollCol < maxScrollCol) {
            g.drawString(font, "\u25bc rueda: mas opciones",
                    colX + 320 - this.font.width("\u25bc rueda: mas opciones"), height - 10, 0xFFE070);
        }
        g.drawCenteredString(font, title, width / 2, 4, 0xFFFFFF);
        g.drawCenteredString(font, "verde: cargado ahora \u00b7 azul: lo que la toma lleva \u00b7 DH por nivel, fuerte = se exporta", width / 2, 14, 0x9090A0);
        g.drawString(font, "rueda: zoom \u00b7 der: mover \u00b7 clic rueda: ver todo", origenX, origenY - 10, 0x707080);
    }

    /** Pinta las secciones de DH con el color de su nivel: tenue el tile entero y fuerte la parte que la
     *  escena se lleva. Devuelve cuantas secciones se exportan POR NIVEL. */
    private int[] dibujarDh(GuiGraphics g) {
        int[] cuenta = new int[COLOR_NIVEL.length];
        Minecraft mc = Minecraft.getInstance();
        // Without a player the horizon is measured from the map centre.
        double jx = mc.player != null ? mc.player.getX() : centroX;
        double jz = mc.player != null ? mc.player.getZ() : centroZ;
        boolean conDh = OpcionesGrabacion.incluirDh;
        int[] c = haySeleccion ? chunksSeleccionados() : null;   // la zona recorta lo que la escena se lleva
        calcularEfectivas(jx, jz, c);
        for (SeccionDh t : mapa.tilesDh()) {
            // The level is the bit position of the column: 1 gives 0, 8 gives 3. max(1, ...) stops
            // a zero column from giving 32, and min clamps the result to the last colour.
            int nivel = Math.min(Integer.numberOfTrailingZeros(Math.max(1, t.columna())), COLOR_NIVEL.length - 1);
            int color = COLOR_NIVEL[nivel];
            // El area del tile recortada a la zona.
            int ix0 = t.x0(); int iz0 = t.z0();
            int ix1 = t.x0() + t.ancho(); int iz1 = t.z0() + t.ancho();
            if (c != null) {
                ix0 = Math.max(ix0, c[0] * 16); iz0 = Math.max(iz0, c[1] * 16);
                ix1 = Math.min(ix1, (c[2] + 1) * 16); iz1 = Math.min(iz1, (c[3] + 1) * 16);
            }
            boolean va = conDh && efectivas.contains(t);
            if (va) cuenta[nivel]++;
            // El tile ENTERO siempre, tenue.
            int px0 = aPantallaX(t.x0()); int py0 = aPantallaY(t.z0());
            int px1 = Math.max(px0 + 1, aPantallaX(t.x0() + t.ancho()));
            int py1 = Math.max(py0 + 1, aPantallaY(t.z0() + t.ancho()));
            // Tiles wholly outside the map square are skipped before any drawing.
            if (px1 <= origenX || py1 <= origenY || px0 >= origenX + lado || py0 >= origenY + lado) continue;
            g.fill(px0, py0, px1, py1, 0x18000000 | color);
            // A discarded tile, or one whose area inside the zone is empty, gets only the faint
            // fill.
            if (!va || ix0 >= ix1 || iz0 >= iz1) continue;   // descartado o fuera de la zona
            // Lo que va a la escena, fuerte.
            int qx0 = aPantallaX(ix0); int qy0 = aPantallaY(iz0);
            int qx1 = Math.max(qx0 + 1, aPantallaX(ix1));
            int qy1 = Math.max(qy0 + 1, aPantallaY(iz1));
            g.fill(qx0, qy0, qx1, qy1, 0x48000000 | color);
            // The outline is drawn only when the box is at least 4 pixels on a side.
            if (qx1 - qx0 >= 4 && qy1 - qy0 >= 4) g.renderOutline(qx0, qy0, qx1 - qx0, qy1 - qy0, 0xC0000000 | color);
        }
        return cuenta;
    }

    /** Calcula las secciones de DH que la escena se lleva: niveles elegidos, dentro del horizonte de DH,
     *  dentro de la zona y con alguna celda que no tape un nivel mas fino. Se reusa mientras no cambie la
     *  firma (DH, niveles, zona y chunk del jugador). */
    private void calcularEfectivas(double jx, double jz, int[] c) {
        // The key joins the DH switch, the level mask, the chunk zone and the player's chunk;
        // while it stays the same the earlier set is reused, so the work below runs only when one
        // of those changes. Flooring before >> 4 keeps negative coordinates in the right chunk: x
        // = -0.5 gives chunk -1.
        String clave = OpcionesGrabacion.incluirDh + "/" + OpcionesGrabacion.dhNiveles + "/"
                + (c == null ? "-" : c[0] + "," + c[1] + "," + c[2] + "," + c[3]) + "/"
                + ((int) Math.floor(jx) >> 4) + "," + ((int) Math.floor(jz) >> 4);
        if (clave.equals(claveEfectivas)) return;
        claveEfectivas = clave;
        // The selection itself is shared with the DH export (DhLodPuente.volcar).
        java.util.Set<SeccionDh> out = SeccionDh.efectivas(mapa.tilesDh(), jx, jz, WorldRecorder.HORIZONTE_DH, c);
        efectivas = out;
        // Depuracion: con `-Dwelvezo.mapa.dhJson=ruta` escribe un JSON con cada seccion
        // (`x,z,ancho,nivel,se_exporta,celdas`).
        String volcado = System.getProperty("welvezo.mapa.dhJson");
        // Nothing is written unless the property is set. Write errors are only logged.
        if (volcado != null) {
            StringBuilder json = new StringBuilder("[");
            for (SeccionDh t : mapa.tilesDh()) {
                // A comma goes before every entry but the first; the builder starts with "[", so a
                // length of 1 means empty.
                json.append(json.length() > 1 ? "," : "").append('[').append(t.x0()).append(',').append(t.z0())
                        .append(',').append(t.ancho()).append(',').append(t.columna()).append(',')
                        .append(out.contains(t) ? 1 : 0).append(',').append(t.celdas().length).append(']');
            }
            try { java.nio.file.Files.writeString(java.nio.file.Path.of(volcado), json.append(']')); }
            catch (java.io.IOException e) {
                dev.welvezo.WelveZo.LOG.warn("no se pudo volcar las secciones de DH del mapa", e);
            }
        }
    }

    /** Escribe cuantas secciones de DH se exportan, en total y por nivel. Devuelve la Y siguiente. */
    private int dibujarCuentaDh(GuiGraphics g, int[] porNivel, int medio, int y) {
        if (!WorldRecorder.dhInstalado()) return y;
        if (!OpcionesGrabacion.incluirDh) {
            g.drawCenteredString(font, "DH apagado: no se exporta nada de DH", medio, y, 0xAAAAAA);
            return y + 14;
        }
        int total = 0;
        for (int n : porNivel) total += n;
        g.drawCenteredString(font, total == 0 ? "DH que se exporta: nada"
                : "DH que se exporta: " + total + " secciones", medio, y, 0xFFFFFF);
        // With nothing exported the per-level line is left out, so the next Y moves by one line
        // instead of two.
        if (total == 0) return y + 14;
        net.minecraft.network.chat.MutableComponent linea = Component.empty();
        boolean primero = true;
        for (int i = 0; i < porNivel.length; i++) {
            if (porNivel[i] == 0) continue;
            int a = OpcionesGrabacion.ANCHOS_DH[i];
            String nombre = i == porNivel.length - 1 ? a + "+" : a + "x" + a;
            final int col = COLOR_NIVEL[i];
            linea.append(Component.literal((primero ? "" : " \u00b7 ")
                    + nombre + " " + porNivel[i]).withStyle(s -> s.withColor(col)));
            primero = false;
        }
        g.drawCenteredString(font, linea, medio, y + 12, 0xFFFFFF);
        return y + 28;
    }

    /** Cada nivel de DH con su color: la misma paleta en el mapa, en la cuenta y bajo los botones, para
     *  que se reconozcan de un vistazo. */
    private static final int[] COLOR_NIVEL = {
            0x40E0FF,
            0x40E060,
            0xFFE040,
            0xFF9020,
            0xFF4040,
            0xFF50D0,
            0x9070FF,
    };

    /** Pinta las regiones del mapa grande de la partida que caen en la vista. */
    private void dibujarMundoGrande(GuiGraphics g) {
        for (MapaGrande.Region r : MapaGrande.visibles(aMundoX(origenX), aMundoZ(origenY),
                aMundoX(origenX + lado), aMundoZ(origenY + lado), 4)) {
            // Regions are 512 blocks on a side, and the whole 256x256 texture is stretched over
            // that square.
            int rx0 = aPantallaX(r.rx * 512.0); int rz0 = aPantallaY(r.rz * 512.0);
            int rx1 = aPantallaX((r.rx + 1) * 512.0); int rz1 = aPantallaY((r.rz + 1) * 512.0);
            if (rx1 <= rx0 || rz1 <= rz0) continue;
            g.blit(r.id, rx0, rz0, rx1 - rx0, rz1 - rz0, 0, 0, 256, 256, 256, 256);
        }
    }

    private void dibujarToma(GuiGraphics g) {
        long ahora = net.minecraft.Util.getMillis();
        // tomaLeida starts at 0, so the first frame always reads the chunks; after that at most
        // once per second.
        if (ahora - tomaLeida > 1000) { tomaLeida = ahora; chunksToma = WorldRecorder.chunksDeLaToma(); }
        for (long k : chunksToma) {
            int cx = (int) (k >> 32); int cz = (int) k;
            int px0 = aPantallaX(cx * 16); int py0 = aPantallaY(cz * 16);
            int px1 = Math.max(px0 + 1, aPantallaX(cx * 16 + 16));
            int py1 = Math.max(py0 + 1, aPantallaY(cz * 16 + 16));
            if (px1 <= origenX || py1 <= origenY || px0 >= origenX + lado || py0 >= origenY + lado) continue;
            g.fill(px0, py0, px1, py1, 0x604080FF);
        }
    }

    /** Contorno de los chunks con datos capturados, para elegir el recorte de la zona a ojo. */
    private void dibujarChunks(GuiGraphics g) {
        int cx0 = mapa.x0 >> 4;
        int cz0 = mapa.z0 >> 4;
        int cx1 = (mapa.x0 + mapa.ancho * mapa.bloquesPorPixel) >> 4;
        int cz1 = (mapa.z0 + mapa.alto * mapa.bloquesPorPixel) >> 4;
        int verde = 0xFF30D030;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                if (!mapa.hayDatos(cx, cz)) continue;
                int px0 = aPantallaX(cx * 16);
                int py0 = aPantallaY(cz * 16);
                int px1 = Math.max(px0 + 1, aPantallaX(cx * 16 + 16));
                int py1 = Math.max(py0 + 1, aPantallaY(cz * 16 + 16));
                if (px1 <= origenX || py1 <= origenY || px0 >= origenX + lado || py0 >= origenY + lado) continue;
                // An edge is drawn only where the neighbour has no data, so the green line
                // outlines the data area, not each chunk.
                if (!mapa.hayDatos(cx - 1, cz)) g.fill(px0, py0, px0 + 1, py1, verde);
                if (!mapa.hayDatos(cx + 1, cz)) g.fill(px1 - 1, py0, px1, py1, verde);
                if (!mapa.hayDatos(cx, cz - 1)) g.fill(px0, py0, px1, py0 + 1, verde);
                if (!mapa.hayDatos(cx, cz + 1)) g.fill(px0, py1 - 1, px1, py1, verde);
            }
        }
    }

    private int contar(int[] c) {
        int conDatos = 0;
        for (int cx = c[0]; cx <= c[2]; cx++) {
            for (int cz = c[1]; cz <= c[3]; cz++) {
                if (mapa.hayDatos(cx, cz)) conDatos++;
            }
        }
        return conDatos;
    }

    /** Peso aproximado de la zona segun cuantos chunks con datos tiene. */
    private static String peso(int chunks) {
        return chunks >= 400 ? "pesado" : chunks >= 150 ? "medio" : "liviano";
    }

    /** La zona en chunks, normalizada para que las esquinas puedan arrastrarse en cualquier direccion. */
    private int[] chunksSeleccionados() {
        // >> 4 floors negatives: block -1 is in chunk -1.
        return new int[] {
                Math.min(arrastreX0, arrastreX1) >> 4, Math.min(arrastreZ0, arrastreZ1) >> 4,
                Math.max(arrastreX0, arrastreX1) >> 4, Math.max(arrastreZ0, arrastreZ1) >> 4 };
    }

    /** Un deslizador de valores enteros entre min y max que muestra el valor en bloques. */
    private static final class DeslizadorBloques extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final String etiqueta;
        private final int min;
        private final int max;
        private final java.util.function.IntConsumer alCambiar;
        // Texto opcional para el valor: el deslizador de Detalle lo usa para anunciar el modo "todo lo
        // cargado". Sin el, se muestra la etiqueta y el valor en bloques.
        private final java.util.function.IntFunction<String> texto;

        DeslizadorBloques(int x, int y, int ancho, int alto, String etiqueta, int bloques, int min, int max,
                          java.util.function.IntConsumer alCambiar) {
            this(x, y, ancho, alto, etiqueta, bloques, min, max, alCambiar, null);
        }

        DeslizadorBloques(int x, int y, int ancho, int alto, String etiqueta, int bloques, int min, int max,
                          java.util.function.IntConsumer alCambiar, java.util.function.IntFunction<String> texto) {
            super(x, y, ancho, alto, Component.empty(),
                    (double) (Math.min(bloques, max) - min) / (max - min));
            this.etiqueta = etiqueta;
            this.min = min;
            this.max = max;
            this.alCambiar = alCambiar;
            this.texto = texto;
            // The super constructor gets an empty message, so the real text is set here.
            updateMessage();
        }

        private int valor() {
            // Rounded back: 8 + 0.467 * 120 gives 64.
            return (int) Math.round(min + value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(
                    texto != null ? texto.apply(valor()) : (etiqueta + ": " + valor() + " bloques")));
        }

        @Override
        protected void applyValue() {
            alCambiar.accept(valor());
        }
    }

    // Iconos de los botones de apoyo.
    private static final net.minecraft.resources.ResourceLocation ICONO_YOUTUBE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("welvezo2", "textures/gui/youtube.png");
    private static final net.minecraft.resources.ResourceLocation ICONO_KOFI =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("welvezo2", "textures/gui/kofi.png");

    /** Boton con el logo a la izquierda del texto. */
    private static final class BotonConIcono extends Button {
        private final net.minecraft.resources.ResourceLocation icono;

        BotonConIcono(int x, int y, int ancho, int alto, Component texto,
                      net.minecraft.resources.ResourceLocation icono, OnPress alApretar) {
            super(x, y, ancho, alto, texto, alApretar, DEFAULT_NARRATION);
            this.icono = icono;
            setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    Component.translatable("welvezo.apoyo.boton_ayuda")));
        }

        @Override
        protected void renderWidget(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float parcial) {
            super.renderWidget(g, mx, my, parcial);
            // El icono ocupa el alto del boton menos el margen.
            int lado = getHeight() - 4;
            // Blending is turned on only for the icon, so its transparent pixels show the button
            // underneath.
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            g.blit(icono, getX() + 4, getY() + 2, lado, lado, 0, 0, 32, 32, 32, 32);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        }

        @Override
        public void renderString(net.minecraft.client.gui.GuiGraphics g,
                                 net.minecraft.client.gui.Font font, int color) {
            // Texto centrado en el hueco que queda despues del icono.
            renderScrollingString(g, font, getMessage(), getX() + getHeight() + 2, getY(),
                    getX() + getWidth() - 2, getY() + getHeight(), color);
        }
    }
}
