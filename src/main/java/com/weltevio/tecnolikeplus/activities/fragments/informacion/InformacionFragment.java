/*
 * Builds an information and contact screen with buttons that open social profile links, a support
 * email prefilled with device details, and an options-menu dialog with the app version. A donate
 * button is shown only when the network operator name matches one fixed name. The donate flow
 * passes through validaPermisos and the CALL_PHONE permission request, answered in
 * onRequestPermissionsResult, before mostrarDialogDonar opens. The donate dialog picks one of the
 * fixed numbers at random and, once its fields are valid, places a call built from them. The
 * dialog field is shared by the donate and developer dialogs.
 */
package com.weltevio.tecnolikeplus.activities.fragments.informacion;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;

import java.util.Random;

public class InformacionFragment extends Fragment {

    private static final String URL_FACEBOOK = "https://www.facebook.com/examplepage/";
    private static final String URL_TWITTER = "https://twitter.com/examplepage";
    private static final String URL_TELEGRAM = "https://t.me/examplepage";
    private static final String URL_INSTAGRAM = "https://www.instagram.com/examplepage/?hl=es";
    private static final String CORREO_SOPORTE = "soporte@helpdesk.example";

    /**
     * Fixed list that seleccionarGanadorDonacion picks from at random each time the donate dialog
     * opens.
     */
    private static final String[] TELEFONOS_DONACIONES = {"50000001", "50000002", "50000003", "50000004"};
    private TextView textViewDonacion, textViewTitulo, textViewDescripcion, btn_correo_soporte;
    private Button btn_social_facebook, btn_social_twitter, btn_social_telegram, btn_instagram, btn_donar;

    /**
     * Request code passed with every CALL_PHONE request and checked in onRequestPermissionsResult
     * to recognise the answer.
     */
    private static final int CALL_PHONE_PERMISSION = 255;

    private EditText input_numero_desarrollador, input_clave_transferencia, input_cantidad_saldo;
    private Button btn_enviarSaldo;
    /**
     * Holds whichever dialog was shown last, either the donate or the developer dialog; each
     * button listener dismisses it through this field.
     */
    private AlertDialog dialog = null;

