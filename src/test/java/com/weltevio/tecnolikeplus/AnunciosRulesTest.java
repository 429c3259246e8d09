/*
 * Robolectric tests of the ad rules, run against a freshly reset BackendServer whose ad list the
 * tests change directly. One test opens an ad's details and then removes that ad on the server. It
 * then sends a state change and a delete, and checks that the screen keeps the state it showed
 * after both modify requests come back. The other fills the new-ad form one field at a time,
 * checking the toast for each rejected input and that the server's list grows once the input
 * passes.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AnunciosJobsTest.escribir;
import static com.weltevio.tecnolikeplus.AnunciosJobsTest.fila;
import static com.weltevio.tecnolikeplus.AnunciosJobsTest.icono;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.activities.AgregarAnuncioActivity;
import com.weltevio.tecnolikeplus.activities.GestorAnunciosActivity;
import com.weltevio.tecnolikeplus.app.AppStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnunciosRulesTest {

    /**
     * The server's ad list itself, so ads the test removes and ads the app adds show on both
     * sides; it is fetched again in setUp after each reset.
     */
    private List<JSONObject> anuncios;

    @Before
    public void setUp() {
        // Starts BackendServer, restores its first data and registers Picasso's provider before
        // any activity loads images.
        freshBackend();
        anuncios = BackendServer.state().anuncios;
    }

    /** The stand-in answers error when the ad is gone (another admin deleted it). */
    @Test
    public void unCambioQueElServidorNoHaceNoCambiaNadaAqui() throws Exception {
        GestorAnunciosActivity gestor = Robolectric.buildActivity(GestorAnunciosActivity.class).setup().get();
        RecyclerView lista = gestor.findViewById(R.id.recyclerAnuncios);
        // The list fills asynchronously from the server, so the test waits for three rows rather
        // than asserting at once.
        assertTrue(AppDriver.waitUntil(() -> lista.getAdapter().getItemCount() == 3));
        fila(lista, 0).performClick();
        // The row tap only records an intent; here it is turned into the running details screen.
        Activity detalles = AppDriver.start(AppDriver.awaitNextActivity(gestor));
        // The ad is removed only after its details screen is open, so the next two requests name
        // an ad the server no longer holds.
        anuncios.remove(0);
        // One-element array, because the listener lambda can only change a captured variable
        // through it.
        int[] respuestas = {0};
        // Counts finished requests whose URL contains "modificar"; the wait below expects the
        // state toggle and the delete to produce two of them.
        AppStart.getInstance().getRequestQueue().addRequestFinishedListener(r -> respuestas[0] += r.getUrl().contains("modificar") ? 1 : 0);

        shadowOf(detalles).clickMenuItem(R.id.action_estado);
        shadowOf(detalles).clickMenuItem(R.id.action_eliminar);
        // Waiting for both answers means the screen has handled the replies before its state is
        // checked.
        assertTrue(AppDriver.waitUntil(() -> respuestas[0] == 2));
        // Hidden icon, "Activo" text and an activity still open show that neither the toggle nor
        // the delete was applied locally.
        assertEquals(R.drawable.oculto, icono(detalles));
        assertEquals("Activo", text(detalles, R.id.estadoText));
        assertFalse(detalles.isFinishing());
    }

    @Test
    public void elFormularioPideTituloYUnContactoValido() throws Exception {
        AgregarAnuncioActivity form = Robolectric.buildActivity(AgregarAnuncioActivity.class).setup().get();
        // The image is picked first, so the toasts below come from the text fields.
        AnunciosJobsTest.elegirImagen(form);
        // With every field filled, the three-letter title "Oto" still gets the required-fields
        // toast, while "Otoño" passes below.
        escribir(form, R.id.input_titulo, "Oto");
        escribir(form, R.id.input_patrocinador, "Tienda Sol");
        escribir(form, R.id.input_descripcion, "Rebajas de otoño.");
        // "ventas@" has no domain part; its rejection only shows once the title passes.
        escribir(form, R.id.input_correo_patrocinador, "ventas@");
        form.findViewById(R.id.btn_publicar).performClick();
        assertEquals(form.getString(R.string.campos_necesarios), ShadowToast.getTextOfLatestToast());

        // Only the title changes; the other fields keep what was typed above.
        escribir(form, R.id.input_titulo, "Otoño");
        form.findViewById(R.id.btn_publicar).performClick();
        assertEquals("El correo no es valido", ShadowToast.getTextOfLatestToast());

        escribir(form, R.id.input_correo_patrocinador, "ventas@sol.example");
        form.findViewById(R.id.btn_publicar).performClick();
        // Success shows on the server: three ads become four, and the new one is appended last
        // with the address under "correo".
        assertTrue(AppDriver.waitUntil(() -> anuncios.size() == 4));
        assertEquals("ventas@sol.example", anuncios.get(3).getString("correo"));
    }
}
