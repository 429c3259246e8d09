/*
 * Checks two rules of the donation part on the information screen. First, the donation text and
 * button appear only for one operator name, and the match ignores case and surrounding spaces.
 * Second, the donation needs CALL_PHONE and every field filled in. The open helper sets the
 * operator and builds a fresh activity on each call, so one test can compare two independent
 * screens. Permission answers are delivered by hand through onRequestPermissionsResult, and the
 * dialogs are read with ShadowDialog.getLatestDialog after the main looper idles.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules of the information screen's donation part. */
@RunWith(RobolectricTestRunner.class)
public class InformacionRulesTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void donationShowsOnlyOnCubacel() {
        CategoriasBlogActivity other = open("Movistar");
        assertEquals(View.GONE, other.findViewById(R.id.text_Donacion).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.btn_donar_btn).getVisibility());
        // " CUBACEL " has spaces and capitals, yet the donation part shows, so the check trims the
        // name and ignores case.
        CategoriasBlogActivity cubacel = open(" CUBACEL ");
        assertEquals(View.VISIBLE, cubacel.findViewById(R.id.text_Donacion).getVisibility());
        assertEquals(View.VISIBLE, cubacel.findViewById(R.id.btn_donar_btn).getVisibility());
    }

    @Test
    public void donationNeedsThePermissionAndEveryField() {
        CategoriasBlogActivity main = open("Cubacel");
        // Denied: the prompt leads to the app's settings.
        main.findViewById(R.id.btn_donar_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The denied result is delivered by hand, as Robolectric does not answer the request
        // itself.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt is a list AlertDialog. Clicking item 0 is the choice that must lead to the
        // app's details settings.
        prompt.getListView().performItemClick(null, 0, 0);
        Intent settings = AppDriver.awaitNextActivity(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this application's own package through a "package:" URI.
        assertEquals("package:com.weltevio.tecnolikeplus", settings.getDataString());

        // The queue of started activities is drained here. Otherwise the assertNull at the end
        // would pick up the permission request or the settings page instead of anything the second
        // tap started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request and the settings page, already seen
        }

        // Granted: the dialog opens at once, and a missing amount calls no one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btn_donar_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog donar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(donar.isShowing());
        ((EditText) donar.findViewById(R.id.input_clave_transferencia)).setText("1234");
        // Only the key is filled in and the amount stays empty, so the tap must show the
        // campos_necesarios toast, keep the dialog open and start no call.
        donar.findViewById(R.id.btn_donar_btn).performClick();
        assertEquals(main.getString(R.string.campos_necesarios), ShadowToast.getTextOfLatestToast());
        assertTrue(donar.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Each call sets the operator and then builds a new activity with the information entry open.
     * Anything set on a previous activity does not carry over.
     */
    private static CategoriasBlogActivity open(String operator) {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName(operator);
        CategoriasBlogActivity main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        drawer(main, R.id.nav_informacion);
        return main;
    }
}
