/*
 * Robolectric tests that drive the app as a user would, from the splash screen through the drawer
 * into the profile, against a local backend whose state is reset before each test. Each test opens
 * the ad manager through abrirGestor and then checks the list contents, the details screen,
 * toggling and deleting an ad, or publishing a new one with a gallery image. Most checks on
 * backend effects poll with AppDriver.waitUntil instead of asserting once. The static helpers are
 * package-private, so other test classes in the package can call them.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.prefs;
import static com.weltevio.tecnolikeplus.AppDriver.splash;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.activities.AgregarAnuncioActivity;
import com.weltevio.tecnolikeplus.activities.GestorAnunciosActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.BackendServer;

/** Manage ads, ad details and add an ad, from the admin's profile entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnunciosJobsTest {

    /**
     * Set by abrirGestor and read by abrirDetalles and the tests, so abrirGestor must run first.
     */
    private ActivityController<GestorAnunciosActivity> gestor;
    /**
     * Live list of the server's ads; the tests check changes through this reference, so it is
     * fetched again after the server restarts.
     */
    private List<JSONObject> anuncios;

    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh server state, which the tests expect to hold three ads.
        freshBackend();
        anuncios = BackendServer.state().anuncios;
    }

    @Test
    public void laListaMuestraLosAnunciosYUnaFilaAbreSusDetalles() throws Exception {
        RecyclerView lista = abrirGestor();
        for (int i = 0; i < 3; i++) {
            // Rows are expected in the same order as the backend list.
            assertEquals(anuncios.get(i).getString("titulo"), text(fila(lista, i), R.id.textview_anuncio_title));
        }
        Activity detalles = abrirDetalles(lista, 2);
        assertEquals("TecnoTienda", text(detalles, R.id.nombre_patrocinador_text));
        assertEquals("Desactivado", text(detalles, R.id.estadoText));
    }

    @Test
    public void losDetallesCuentanVistasYActivanDesactivanYEliminan() throws Exception {
        // Two views are recorded for ad 1 and one for ad 2; the first listed ad must have id 1 for
        // the count of 2 to appear.
        for (int id : new int[]{1, 2, 1}) {
            BackendServer.state().vistasAnuncios.add(new JSONObject().put("id", 0).put("id_anuncio", id));
        }
        Activity detalles = abrirDetalles(abrirGestor(), 0);
        assertTrue(AppDriver.waitUntil(() -> "2".equals(text(detalles, R.id.textview_views))));
        // With the backend unreachable the change fails, and the screen says so.
        AppDriver.backendDown();
        shadowOf(detalles).clickMenuItem(R.id.action_estado);
        assertTrue(AppDriver.waitUntil(() -> detalles.getString(R.string.error_conexion).equals(ShadowToast.getTextOfLatestToast())));
        BackendServer.start();
        // The list is read again after the restart, so later checks see the running server's data.
        anuncios = BackendServer.state().anuncios;

        // The first toggle sets activado to 0 and shows the visible icon; the second sets it back
        // to 1 and shows the oculto icon.
        shadowOf(detalles).clickMenuItem(R.id.action_estado);
        assertTrue(AppDriver.waitUntil(() -> anuncios.get(0).optInt("activado") == 0 && icono(detalles) == R.drawable.visible));
        shadowOf(detalles).clickMenuItem(R.id.action_estado);
        assertTrue(AppDriver.waitUntil(() -> anuncios.get(0).optInt("activado") == 1 && icono(detalles) == R.drawable.oculto));

        // Deleting closes the details screen and leaves two ads on the server.
        shadowOf(detalles).clickMenuItem(R.id.action_eliminar);
        assertTrue(AppDriver.waitUntil(detalles::isFinishing));
        assertEquals(2, anuncios.size());
        // The manager is expected to reload on resume, after which its list should show two rows.
        gestor.pause().resume();
        RecyclerView lista = gestor.get().findViewById(R.id.recyclerAnuncios);
        assertTrue(AppDriver.waitUntil(() -> lista.getAdapter().getItemCount() == 2));
    }

    @Test
    public void unAnuncioCompletoConImagenSeGuardaYApareceEnLaLista() throws Exception {
        RecyclerView lista = abrirGestor();
        gestor.get().findViewById(R.id.btn_agregar_anuncio).performClick();
        AgregarAnuncioActivity form = (AgregarAnuncioActivity) AppDriver.start(AppDriver.awaitNextActivity(gestor.get()));
        escribir(form, R.id.input_titulo, "Ofertas de verano");
        escribir(form, R.id.input_patrocinador, "Tienda Sol");
        escribir(form, R.id.input_descripcion, "Rebajas en todos los móviles.");
        escribir(form, R.id.input_telefono_patrocinador, "55598765");

        // With no image the form is refused, even though every text field is filled.
        form.findViewById(R.id.btn_publicar).performClick();
        assertEquals(form.getString(R.string.campos_necesarios), ShadowToast.getTextOfLatestToast());

        // The gallery left without a picture: still no image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn_insert_imagen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.btn_publicar).performClick();
        assertEquals(form.getString(R.string.campos_necesarios), ShadowToast.getTextOfLatestToast());

        elegirImagen(form);
        form.findViewById(R.id.btn_publicar).performClick();
        // Publishing adds the new ad as the fourth entry.
        assertTrue(AppDriver.waitUntil(() -> anuncios.size() == 4));
        JSONObject nuevo = anuncios.get(3);
        assertEquals("Ofertas de verano", nuevo.getString("titulo"));
        // The stored phone number has the +53 prefix added in front of the eight digits typed.
        assertEquals("+5355598765", nuevo.getString("telefono"));
        String imagen = nuevo.getString("imagen");
        // The saved image URL must end with the name of a file that was uploaded to the server.
        assertTrue(BackendServer.state().subidas.containsKey(imagen.substring(imagen.lastIndexOf('/') + 1)));
        assertTrue(AppDriver.waitUntil(() -> "Anuncio publicado".equals(ShadowToast.getTextOfLatestToast())));

        // After going back, resuming the manager should list four ads.
        form.findViewById(R.id.btn_atras).performClick();
        gestor.pause().resume();
        assertTrue(AppDriver.waitUntil(() -> lista.getAdapter().getItemCount() == 4));
    }

    /** Gallery pick as a person makes it: permission granted, "Elegir de Galería", a picture chosen. */
    static void elegirImagen(Activity form) throws Exception {
        // Granted before the click so the form can open the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn_insert_imagen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The form must ask for images from external MediaStore storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());
        ContentValues fila = new ContentValues();
        fila.put(MediaStore.Images.Media.DISPLAY_NAME, "foto.png");
        fila.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The picture is made available both as a file at the row's DATA path and as a stream for
        // the content URI, so the form can read it either way.
        Uri foto = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fila);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 600x500 PNG serves as the picked picture.
        Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (Cursor c = form.getContentResolver().query(foto, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File archivo = new File(c.getString(0));
            archivo.getParentFile().mkdirs();
            Files.write(archivo.toPath(), png.toByteArray());
        }
        shadowOf(form.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick as a successful result that carries the new content URI.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(foto));
    }

    private RecyclerView abrirGestor() throws Exception {
        Activity main = perfil();
        View[] fila = new View[1];
        // The one-element array lets the lambda hand back the row it found; polling continues
        // until the profile list has an Anuncios row.
        assertTrue(AppDriver.waitUntil(() -> (fila[0] = filaPerfil(main, "Anuncios")) != null));
        fila[0].findViewById(R.id.card_item_config).performClick();
        // Built from the intent the profile screen started, so the manager receives the same
        // extras.
        gestor = Robolectric.buildActivity(GestorAnunciosActivity.class, AppDriver.awaitNextActivity(main)).setup();
        RecyclerView lista = gestor.get().findViewById(R.id.recyclerAnuncios);
        // Waits until every ad on the backend is listed.
        assertTrue(AppDriver.waitUntil(() -> lista.getAdapter().getItemCount() == anuncios.size()));
        return lista;
    }

    private Activity abrirDetalles(RecyclerView lista, int posicion) throws Exception {
        fila(lista, posicion).performClick();
        // Starts the activity that the row click launched, which should be the details screen.
        return AppDriver.start(AppDriver.awaitNextActivity(gestor.get()));
    }

    /** Signed in as the stand-in's admin, from the start to the profile of the drawer. */
    static Activity perfil() throws Exception {
        // Stores first_time as false and an administrator account before the splash starts, so the
        // app opens already signed in as an admin.
        prefs().edit()
                .putBoolean("first_time", false).putString("id.cuenta.usuario", "1")
                .putString("nombre.cuenta", "Administrador TecnoLike").putString("correo.usuario", "admin@noticias.example")
                .putString("clave.usuario", "admin12345").putString("tipocuenta.usuario", "administrador").commit();
        Activity main = AppDriver.start(splash());
        drawer(main, R.id.nav_mi_perfil);
        return main;
    }

    static View filaPerfil(Activity main, String titulo) {
        RecyclerView rc = main.findViewById(R.id.rc_perfil);
        // Returns null while the list is absent or no row has the title, which lets waitUntil keep
        // polling.
        for (int i = 0; rc != null && i < rc.getAdapter().getItemCount(); i++) {
            if (titulo.equals(text(fila(rc, i), R.id.text_titulo_opcion))) return fila(rc, i);
        }
        return null;
    }

    static View fila(RecyclerView lista, int posicion) {
        // Measuring and laying out at 1080x4000 makes the RecyclerView create holders for the rows
        // that fit; a row beyond that height would have no holder.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    static int icono(Activity detalles) {
        Toolbar toolbar = detalles.findViewById(R.id.toolbar);
        // Reads which drawable resource the status menu icon was created from.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_estado).getIcon()).getCreatedFromResId();
    }

    static void escribir(Activity a, int id, String valor) {
        ((EditText) a.findViewById(id)).setText(valor);
    }
}