    /**
     * Set by seleccionarGanadorDonacion before use; read both to fill the dialog's field and to
     * build the dial string.
     */
    private String numeroSeleccionado;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_contactenos_sobre_la_app, container, false);

        textViewTitulo = v.findViewById(R.id.text_title_contactenos);
        textViewDescripcion = v.findViewById(R.id.text_desc_contactenos);
        textViewDonacion = v.findViewById(R.id.text_Donacion);

        btn_correo_soporte = v.findViewById(R.id.btn_correo_soporte);

        btn_social_facebook = v.findViewById(R.id.social_btn_facebook);
        btn_social_twitter = v.findViewById(R.id.social_btn_twitter);
        btn_social_telegram = v.findViewById(R.id.social_btn_telegram);
        btn_instagram = v.findViewById(R.id.social_btn_instagram);
        btn_donar = v.findViewById(R.id.btn_donar_btn);

        // Hidden here as a default; checkOperadora below then shows them or removes them from the
        // layout.
        textViewDonacion.setVisibility(View.INVISIBLE);
        btn_donar.setVisibility(View.INVISIBLE);

        getPackageVersion();

        btn_social_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL_FACEBOOK));
                startActivity(intent);
            }
        });

        btn_social_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL_TWITTER));
                startActivity(intent);
            }
        });

        btn_social_telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL_TELEGRAM));
                startActivity(intent);
            }
        });

        btn_instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL_INSTAGRAM));
                startActivity(intent);
            }
        });

        // The dialog opens straight away only when the permission is already held. Otherwise
        // validaPermisos starts a request, and the dialog opens later from
        // onRequestPermissionsResult if the user grants it.
        btn_donar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validaPermisos()){
                    mostrarDialogDonar();
                }
            }
        });

        btn_correo_soporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarCorreoSoporte();
            }
        });

        // Runs after the listeners are set, so the donate button's visibility is its final state
        // before the view is returned.
        checkOperadora();

        // Needed so the system calls onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Reads the current network operator name, lowercases and trims it, and compares it with one
     * fixed name. A match shows the donation text and button; any other name sets them to GONE, so
     * they also take no space in the layout.
     */
    private void checkOperadora() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operadora = telephonyManager.getNetworkOperatorName();

        Log.i("Operadora", telephonyManager.getNetworkOperatorName());

        if (operadora.toLowerCase().trim().equals("cubacel")) {
            textViewDonacion.setVisibility(View.VISIBLE);
            btn_donar.setVisibility(View.VISIBLE);
        } else {
            textViewDonacion.setVisibility(View.GONE);
            btn_donar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(@Nullable Menu menu, MenuInflater inflater) {
        // Adds this screen's menu and hides the activity-wide login and search items held in
        // ObjectHolder; HomeFragment shows search again when it is created.
        inflater.inflate(R.menu.menu_fragment_informacion, menu);
        UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            // Only the developer-team item is handled here; every other item goes to the default
            // handling.
            case R.id.action_show_dev_team:

                mostrarDesarrolladores();

                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    //Esta función se ejecutará cada vez que se conceda o deniegue un permiso
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Answers to other request codes are ignored. A single granted result opens the donate
        // dialog. A denial, or an empty result array from an interrupted request, leads to the
        // prompt to grant the permission from settings.
        if (requestCode == CALL_PHONE_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mostrarDialogDonar();
            } else {
                solicitarPermisosManual();
            }
        }
    }

    /**
     * Builds a mailto URI with the address, subject and body each URI-encoded. ACTION_SENDTO with
     * a mailto scheme limits the chooser to apps that handle email. The body starts with blank
     * lines, leaving room for the user's text above the device and build details.
     */
    private void enviarCorreoSoporte() {

        String bodyEmail = "\n\n\n\nPor favor, no borre esta información sirve para poder encontrar el error en caso de problema con la aplicación: " +
                "\n\nModelo: " + Build.MODEL + " " +
                "\nFabricante: " + Build.MANUFACTURER + " " +
                "\nAndroid: " + Build.VERSION.RELEASE +
                "\nApp: " + getString(R.string.app_build);

        String mailText = "mailto:" + Uri.encode(CORREO_SOPORTE);

        mailText += "?subject=" + Uri.encode("AppNoticias Soporte");
        mailText += "&body=" + Uri.encode(bodyEmail);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailText));

        startActivity(Intent.createChooser(emailIntent, "Seleccione su aplicación de correo para continuar"));
    }

    /**
     * Offers a two-item list. "Si" opens this app's details page in system settings, where the
     * user can grant the permission by hand. "No" shows a toast and closes the list.
     */
    private void solicitarPermisosManual() {

        final CharSequence[] opciones = {"Si", "No"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.solicitud_permisos_manuales));
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The tapped index is mapped back to its label, so the branch depends on the label
                // text matching these literals.
                if (opciones[which].equals("Si")) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    //Ingresamos a los detalles de la aplicación
                    //nos situaremos en la aplicación
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);

                } else if (opciones[which].equals("No")) {
                    Toast.makeText(getContext(), getString(R.string.mensaje_cancelar_permisos), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Returns true when a call can be placed now: on versions before API 23, where permissions are
     * granted at install, or when CALL_PHONE is already held. Otherwise it shows the rationale
     * dialog or requests the permission directly, and returns false so the caller waits for
     * onRequestPermissionsResult.
     */
    private boolean validaPermisos() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (getContext().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if ((shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))) {
            cargarDialogoReomendacion();
        } else {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION);
        }

        return false; //implementamos que el metodo retorne falso
    }

    private void mostrarDialogDonar() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        // Not cancelable, so only the cancel or send buttons close it; a tap outside or the back
        // key does nothing.
        alertDialogBuilder.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.donar_layout, null);

        alertDialogBuilder.setView(view);

        dialog = alertDialogBuilder.show();

        // The views are looked up on the dialog after show(), because the inflated content is
        // attached only once the dialog is shown.
        input_numero_desarrollador = dialog.findViewById(R.id.input_numero_dev);
        input_clave_transferencia = dialog.findViewById(R.id.input_clave_transferencia);
        input_cantidad_saldo = dialog.findViewById(R.id.input_cantidad_saldo);

        TextView btnCancelar = dialog.findViewById(R.id.btn_cancelar);
        TextView btnEnviar = dialog.findViewById(R.id.btn_donar_btn);

        // Picks the number before the field is filled, so each opening of the dialog may show a
        // different number.
        seleccionarGanadorDonacion();

        input_numero_desarrollador.setText(numeroSeleccionado);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button needs a selected number and a key longer than one character, and
                // an amount of at least one character. For example, key "7" with amount "10" fails
                // and shows a toast, while key "1234" with amount "10" dials and closes the
                // dialog.
                if (numeroSeleccionado.length() > 1 && input_clave_transferencia.getText().length() > 1 && input_cantidad_saldo.getText().length() > 0) {
                    realizarDonacion();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), getString(R.string.campos_necesarios), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //Si hemos denegado algún permiso anteriormente, es recomendable mostrar un mensaje en pantalla explicando
