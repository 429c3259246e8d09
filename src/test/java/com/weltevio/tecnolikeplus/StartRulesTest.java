/*
 * Checks three start-up rules against the backend that freshBackend prepares before each test. The
 * first is which screen the intent from splash() names when the server state lacks a version, and
 * when the device is offline. The second is that the login screen turns away a short password and
 * then a malformed email with a toast and opens no dialog. The third is that a push message with
 * an empty data map posts no notification and stores nothing under the notificasion.servidor
 * preference.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.network;
import static com.weltevio.tecnolikeplus.AppDriver.prefs;
import static com.weltevio.tecnolikeplus.AppDriver.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.weltevio.tecnolikeplus.activities.LoginAppActivity;
import com.weltevio.tecnolikeplus.activities.PresentacionAppActivity;
import com.weltevio.tecnolikeplus.tools.Fcm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.BackendServer;

/** The rules the start, log in and push message rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() {
        // Runs before every test method, so each test starts from what freshBackend sets up and
        // not from the server state or network a previous test left behind.
        freshBackend();
    }

    @Test
    public void startStateBranches() {
        // A state without its version goes on as if the server were on.
        BackendServer.setServidor(1, 0);
        BackendServer.state().servidor.remove("version");
        assertEquals(PresentacionAppActivity.class.getName(), splash().getComponent().getClassName());

        // Offline the state is not read: the app goes on even with the server off.
        BackendServer.setServidor(0, 1);
        // network(null) leaves the device with no network; the previous network it returns is not
        // kept, as the test ends here.
        network(null);
        assertEquals(PresentacionAppActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void loginStopsBadInputBeforeAnyRequest() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        Activity login = Robolectric.buildActivity(LoginAppActivity.class).setup().get();
        EditText correo = login.findViewById(R.id.input_correo_login);
        EditText clave = login.findViewById(R.id.input_clave_login);
        // First case: a well-formed address with the seven-character password "lector1", one short
        // of the eight the toast asks for.
        correo.setText("lector@noticias.example");
        clave.setText("lector1");
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        assertEquals("Rellene todos los campos requeridos, la clave debe tener 8 caracteres como mínimo", ShadowToast.getTextOfLatestToast());
        // Second case: the password is now eleven characters, but the address lacks the ".example"
        // part the first one had, so the toast turns to the email message.
        correo.setText("lector@noticias");
        clave.setText("lector12345");
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        assertEquals("El correo no es válido", ShadowToast.getTextOfLatestToast());
        // getLatestDialog() is null only if no dialog was shown at all in this test, so neither
        // click got as far as opening one.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushWithoutDataShowsNothing() {
        // create() runs only the service's onCreate; the message is then handed to
        // onMessageReceived directly, with no Firebase delivery involved.
        Fcm fcm = Robolectric.buildService(Fcm.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(Map.of()));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The preference is checked as well, so an empty message must neither notify nor save
        // anything under that key.
        assertNull(prefs().getString("notificasion.servidor", null));
    }
}
