/*
 * Drives the information section of the main screen, reached from the drawer, under Robolectric.
 * It checks the version in the dev-team dialog, the view intents of four social buttons, the
 * support mail intent and the donation flow from the permission request to the call intent. The
 * operator name is set on the shadowed TelephonyManager before the activity is built, because the
 * donation part depends on that name. Each step reads the intent that AppDriver.awaitNextActivity
 * returns for the click before it.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's information screen. */
@RunWith(RobolectricTestRunner.class)
public class InformacionJobsTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void versionLinksMailAndDonation() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("Cubacel");
        // The activity is built only after the operator name is set, so the screen shows the
        // donation text that is asserted visible further down.
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        drawer(main, R.id.nav_informacion);

        // clickMenuItem returns whether the activity handled the item, so a menu without this
        // entry fails here and not at the dialog lookup.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_show_dev_team));
        Dialog team = ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) team.findViewById(R.id.textViewVersion)).getText().toString());
        team.dismiss();

        // The two arrays are parallel: the button at index i must open the link at the same index.
        int[] buttons = {R.id.social_btn_facebook, R.id.social_btn_twitter, R.id.social_btn_telegram, R.id.social_btn_instagram};
        String[] links = {"https://www.facebook.com/examplepage/", "https://twitter.com/examplepage",
                "https://t.me/examplepage", "https://www.instagram.com/examplepage/?hl=es"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent link = AppDriver.awaitNextActivity(main);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }
        main.findViewById(R.id.btn_correo_soporte).performClick();
        // The support button starts a wrapper intent whose EXTRA_INTENT carries the actual SENDTO
        // intent, so the test unwraps it before checking.
        Intent mail = AppDriver.awaitNextActivity(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto scheme-specific part is the address followed by "?query". String.split takes a
        // regex, so the "?" is escaped and index 0 keeps only the address.
        assertEquals("soporte@helpdesk.example", mail.getData().getSchemeSpecificPart().split("\\?")[0]);
        // The body carries the same "1.0" that the dev-team dialog showed.
        assertTrue(mail.getData().getSchemeSpecificPart().contains("App: 1.0"));

        // First tap: the call permission is asked for; once granted the dialog opens with a number.
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_Donacion).getVisibility());
        main.findViewById(R.id.btn_donar_btn).performClick();
        // Robolectric records the request but never answers it. The test grants the permission and
        // then delivers the result by hand with the recorded request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling lets the dialog that the permission result posts open before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog donar = ShadowDialog.getLatestDialog();
        String number = ((EditText) donar.findViewById(R.id.input_numero_dev)).getText().toString();
        // The prefilled number must be one of the four allowed values. It is passed as the
        // message, so a failure prints the number actually shown.
        assertTrue(number, number.matches("5000000[1-4]"));
        ((EditText) donar.findViewById(R.id.input_clave_transferencia)).setText("1234");
        ((EditText) donar.findViewById(R.id.input_cantidad_saldo)).setText("50");
        donar.findViewById(R.id.btn_donar_btn).performClick();
        Intent call = AppDriver.awaitNextActivity(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel URI joins the number, the key "1234" and the amount "50" in that order, and its
        // trailing "#" appears percent-encoded as %23 in the data string.
        assertEquals("tel:*234*1*" + number + "*1234*50%23", call.getDataString());
    }
}