//el uso del permiso que estamos solicitando/requiriendo
    private void cargarDialogoReomendacion() {

        // The positive button makes the same request with CALL_PHONE_PERMISSION, so the answer
        // returns through onRequestPermissionsResult like a direct request.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(getString(R.string.mensaje_permisos_desactivados));
        dialog.setMessage(getString(R.string.mensaje_permiso_requeridos));
        //agregamos un botón al dialog
        dialog.setPositiveButton(getString(R.string.mensaje_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //El segundo argumento es un valor de identificación de la petición
                //se utiliza para determinar que permisos se han aceptado y denegado
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION);
            }
        });
        dialog.create().show();
    }

    //seleccionar ganador de la donación
    private void seleccionarGanadorDonacion() {
        // A fresh generator seeded with the current time in each call; nextInt(4) for the four
        // entries yields an index from 0 to 3.
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int selector = random.nextInt(TELEFONOS_DONACIONES.length);
        numeroSeleccionado = TELEFONOS_DONACIONES[selector];
    }

    private void realizarDonacion() {

        // Joins the fixed prefix, the selected number, the key and the amount with '*'. The
        // closing '#' is encoded as %23 because a raw '#' in a URI starts a fragment and would be
        // cut off. For example, number N, key "1234" and amount "50" give "*234*1*N*1234*50%23".
        String codigoTransferencia = "*234*1*" + numeroSeleccionado + "*" + input_clave_transferencia.getText() + "*" + input_cantidad_saldo.getText() + Uri.encode("#");

        // ACTION_CALL places the call without further user confirmation, which is why CALL_PHONE
        // is checked just before starting it. If the permission is missing, the method returns
        // without calling.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + codigoTransferencia));
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);

    }

    /**
     * Reuses the shared dialog field, so it then refers to this dialog instead of the donate one.
     */
    private void mostrarDesarrolladores() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(getLayoutInflater().inflate(R.layout.desarrolladores_layout, null));

        dialog = builder.show();

        // Like the donate dialog, the version TextView is found only after show() has attached the
        // layout.
        TextView appVersion = dialog.findViewById(R.id.textViewVersion);
        appVersion.setText(getPackageVersion());


    }

    /**
     * Reads this app's own package info and returns its versionName. If the package lookup fails,
     * it logs the stack trace and returns "", which shows as empty text.
     */
    private String getPackageVersion() {

        PackageManager manager = getContext().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = manager.getPackageInfo(getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return packageInfo.versionName;
    }

}
