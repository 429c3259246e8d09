/*
 * Signs in through the login screen, opens the profile fragment from the drawer and drives its
 * RecyclerView entries by position. The entries cover the data mode, theme, name, password, avatar
 * (gallery through the cropper, and the camera), the notification switch and logout, plus the
 * send-notification and server-state screens those entries open. Results are checked in shared
 * preferences, FirebaseMessaging topics and BackendServer.state(). The row helper lays the list
 * out at a fixed size on every call so that a view holder exists for each position. The positions
 * used match the admin account's nine entries. The ImagesMedia shadow makes the app's bitmap
 * lookup read the bytes registered for a Uri.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.prefs;
import static com.weltevio.tecnolikeplus.AppDriver.splash;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.FirebaseMessaging;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.weltevio.tecnolikeplus.activities.LoginAppActivity;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.tools.Encriptador;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.BackendServer;

/** The profile, and from its entries the notification and server settings screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PerfilJobsTest.ImagesMedia.class)
public class PerfilJobsTest {

    /** The host's MediaStore.Images.Media.getBitmap answers a blank picture; a device reads the picture's Uri. */
    @Implements(MediaStore.Images.Media.class)
    public static class ImagesMedia {
        /**
         * Opens the Uri through the ContentResolver and decodes it, so the PNG bytes that a test
         * registers for a content Uri reach the app. An IOException from opening the stream
         * propagates, and BitmapFactory.decodeStream returns null for bytes it cannot decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void perfil() throws Exception {
        // The admin account is the one whose profile lists all nine entries checked below.
        AppCompatActivity main = signIn("admin@noticias.example", "admin12345");
        Fragment perfil = openProfile(main);
        // "Notificaciones" appears twice. Position 3 opens the send-notification screen (see
        // enviarNotificacion) and position 4 is the subscription switch.
        assertEquals(Arrays.asList("Modo ahorro de datos", "Cambiar contraseña", "Tema", "Notificaciones", "Notificaciones",
                "Anuncios", "Estadísticas", "Estado del servidor", "Cerrar sesión"), titles(perfil));

        // Position 0 is the data mode. The choice is saved as "max" under data.mode, and the row's
        // description changes to match.
        tap(perfil, 0);
        dialog().findViewById(R.id.btn_ahorro_maximo).performClick();
        assertEquals("max", prefs().getString("data.mode", null));
        assertEquals("Ahorro máximo de datos", text(row(perfil, 0), R.id.text_descripcion_opcion));
        // Position 2 is the theme. The light choice is saved as "claro" under tema.usuario and
        // sets AppCompat's default night mode to MODE_NIGHT_NO once the looper has run.
        tap(perfil, 2);
        dialog().findViewById(R.id.radio_tema_claro).performClick();
        idle();
        assertEquals("claro", prefs().getString("tema.usuario", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Reopening the theme dialog must show the saved choice checked, so the dialog reads it
        // back from the preferences.
        tap(perfil, 2);
        assertTrue(((RadioButton) dialog().findViewById(R.id.radio_tema_claro)).isChecked());
        dialog().dismiss();

        // The name is changed before and after the password change, and the server's admin record
        // is checked each time.
        cambiarNombre(perfil, "Administradora");
        tap(perfil, 1);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.input_new_clave)).setText("nueva12345");
        ((EditText) d.findViewById(R.id.input_new_clave_again)).setText("nueva12345");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast arrives only after the server answers, so the test polls instead of asserting
        // at once.
        assertTrue(AppDriver.waitUntil(() -> "Su contraseña se actualizo!".equals(ShadowToast.getTextOfLatestToast())));
        // The server stores the new password in its Encriptador.Encriptar form, not as typed.
        assertEquals(Encriptador.Encriptar("nueva12345"), admin().getString("clave"));
        cambiarNombre(perfil, "Admin Dos");

        // A picture from the gallery, cut by the cropper.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        perfil.requireView().findViewById(R.id.perfil_avatar).performClick();
        idle();
        dialog().findViewById(R.id.btn_galeria).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The test builds a 300 by 200 red PNG and registers it as the content of this gallery
        // Uri. The ImagesMedia shadow then hands the app that picture.
        Uri foto = Uri.parse("content://media/external/images/media/7");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(foto, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        // The pick result makes the app start the cropper for a result. The cropper is built with
        // that intent, confirmed with button1, and its result code and intent are fed back to the
        // main activity.
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ImageView avatar = perfil.requireView().findViewById(R.id.perfil_avatar);
        // The test polls because the avatar is set only after the picture is processed. rojo
        // checks the centre pixel.
        assertTrue("picture not shown", AppDriver.waitUntil(() -> rojo(avatar)));
        // The image name saved locally must equal the one the server now holds for the admin
        // account.
        assertEquals(admin().getString("imagen"), prefs().getString("imagen.usuario", null));
        // The camera on a new install, whose picture folder is not there yet; the shot cancelled.
        perfil.requireView().findViewById(R.id.perfil_avatar).performClick();
        idle();
        dialog().findViewById(R.id.btn_camara).performClick();
        IntentForResult camara = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        shadowOf(main).receiveResult(camara.intent, Activity.RESULT_CANCELED, null);
        // A cancelled shot must leave no file for the media scanner, even on an install whose
        // picture folder does not exist yet.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // The account starts subscribed to the "tecnoNews" topic. The first tap on position 4
        // unsubscribes and unchecks the switch, and the second subscribes and checks it again.
        tap(perfil, 4);
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("tecnoNews"));
        assertFalse(((Switch) row(perfil, 4).findViewById(R.id.switch_notification)).isChecked());
        tap(perfil, 4);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("tecnoNews"));
        assertTrue(((Switch) row(perfil, 4).findViewById(R.id.switch_notification)).isChecked());

        // Position 8 is logout. After the confirm, only the two entries that need no account
        // remain, the account keys are gone from the preferences, and the profile card is hidden.
        tap(perfil, 8);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Modo ahorro de datos", "Tema"), titles(perfil));
        // One combined check, so it fails if any of the three account keys is still present.
        assertFalse(prefs().contains("correo.usuario") || prefs().contains("id.cuenta.usuario") || prefs().contains("clave.usuario"));
        assertEquals(View.GONE, perfil.requireView().findViewById(R.id.cardView_perfil).getVisibility());
    }

    @Test
    public void enviarNotificacion() throws Exception {
        AppCompatActivity main = signIn("admin@noticias.example", "admin12345");
        // Position 3 opens the screen for sending a push notification.
        tap(openProfile(main), 3);
        Activity a = AppDriver.start(AppDriver.awaitNextActivity(main));
        ((EditText) a.findViewById(R.id.input_titulo_notificacion)).setText("Nuevo artículo");
        // With only the title filled in, sending must stop with the "Escriba el título..." toast.
        a.findViewById(R.id.btn_enviar_notificacion).performClick();
        idle();
        assertEquals("Escriba el título y el mensaje de la notificación", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.input_mensaje_notificacion)).setText("Ya está publicado");
        a.findViewById(R.id.btn_enviar_notificacion).performClick();
        assertTrue(AppDriver.waitUntil(() -> "Notificación enviada".equals(ShadowToast.getTextOfLatestToast())));
        // The server records exactly one notification, and its three fields are joined with "|" so
        // that one comparison checks title, message and topic.
        assertEquals(1, BackendServer.state().notificaciones.size());
        JSONObject n = BackendServer.state().notificaciones.get(0);
        assertEquals("Nuevo artículo|Ya está publicado|tecnoNews", n.get("titulo") + "|" + n.get("mensaje") + "|" + n.get("topic"));
    }

    @Test
    public void ajustesServidor() throws Exception {
        AppCompatActivity main = signIn("admin@noticias.example", "admin12345");
        // Counts the requests queued to the estado_servidor endpoint. This shows that a rejected
        // switch sends nothing and that an accepted one sends exactly one.
        AtomicInteger enviados = new AtomicInteger();
        AppStart.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().contains("estado_servidor")) enviados.incrementAndGet();
        });
        // Position 7 opens the server-state screen.
        tap(openProfile(main), 7);
        Activity a = AppDriver.start(AppDriver.awaitNextActivity(main));
        Switch estado = a.findViewById(R.id.swicht_servidor);
        EditText motivo = a.findViewById(R.id.text_mensaje_servidor);
        TextView texto = a.findViewById(R.id.texto_servidor_estado);
        // The switch stays disabled until the current state has been read, so the test waits for
        // it to become enabled before reading its value.
        assertTrue(AppDriver.waitUntil(estado::isEnabled));
        assertTrue(estado.isChecked());
        assertEquals("Activo", texto.getText().toString());
        assertEquals(BackendServer.state().servidor.getString("mensaje"), motivo.getText().toString());

        // Turning the server off with a blank reason must show a toast, leave the switch checked
        // and queue no request.
        motivo.setText("");
        estado.performClick();
        idle();
        assertEquals("Debes especificar un motivo para desactivar el servidor", ShadowToast.getTextOfLatestToast());
        assertTrue(estado.isChecked());
        assertEquals(0, enviados.get());

        // With a reason, turning it off sets estado to 0 on the server. A fresh splash then opens
        // the notice screen with tipo "mantenimiento" and shows that reason.
        motivo.setText("Cambio de servidor");
        estado.performClick();
        assertTrue(AppDriver.waitUntil(() -> "Desactivado".equals(texto.getText().toString())));
        assertEquals(1, enviados.get());
        assertEquals(0, BackendServer.state().servidor.getInt("estado"));
        Activity aviso = AppDriver.start(splash());
        assertEquals("mantenimiento", aviso.getIntent().getStringExtra("tipo"));
        assertEquals("Cambio de servidor", text(aviso, R.id.mensaje_text));

        // Turning the server back on needs no reason and sets estado to 1.
        estado.performClick();
        assertTrue(AppDriver.waitUntil(() -> "Activado".equals(texto.getText().toString())));
        assertEquals(1, BackendServer.state().servidor.getInt("estado"));

        // With the server out of reach a change comes back undone and the state read ends.
        AppDriver.backendDown();
        estado.performClick();
        assertTrue(AppDriver.waitUntil(estado::isEnabled));
        assertTrue(estado.isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar2).getVisibility());
        // Reopening the screen while the server is down must end the state read with the progress
        // bar hidden and the error_conexion toast.
        tap(openProfile(main), 7);
        Activity b = AppDriver.start(AppDriver.awaitNextActivity(main));
        assertTrue(AppDriver.waitUntil(() -> b.findViewById(R.id.progressBar2).getVisibility() == View.GONE));
        assertEquals(b.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in on the login screen and starts the main screen it opens. */
    static AppCompatActivity signIn(String correo, String clave) throws Exception {
        // Typing sets both fields before the click, and the activity that the login starts is then
        // started and returned as the main screen.
        Activity login = Robolectric.buildActivity(LoginAppActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_correo_login)).setText(correo);
        ((EditText) login.findViewById(R.id.input_clave_login)).setText(clave);
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        return (AppCompatActivity) AppDriver.start(AppDriver.awaitNextActivity(login));
    }

    /** A tap on the drawer entry nav_mi_perfil. */
    static Fragment openProfile(AppCompatActivity main) {
        drawer(main, R.id.nav_mi_perfil);
        // The drawer navigates inside nav_host_fragment, so the profile is that host's primary
        // navigation fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The titles of the profile's entries, all laid out. */
    static List<String> titles(Fragment perfil) {
        List<String> out = new ArrayList<>();
        for (int i = 0; row(perfil, i) != null; i++) out.add(text(row(perfil, i), R.id.text_titulo_opcion));
        return out;
    }

    /**
     * Measures and lays out the list at 480 by 8000 pixels on every call. The tall height gives
     * every entry a holder, and laying out again picks up entries added or removed since the last
     * call. Positions past the end give null.
     */
    static View row(Fragment perfil, int position) {
        RecyclerView list = perfil.requireView().findViewById(R.id.rc_perfil);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Clicks the card inside the row, not the row itself, and then runs the posted work so that
     * any dialog is open on return.
     */
    static void tap(Fragment perfil, int position) {
        row(perfil, position).findViewById(R.id.card_item_config).performClick();
        idle();
    }

    private static void cambiarNombre(Fragment perfil, String nombre) throws Exception {
        perfil.requireView().findViewById(R.id.cardView_perfil).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.input_current_nombre)).setText(nombre);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header name updates only after the server answers, so the test polls. The server's
        // record is then checked to hold the same name.
        assertTrue(AppDriver.waitUntil(() -> nombre.equals(text(perfil.requireView(), R.id.text_nombre_cuenta_banco))));
        assertEquals(nombre, admin().getString("nombre"));
    }

    /**
     * Returns the most recently shown dialog, so callers must open the dialog they want just
     * before calling this.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the picture shown is the red one picked. */
    private static boolean rojo(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Loose bounds, red above 200 and green below 60, accept the centre pixel after the
        // picture has been scaled or cropped.
        return Color.red(c) > 200 && Color.green(c) < 60;
    }

    /**
     * Returns the first account whose correo starts with "admin@", or null if there is none.
     */
    private static JSONObject admin() {
        for (JSONObject c : BackendServer.state().cuentas) if (c.optString("correo").startsWith("admin@")) return c;
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
