/*
 * Lets the player choose which recorded entities go into the scene export, grouped by entity type.
 * The constructor takes the candidates from `lotes`, groups them by registry key (players share
 * one extra key) and orders the groups. `armarFilas` flattens the groups into `filas`, a mixed
 * list of type keys and tracks, and both `mouseClicked` and `render` index that list through
 * `scroll`. The choice is stored only as the exclusion set `fuera`. `exportar` passes a copy of it
 * to `lotes.elegir` and opens `PantallaExportando`.
 */
package dev.welvezo.mapa;

import dev.welvezo.WelveZo;
import dev.welvezo.world.ExportPorLotes;
import dev.welvezo.world.WorldRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Pantalla para elegir que criaturas de la toma se exportan con la escena,
 * agrupadas por tipo (muchas del mismo tipo se resuelven como un tipo, no como
 * una fila cada una). Por defecto todas vienen tildadas.
 */
public final class PantallaElegirMobs extends Screen {

    /**
     * Row height in pixels, shared by hit testing in `mouseClicked`, drawing in `render`,
     * `visibles` and `clicEnFila`, so these always agree on which row sits under a given y.
     */
    private static final int ALTO_FILA = 12;

    private final ExportPorLotes lotes;
    /** Cada tipo con sus entidades: jugadores primero, despues de mas instancias a menos. */
    private final Map<String, List<WorldRecorder.EntityTrack>> porTipo = new LinkedHashMap<>();
    /**
     * Display name for each type key, taken from the first entity of that type met while grouping.
     */
    private final Map<String, Component> nombreTipo = new LinkedHashMap<>();
    /** Quienes NO se exportan: vacio al arrancar, asi el estado natural es "todas". */
    private final Set<WorldRecorder.EntityTrack> fuera =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Los tipos y, debajo, sus entidades cuando el tipo esta desplegado.
     */
    private final List<Object> filas = new ArrayList<>();
    /**
     * Type keys whose entities are hidden; a type that is absent here is shown expanded.
     */
    private final Set<String> plegados = new HashSet<>();
    /**
     * On a type row, a click whose x is less than `listaX0 + 12` folds or unfolds the type instead
     * of toggling its checkbox.
     */
    private static final int ANCHO_FLECHA = 12;

    /**
     * Number of candidates, fixed at construction; the count still selected is computed as `total
     * - fuera.size()`.
     */
    private int total;
    /**
     * Index in `filas` of the first row drawn at the top of the list.
     */
    private int scroll;
    /**
     * List bounds, set in `init` from the current screen size.
     */
    private int listaY0;
    private int listaY1;
    private int listaX0;
    private int listaX1;
    private Button exportarBoton;
    /**
     * Set by the first `exportar` call that needs confirmation; `boton` clears it, but folding and
     * row clicks leave it set.
     */
    private boolean confirmando;
    /**
     * Once set it stays set, so the next click on Cancel really cancels.
     */
    private boolean cancelando;

    public PantallaElegirMobs(ExportPorLotes lotes) {
        super(Component.literal("WelveZo: que mobs van a la escena"));
        this.lotes = lotes;

        List<WorldRecorder.EntityTrack> todas = lotes.candidatas();
        this.total = todas.size();

        Map<String, List<WorldRecorder.EntityTrack>> agrupadas = new LinkedHashMap<>();
        for (WorldRecorder.EntityTrack tr : todas) {
            // "#jugador" no choca con ningun tipo real (no tiene namespace).
            String tipo = tr.entity instanceof Player
                    ? "#jugador"
                    : BuiltInRegistries.ENTITY_TYPE.getKey(tr.entity.getType()).toString();
            agrupadas.computeIfAbsent(tipo, k -> new ArrayList<>()).add(tr);
            nombreTipo.putIfAbsent(tipo, tr.entity instanceof Player
                    ? Component.literal("Jugadores")
                    : tr.entity.getType().getDescription());
        }
        // Jugadores primero, despues los mas abundantes.
        List<String> orden = new ArrayList<>(agrupadas.keySet());
        // `#jugador` always sorts first; the remaining types sort by descending count, e.g. 5
        // zombies before 2 cows.
        orden.sort((a, b) -> a.equals("#jugador") ? -1 : b.equals("#jugador") ? 1
                : Integer.compare(agrupadas.get(b).size(), agrupadas.get(a).size()));
        for (String t : orden) porTipo.put(t, agrupadas.get(t));

        // Arranca con todos los tipos plegados.
        plegados.addAll(porTipo.keySet());
        // This runs before `init`, while the list bounds are still zero, so `visibles` returns 1
        // and `scroll` clamps to 0.
        armarFilas();
    }

