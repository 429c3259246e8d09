/*
 * Robolectric test of the statistics screen reached from the admin profile. It seeds BackendServer
 * with views of type "A" and "P" for different authors and months, then opens the screen through
 * the profile entry. It checks the totals, one author's detail dialog, and closing the month.
 * Closing moves this month's counts into the previous-month fields and empties the server's
 * current views. Going by the totals checked, "A" counts as article views and "P" as podcast
 * plays.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AnunciosJobsTest.fila;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.activities.StatsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import stubserver.BackendServer;

/** Statistics, from the admin's profile entry. */
@RunWith(RobolectricTestRunner.class)
public class EstadisticasJobsTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void cuentaUsuariosYVistasMuestraUnAutorYCierraElMes() throws Exception {
        // Four views of this month (three "A", one "P") go to both lists, so the current article
        // total is 3 and the podcast total is 1.
        vista("A", 1, 0);
        vista("A", 1, 0);
        vista("A", 2, 0);
        vista("P", 0, 0);
        // A last-month view of author 1 goes only to the history; author 1 then has two views this
        // month and one last month, three in all.
        vista("A", 1, 1);
        Activity main = AnunciosJobsTest.perfil();
        View[] entrada = new View[1];
        // The profile list fills asynchronously, so the entry is looked up until it appears and
        // kept through the one-element array.
        assertTrue(AppDriver.waitUntil(() -> (entrada[0] = AnunciosJobsTest.filaPerfil(main, "Estadísticas")) != null));
        entrada[0].findViewById(R.id.card_item_config).performClick();
        StatsActivity stats = (StatsActivity) AppDriver.start(AppDriver.awaitNextActivity(main));
        View raiz = stats.getWindow().getDecorView();
        // Before any month is closed, the previous-month article field reads "No Datos" even
        // though the history holds a view from last month.
        assertTrue(AppDriver.waitUntil(() -> "3".equals(text(raiz, R.id.usuarios_registrados))
                && "3".equals(text(raiz, R.id.vistas_articulos)) && "1".equals(text(raiz, R.id.reproducciones_podcast))
                && "No Datos".equals(text(raiz, R.id.vistas_articulos_mes_anterior))));

        RecyclerView autores = stats.findViewById(R.id.recyclerViewAuthors);
        // The dialog's 3/2/1 counts match author 1's seeded views, which ties this first row to
        // that author.
        assertEquals("Laura Méndez", text(fila(autores, 0), R.id.textViewAuthorName));
        fila(autores, 0).performClick();
        // The dialog is awaited rather than checked at once after the tap.
        assertTrue(AppDriver.waitUntil(() -> stats.getDialog() != null && stats.getDialog().isShowing()));
        View dialogo = stats.getDialog().getWindow().getDecorView();
        assertEquals("Laura Méndez", text(dialogo, R.id.nombre_autor_text));
        assertEquals("Vistas totales: 3", text(dialogo, R.id.vistas_totales_text));
        assertEquals("Vistas este mes: 2", text(dialogo, R.id.vistas_mes_text));
        assertEquals("Vistas el mes pasado: 1", text(dialogo, R.id.vistas_mes_pasado_text));
        dialogo.findViewById(R.id.btn_cerrar).performClick();

        // Closing the month asks for confirmation; the screen's current dialog is that
        // confirmation, and its positive button confirms.
        shadowOf(stats).clickMenuItem(R.id.action_cerrar_mes);
        stats.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The current counts, 3 article views and 1 play, become the previous-month values.
        assertTrue(AppDriver.waitUntil(() -> "3".equals(text(raiz, R.id.vistas_articulos_mes_anterior))
                && "1".equals(text(raiz, R.id.reproducciones_podcast_mes_anterior))));
        // Closing also empties the server's list of this month's views.
        assertTrue(BackendServer.state().vistas.isEmpty());
    }

    /** A view the stand-in holds: of this month (kept for the month's counts too) or of months before. */
    private static void vista(String tipo, int autor, int mesesAtras) throws Exception {
        // Id and article are fixed, since only type, author and date are used by the counts; the
        // date is written as two-digit day, two-digit month and four-digit year.
        JSONObject v = new JSONObject().put("id", 0).put("idArticulo", 10).put("tipo", tipo).put("autor", autor)
                .put("fecha", LocalDate.now().minusMonths(mesesAtras).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        BackendServer.state().historialVistas.add(v);
        // Only views of the current month go to the current list as well as the history.
        if (mesesAtras == 0) BackendServer.state().vistas.add(v);
    }
}
