/*
 * Runs the app's start-up and account screens under Robolectric against BackendServer, asserting
 * on what a user would see (texts, toasts, dialogs, the next activity) and on the state left in
 * preferences, Realm and the server's recorded accounts. setUp resets the backend before each
 * test, and the private helpers fill the forms and press their buttons so each test reads as a
 * user's steps. splash returns the intent the splash screen launches, which is how the tests see
 * whether start-up leads to onboarding, the main screen or a notice screen.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.prefs;
import static com.weltevio.tecnolikeplus.AppDriver.splash;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;
import com.weltevio.tecnolikeplus.activities.CrearCuentaActivity;
import com.weltevio.tecnolikeplus.activities.LoginAppActivity;
import com.weltevio.tecnolikeplus.activities.PresentacionAppActivity;
import com.weltevio.tecnolikeplus.activities.SplashScreenActivity;
import com.weltevio.tecnolikeplus.models.realm_models.Author;
import com.weltevio.tecnolikeplus.tools.Encriptador;
import com.weltevio.tecnolikeplus.tools.Fcm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import io.realm.Realm;
import stubserver.BackendServer;

/** Start, onboarding, log in, create account, maintenance screen and push message, run as a person would. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void startGoesToOnboardingOrMain() {
        // Unsubscribing first makes the check after the splash prove that the splash itself
        // subscribes to the topic.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tecnoNews");
        assertEquals(PresentacionAppActivity.class.getName(), splash().getComponent().getClassName());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("tecnoNews"));
        // Authors are loaded from the server in the background, so the count of 3 is awaited.
        assertTrue(AppDriver.waitUntil(() -> Realm.getDefaultInstance().where(Author.class).findAll().size() == 3));

        prefs().edit().putBoolean("first_time", false).commit();
        // The same start, once first_time is false, leads to the main screen instead of
        // onboarding.
        assertEquals(CategoriasBlogActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void onboardingDotsFollowPagesAndLastButtonOpensLogin() throws Exception {
        Activity presentacion = Robolectric.buildActivity(PresentacionAppActivity.class).setup().get();
        LinearLayout puntos = presentacion.findViewById(R.id.layoutOnBoardIndicator);
        Button boton = presentacion.findViewById(R.id.buttonOnBoardAction);
        assertEquals(4, puntos.getChildCount());
        for (int pagina = 0; pagina < 4; pagina++) {
            // On each page exactly one dot, the page's own, must be active; activo reads that from
            // the dot's fill color.
            for (int i = 0; i < 4; i++) assertEquals(i == pagina, activo((ImageView) puntos.getChildAt(i)));
            assertEquals(pagina == 3 ? "Comenzar" : "Siguiente", boton.getText().toString());
            boton.performClick();
            // The result is ignored; the call only lets the page change settle before the dots and
            // label are checked again.
            AppDriver.waitUntil(() -> true);
        }
        // The last press clears first_time, so the next start skips onboarding.
        assertFalse(prefs().getBoolean("first_time", true));
        Intent login = AppDriver.awaitNextActivity(presentacion);
        // Both extras must be true; they are what makes login show its skip button, checked next.
        assertTrue(login.getBooleanExtra("mostrarBoton", false) && login.getBooleanExtra("isFirstTime", false));
        Activity pantalla = AppDriver.start(login);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.btn_omitir_login).getVisibility());
    }

    @Test
    public void loginStoresTheAccountAndRefusesAWrongPassword() throws Exception {
        Activity login = Robolectric.buildActivity(LoginAppActivity.class).setup().get();
        // Opened without those extras, login hides the skip button.
        assertEquals(View.GONE, login.findViewById(R.id.btn_omitir_login).getVisibility());
        enviarLogin(login, "lector@noticias.example", "lector99999");
        assertTrue(AppDriver.waitUntil(() -> "El correo o la contraseña no son correctos".equals(ShadowToast.getTextOfLatestToast())));
        // A refused login stores no email.
        assertNull(prefs().getString("correo.usuario", null));

        enviarLogin(login, "lector@noticias.example", "lector12345");
        Intent principal = AppDriver.awaitNextActivity(login);
        assertEquals(CategoriasBlogActivity.class.getName(), principal.getComponent().getClassName());
        assertEquals("Pedro Lector", prefs().getString("nombre.cuenta", null));
        assertEquals("lector@noticias.example", prefs().getString("correo.usuario", null));
        // The account id is stored as the string "3", not as a number.
        assertEquals("3", prefs().getString("id.cuenta.usuario", null));
    }

    @Test
    public void createAccountChecksFieldsRegistersOnceAndGoesBackToLogin() throws Exception {
        Activity login = Robolectric.buildActivity(LoginAppActivity.class).setup().get();
        login.findViewById(R.id.btn_crear_cuenta_login).performClick();
        Activity crear = AppDriver.start(AppDriver.awaitNextActivity(login));
        // Counting before the attempts keeps the test independent of how many accounts the backend
        // starts with.
        int cuentas = BackendServer.state().cuentas.size();

        // Each attempt has exactly one bad field: an email without a domain dot, a 7-character
        // password, or a repeat that differs; these toasts appear at once, before any server call.
        enviarCuenta(crear, "Mar", "clave123", "clave123", "a@b");
        assertEquals("El correo no es válido", ShadowToast.getTextOfLatestToast());
        enviarCuenta(crear, "Mar", "clave12", "clave12", "mar@correo.example");
        assertEquals("Rellene todos los campos requeridos, la clave debe tener 8 caracteres como mínimo", ShadowToast.getTextOfLatestToast());
        enviarCuenta(crear, "Mar", "clave123", "clave124", "mar@correo.example");
        assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());
        AppDriver.waitUntil(() -> true);
        // None of the refused attempts reached the server.
        assertEquals(cuentas, BackendServer.state().cuentas.size());

        enviarCuenta(crear, "Mar Pérez", "clave123", "clave123", "mar@correo.example");
        assertTrue(AppDriver.waitUntil(() -> BackendServer.state().cuentas.size() == cuentas + 1));
        JSONObject nueva = BackendServer.state().cuentas.get(cuentas);
        // The server receives the password as Encriptador.Encriptar produces it, not as typed.
        assertEquals(Encriptador.Encriptar("clave123"), nueva.getString("clave"));
        assertFalse(nueva.getString("token_firebase").isEmpty());
        assertTrue(AppDriver.waitUntil(() -> AlertDialog.class.isInstance(ShadowDialog.getLatestDialog())));
        // The account type is already stored before the dialog is dismissed.
        assertEquals("usuario", prefs().getString("tipocuenta.usuario", null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog returns to login.
        assertEquals(LoginAppActivity.class.getName(), AppDriver.awaitNextActivity(crear).getComponent().getClassName());

        Activity otra = Robolectric.buildActivity(CrearCuentaActivity.class).setup().get();
        enviarCuenta(otra, "Mar Pérez", "clave123", "clave123", "mar@correo.example");
        // Registering the same email again is refused by the server, and the account count stays
        // one above the start.
        assertTrue(AppDriver.waitUntil(() -> "Ya existe una cuenta con ese correo".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(cuentas + 1, BackendServer.state().cuentas.size());
    }

    @Test
    public void maintenanceRetriesTheStartAndUpdateOpensTheStore() throws Exception {
        // Maintenance wins over an old app.
        BackendServer.setServidor(0, 5);
        // The notice screen learns its mode from the tipo extra, which sets its title, message and
        // button label.
        Activity aviso = AppDriver.start(splash());
        assertEquals("mantenimiento", aviso.getIntent().getStringExtra("tipo"));
        assertEquals("Servidor en mantenimiento", text(aviso, R.id.textViewTitulo));
        assertEquals("Estamos mejorando la aplicación, vuelve en unos minutos.", text(aviso, R.id.mensaje_text));
        Button boton = aviso.findViewById(R.id.btn_reintentar);
        assertEquals("Reintentar", boton.getText().toString());
        boton.performClick();
        assertEquals(SplashScreenActivity.class.getName(), AppDriver.awaitNextActivity(aviso).getComponent().getClassName());
        // Retry starts the splash again and finishes the notice, so back does not return to it.
        assertTrue(aviso.isFinishing());

        BackendServer.setServidor(1, 2);
        // With these server settings the notice is in update mode instead.
        Activity update = AppDriver.start(splash());
        assertEquals("update", update.getIntent().getStringExtra("tipo"));
        boton = update.findViewById(R.id.btn_reintentar);
        assertEquals("Actualizar", boton.getText().toString());
        boton.performClick();
        Intent tienda = AppDriver.awaitNextActivity(update);
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        // The update button opens the app's store page through an ACTION_VIEW intent.
        assertEquals("https://play.google.com/store/apps/details?id=com.weltevio.tecnolikeplus", tienda.getDataString());
    }

    @Test
    public void pushMessageIsStoredAndNotifiedOpeningTheStart() {
        // The service is created without binding, and onMessageReceived is called directly with a
        // data-only message keyed titulo and mensaje.
        Fcm fcm = Robolectric.buildService(Fcm.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(Map.of("titulo", "Nuevo artículo", "mensaje", "Ya puedes leerlo")));
        // The message text is kept in preferences as well as shown.
        assertEquals("Ya puedes leerlo", prefs().getString("notificasion.servidor", null));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> avisos = shadowOf(manager).getAllNotifications();
        assertEquals(1, avisos.size());
        assertEquals("Nuevo artículo", shadowOf(avisos.get(0)).getContentTitle().toString());
        // Tapping the notification opens the splash screen, so the app starts through its usual
        // start-up.
        Intent abre = shadowOf(avisos.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), abre.getComponent().getClassName());
    }

    private static boolean activo(ImageView punto) {
        // A dot counts as active when its GradientDrawable's fill matches one fixed color; a dot
        // drawn with another drawable type would throw here.
        return ((GradientDrawable) punto.getDrawable()).getColor().getDefaultColor() == 0xFFFF8F00;
    }

    /**
     * The form is filled before the press, so each call replaces any values left from the last
     * attempt.
     */
    private static void enviarLogin(Activity login, String correo, String clave) {
        ((EditText) login.findViewById(R.id.input_correo_login)).setText(correo);
        ((EditText) login.findViewById(R.id.input_clave_login)).setText(clave);
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
    }

    /**
     * All four fields are set on every call, so no value from an earlier attempt carries over.
     */
    private static void enviarCuenta(Activity crear, String nombre, String clave, String repetida, String correo) {
        ((EditText) crear.findViewById(R.id.input_nombre_crear_cuenta)).setText(nombre);
        ((EditText) crear.findViewById(R.id.input_clave_crear_cuenta)).setText(clave);
        ((EditText) crear.findViewById(R.id.input_clave_repetida_crear_cuenta)).setText(repetida);
        ((EditText) crear.findViewById(R.id.input_correo_crear_cuenta)).setText(correo);
        crear.findViewById(R.id.btn_Nueva_Cuenta).performClick();
    }
}