    /** Recompone el renglon scrolleable: tipo seguido de su hilera si esta abierto. */
    private void armarFilas() {
        filas.clear();
        porTipo.forEach((t, l) -> {
            filas.add(t);
            if (!plegados.contains(t)) filas.addAll(l);
        });
        // Keeps the last page full; e.g. with 30 rows and 20 visible, `scroll` cannot exceed 10,
        // and it drops back when a fold shortens the list.
        scroll = Math.max(0, Math.min(scroll, filas.size() - visibles()));
    }

    /**
     * `true` collapses every type and `false` expands them all; the exclusion set is not touched.
     */
    private void plegarTodos(boolean plegar) {
        plegados.clear();
        if (plegar) plegados.addAll(porTipo.keySet());
        armarFilas();
    }

    @Override
    protected void init() {
        // The list is at most 340 px wide and centred, with at least 10 px of margin on each side;
        // its bottom stops above the three button rows.
        listaX0 = Math.max(10, width / 2 - 170);
        listaX1 = Math.min(width - 10, width / 2 + 170);
        listaY0 = 48;
        listaY1 = height - 82;

        // Selection buttons sit at this y, the fold buttons 24 px above it, and Export/Cancel 24
        // px below it.
        int y = height - 50;
        int x = width / 2 - 160;
        addRenderableWidget(Button.builder(Component.literal("Todos"), b -> {
            fuera.clear();
            boton("Todos");
        }).bounds(x, y, 76, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Ninguno"), b -> {
            fuera.clear();
            // Excludes every track of every type.
            porTipo.values().forEach(fuera::addAll);
            boton("Ninguno");
        }).bounds(x + 81, y, 76, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Solo jugadores"), b -> {
            soloJugadores();
            boton("Solo jugadores");
        }).bounds(x + 162, y, 158, 20).build());

        // The fold buttons do not go through `boton`, so they neither log nor reset the pending
        // export confirmation.
        addRenderableWidget(Button.builder(Component.literal("▼ Desplegar todo"), b -> plegarTodos(false))
                .bounds(x, y - 24, 158, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▶ Plegar todo"), b -> plegarTodos(true))
                .bounds(x + 162, y - 24, 158, 20).build());

        // The reference is kept so that `render` can rewrite the label every frame.
        exportarBoton = addRenderableWidget(Button.builder(textoExportar(), b -> exportar())
                .bounds(x, y + 24, 236, 20).build());
        addRenderableWidget(Button.builder(textoCancelar(), b -> {
            // The first click only arms the button and relabels it; the second click cancels the
            // batch and closes the screen.
            if (!cancelando) {
                // Dos clics para cancelar, como en la otra pantalla.
                cancelando = true;
                b.setMessage(textoCancelar());
                return;
            }
            WelveZo.LOG.info("mobs: el usuario cancelo la exportacion");
            lotes.cancelar();
            Minecraft.getInstance().setScreen(null);
        }).bounds(x + 240, y + 24, 80, 20).build());
    }

    /**
     * Deja tildados solo los jugadores.
     */
    public void soloJugadores() {
        fuera.clear();
        // Every type except the player key goes into `fuera`; this method does not reset
        // `confirmando`, the button handler does that through `boton`.
        porTipo.forEach((t, l) -> { if (!t.equals("#jugador")) fuera.addAll(l); });
    }

    /**
     * Simula un clic sobre la fila de indice dado, en la flecha o en la casilla.
     */
    public void clicEnFila(int fila, boolean enFlecha) {
        // `fila` is counted from the top of the visible list, because `mouseClicked` adds `scroll`
        // itself. The arrow x (`listaX0 + 4`) falls inside `ANCHO_FLECHA`, and `listaX0 + 32`
        // falls past it. For example, `fila` 2 clicks at `listaY0 + 30`, the middle of the third
        // visible row.
        double mx = listaX0 + (enFlecha ? ANCHO_FLECHA / 2 - 2 : 16 + 16);
        mouseClicked(mx, listaY0 + fila * ALTO_FILA + ALTO_FILA / 2.0, 0);
    }

    /** Cantidad de tipos distintos y de filas armadas. */
    public int tipos() { return porTipo.size(); }
    public int filas() { return filas.size(); }

    /**
     * Clears any pending export confirmation, because the selection has just changed in bulk, and
     * logs how many remain selected.
     */
    private void boton(String cual) {
        confirmando = false;
        WelveZo.LOG.info("mobs: boton {} ({} de {} quedan tildados)",
                cual, total - fuera.size(), total);
    }

    private Component textoCancelar() {
        return cancelando
                ? Component.literal("Seguro?").withStyle(ChatFormatting.RED)
                : Component.literal("Cancelar");
    }

    /**
     * Si queda afuera mas de la mitad, pide un segundo clic antes de exportar.
     */
    public void exportar() {
        // Asks for confirmation only when more than half are excluded and there are at least two
        // candidates. For example, with total 10, 6 excluded gives 12 > 10, so it asks; 5 excluded
        // gives 10 > 10, which is false, so it exports at once.
        if (!confirmando && total > 1 && fuera.size() * 2 > total) {
            confirmando = true;
            WelveZo.LOG.info("mobs: se pide confirmar, {} de {} afuera", fuera.size(), total);
            return;
        }
        WelveZo.LOG.info("mobs: exportar con {} de {} tildados", total - fuera.size(), total);
        // Passes a copy of the excluded tracks, not the tracks that were chosen.
        lotes.elegir(new ArrayList<>(fuera));
        Minecraft.getInstance().setScreen(new PantallaExportando(lotes));
    }

    private Component textoExportar() {
        int van = total - fuera.size();
        if (confirmando) {
            return Component.literal("Quedan afuera " + fuera.size() + " de " + total
                    + ": clic otra vez para exportar").withStyle(ChatFormatting.YELLOW);
        }
        // When the count is 0 the label says that only the world is exported.
        return Component.literal(van == 0 ? "Exportar sin mobs (solo el mundo)"
                : "Exportar " + van + (van == 1 ? " mob" : " mobs") + " de " + total);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // se sale por Exportar o Cancelar, igual que la otra pantalla
    }

    private int visibles() {
        // At least 1, so the scroll clamps and the row loop still work before the bounds are laid
        // out.
        return Math.max(1, (listaY1 - listaY0) / ALTO_FILA);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, filas.size() - visibles());
        // Each wheel event moves 3 rows, whatever its magnitude. A positive `sy` (scrolling up)
        // lowers `scroll`.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy) * 3));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        // Only left clicks inside the list are handled here; everything else goes to `super`, so
        // the buttons keep working.
        if (boton != 0 || mx < listaX0 || mx >= listaX1 || my < listaY0 || my >= listaY1) {
            return super.mouseClicked(mx, my, boton);
        }
        // Adds the visible row under the cursor to `scroll` to get the index in `filas`.
        int i = scroll + (int) ((my - listaY0) / ALTO_FILA);
        if (i < 0 || i >= filas.size()) return super.mouseClicked(mx, my, boton);
        Object f = filas.get(i);

        // La flecha pliega/despliega el tipo sin tocar su tilde, como en tree-views.
        if (f instanceof String tipo && mx < listaX0 + ANCHO_FLECHA) {
            // `remove` returns false when the type was expanded, so the type is added back and
            // becomes collapsed.
            if (!plegados.remove(tipo)) plegados.add(tipo);
            armarFilas();
            return true;
        }
        if (f instanceof String tipo) {
            // Clic en el tipo: si todos estan afuera los vuelve, si no los saca a todos.
            List<WorldRecorder.EntityTrack> l = porTipo.get(tipo);
            // A type where some tracks are excluded and some are not counts as not all out, so one
            // click excludes the whole type.
            boolean todosAfuera = l.stream().allMatch(fuera::contains);
            if (todosAfuera) l.forEach(fuera::remove); else fuera.addAll(l);
        } else {
            WorldRecorder.EntityTrack tr = (WorldRecorder.EntityTrack) f;
            // Toggles one entity: if it was excluded it goes back in, otherwise it is excluded.
            if (!fuera.remove(tr)) fuera.add(tr);
        }
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // The label is refreshed every frame, because `fuera` and `confirmando` change from many
        // places.
        if (exportarBoton != null) exportarBoton.setMessage(textoExportar());
        super.render(g, mx, my, partial);

        int cx = width / 2;
        g.drawCenteredString(font, title, cx, 8, 0xFFFFFF);
        g.drawCenteredString(font,
                "Tildado = se exporta. Clic en la casilla para sacarlo; en el tipo, todos. La flecha pliega el tipo.",
                cx, 20, 0xA0A0A0);
        // Estado de la exportacion que corre de fondo.
        ExportPorLotes.Etapa e = lotes.etapa();
        // `lotes` keeps exporting the world in the background; `ELIGIENDO` means that export has
        // finished and only the mobs are pending.
        String atras = e == ExportPorLotes.Etapa.ELIGIENDO
                ? "El mundo ya esta exportado: solo faltan los mobs"
                : "Exportando el mundo mientras elegis: " + e.texto;
        g.drawCenteredString(font, atras, cx, 32, 0x70A0E0);

        g.fill(listaX0 - 2, listaY0 - 2, listaX1 + 2, listaY1 + 2, 0x80000000);
        // Clips the row drawing to the list rectangle.
        g.enableScissor(listaX0, listaY0, listaX1, listaY1);
        int n = visibles();
        // Draws at most `n` rows from `scroll`, and stops early at the end of `filas`.
        for (int k = 0; k < n && scroll + k < filas.size(); k++) {
            Object f = filas.get(scroll + k);
            int y = listaY0 + k * ALTO_FILA;
            boolean encima = mx >= listaX0 && mx < listaX1 && my >= y && my < y + ALTO_FILA;
            if (encima) g.fill(listaX0, y, listaX1, y + ALTO_FILA, 0x30FFFFFF);

            if (f instanceof String tipo) {
                List<WorldRecorder.EntityTrack> l = porTipo.get(tipo);
                // The excluded count sets the type checkbox: 0 gives checked, all gives unchecked,
                // anything in between gives mixed.
                long afuera = l.stream().filter(fuera::contains).count();
                boolean sobreFlecha = encima && mx < listaX0 + ANCHO_FLECHA;
                // La flecha se resalta con el puntero encima.
                g.drawString(font, plegados.contains(tipo) ? "▶" : "▼", listaX0 + 2, y + 2,
                        sobreFlecha ? 0xFFFFFF : 0xA0A0A0, false);
                // The type checkbox sits just past the arrow; entity rows below are indented a
                // further 12 px.
                casilla(g, listaX0 + ANCHO_FLECHA + 2, y + 1,
                        afuera == 0 ? 1 : afuera == l.size() ? 0 : 2);
                g.drawString(font, Component.empty().append(nombreTipo.get(tipo))
                                .append(" (" + (l.size() - afuera) + " de " + l.size() + ")"),
                        listaX0 + ANCHO_FLECHA + 16, y + 2, 0xFFE080);
            } else {
                WorldRecorder.EntityTrack tr = (WorldRecorder.EntityTrack) f;
                boolean va = !fuera.contains(tr);
                casilla(g, listaX0 + ANCHO_FLECHA + 14, y + 1, va ? 1 : 0);
                g.drawString(font, nombre(tr), listaX0 + ANCHO_FLECHA + 28, y + 2,
                        va ? 0xFFFFFF : 0x808080);
            }
        }
        g.disableScissor();

        // The scrollbar height is proportional to the visible share, with a 10 px minimum. For
        // example, with `alto` 240, `n` 20 and 40 rows, `barra` is 120, and `scroll` 10 of a
        // maximum of 20 puts it at `listaY0 + 60`.
        if (filas.size() > n) {
            int alto = listaY1 - listaY0;
            int barra = Math.max(10, alto * n / filas.size());
            int yb = listaY0 + (alto - barra) * scroll / Math.max(1, filas.size() - n);
            g.fill(listaX1 - 3, yb, listaX1, yb + barra, 0xFFA0A0A0);
        }
    }

    /** Estado: 1 tildada, 0 destildada, 2 mixta (algunas si, otras no). */
    private void casilla(GuiGraphics g, int x, int y, int estado) {
        g.fill(x, y, x + 10, y + 10, 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + 9, y + 9, 0xFF202020);
        if (estado == 1) {
            g.drawString(font, "✔", x + 1, y + 1, 0x60E060, false);
        } else if (estado == 2) {
            g.fill(x + 3, y + 4, x + 7, y + 6, 0xFFE0C040);
        }
    }

    private Component nombre(WorldRecorder.EntityTrack tr) {
        // The time between the first and last entries of `times`, or 0 when the list is empty.
        float dura = tr.times.isEmpty() ? 0
                : tr.times.get(tr.times.size() - 1) - tr.times.get(0);
        return Component.empty().append(tr.entity.getName())
                .append(String.format(" · %.1f s en la toma", dura));
    }
}
