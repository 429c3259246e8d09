/*
 * Shows one advertisement passed in through the launching Intent, and lets the user contact the
 * advertiser by phone, email or a Telegram link. onCreate reads the extras, shows only the contact
 * buttons whose values are long enough, applies the saved theme, then calls mostrarAnuncio. When
 * online, mostrarAnuncio records the view on a remote service and starts a five-second countdown
 * that relabels the close button. The call button goes through a runtime CALL_PHONE permission
 * flow built from validaPermisos, onRequestPermissionsResult and two dialogs. The back key is
 * ignored, so the close button is the way out.
 */
package com.weltevio.tecnolikeplus.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MostrarAnunciosActivity extends AppCompatActivity {

    /**
     * Request code for CALL_PHONE; onRequestPermissionsResult matches results against it.
     */
    private static final int CALL_PHONE_PERMISSION = 255;

    private TextView textViewTitle, textViewDescription;
    private ImageView imageView;

    private String temaActual;
    Button btn_cerrar;

    SharedPreferences sharedPreferences;
    private TextView btn_promocionarse;
    ImageButton btn_llamar, btn_correo, btn_telegram;

    //variables
    int id;
    /**
     * Copied from the "activo" extra; the call and email buttons act only when it is true.
     */
    Boolean activo = false;
    String title;
    String patrocinador;
    String telefono;
    String telegram;
    String description;
    String correo;
    String fecha;

    CountDownTimer countDownTimer;
    /**
     * Number shown on the close button; each timer tick shows it and then decrements it.
     */
    int counter = 5;
    String imagen;

    Date dateCurrentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_anuncio);

        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);

        btn_cerrar = findViewById(R.id.buttonClose);
        imageView = findViewById(R.id.imageViewAnuncio);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDescription = findViewById(R.id.textViewDescription);
        btn_llamar = findViewById(R.id.btn_llamar);
        btn_correo = findViewById(R.id.btn_correo);
        btn_telegram = findViewById(R.id.btn_telegram);
        btn_promocionarse = findViewById(R.id.btn_promocinarse);

        id = getIntent().getIntExtra("id", 0);
        activo = getIntent().getBooleanExtra("activo", false);
        title = getIntent().getStringExtra("titulo");
        patrocinador = getIntent().getStringExtra("patrocinador");
        telefono = getIntent().getStringExtra("telefono");
        telegram = getIntent().getStringExtra("telegram");
        description = getIntent().getStringExtra("description");
        correo = getIntent().getStringExtra("correo");
        imagen = getIntent().getStringExtra("imagen");
        fecha = getIntent().getStringExtra("fecha");

        btn_correo.setVisibility(View.GONE);
        btn_llamar.setVisibility(View.GONE);
        btn_telegram.setVisibility(View.GONE);

        // The three buttons were hidden just above and are shown only past a length threshold: an
        // email of 5+ characters, a phone of 8+ (for example "12345678"), and a Telegram value
        // longer than 13 characters.
        if (correo.length() >= 5) {
            btn_correo.setVisibility(View.VISIBLE);
        } else {
            btn_correo.setVisibility(View.GONE);
        }

        if (telefono.length() >= 8) {
            btn_llamar.setVisibility(View.VISIBLE);
        } else {
            btn_llamar.setVisibility(View.GONE);
        }

        if (telegram.length() > 13) {
            btn_telegram.setVisibility(View.VISIBLE);
        } else {
            btn_telegram.setVisibility(View.GONE);
        }

        // cargarTema must run first: setThemeApp switches on temaActual, and a switch on a null
        // String throws NullPointerException.
        cargarTema();
        setThemeApp();

        // Five seconds with one-second ticks; each tick writes the current counter into the button
        // text, so it counts down from 5.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btn_cerrar.setText(String.format(Locale.getDefault(), "%d segundos restantes", counter--));
            }

            @Override
            public void onFinish() {
                // The close button is enabled here, once the countdown ends.
                btn_cerrar.setText("Cerrar");
                btn_cerrar.setEnabled(true);
            }
        };

        mostrarAnuncio();

        btn_cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_llamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Besides the number, the ad must be active and the permission granted. If
                // validaPermisos has to ask first it returns false, so the user taps again after
                // granting.
                if (telefono.length() > 1) {

                    if (activo) {

                        if (validaPermisos()) {

                            Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefono));

                            // ACTION_CALL dials directly and needs CALL_PHONE at runtime, so the
                            // grant is checked again just before starting it.
                            if (!(ActivityCompat.checkSelfPermission(MostrarAnunciosActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                                return;
                            }
                            startActivity(intentCall);
                        }
                    }

                } else {
                    Toast.makeText(MostrarAnunciosActivity.this, "Este anuncio no tiene numero de telefono", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btn_telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The telegram extra is parsed as a full URI and handed to any app that can view
                // it.
                Intent intentTelegram = new Intent(Intent.ACTION_VIEW);
                intentTelegram.setData(Uri.parse(telegram));
                startActivity(intentTelegram);

            }
        });

        btn_correo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (correo.length() > 1) {
                    if (activo) {
                        enviarCorreo();
                    }
                } else {
                    Toast.makeText(MostrarAnunciosActivity.this, "Este anuncio no tiene correo", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btn_promocionarse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarCorreoPromocionarse();
            }
        });


    }

    /**
     * Fills the title and description and loads the image with Glide. An animated placeholder is
     * shown as a thumbnail until the image arrives.
     */
    private void mostrarAnuncio() {

        textViewTitle.setText(title);
        textViewDescription.setText(description);

        Glide.with(this)
                .load(imagen)
                .thumbnail(Glide.with(this).load(R.drawable.animation_placeholder).centerInside())
                .fitCenter()
                .into(imageView);

        // Only this branch records the view and starts the countdown. With no connection the user
        // gets a toast and onFinish never runs.
        if (ConnectionTools.isConnectedToInternet(MostrarAnunciosActivity.this)) {
            addViewToAdversiting(id);
            countDownTimer.start();
        } else {
            Toast.makeText(MostrarAnunciosActivity.this, getString(R.string.mensaje_no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CALL_PHONE_PERMISSION:

                // On a grant nothing else happens; the user taps call again. Any other result
                // opens the dialog that points to the app settings.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    solicitarPermisosManual();
                }

                break;
        }

    }

    /**
     * Left empty so the back key cannot close the ad; leaving goes through the close button.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Applies the theme chosen in preferences. For "auto" it follows the system on Android 10 and
     * later. On older versions it uses the clock: night from 00:00 through 07:59 and from 20:00
     * on, so 21h gives night mode and 8h gives day mode. Any other value leaves the night mode
     * unchanged.
     */
    private void setThemeApp() {

        dateCurrentTime = Calendar.getInstance().getTime();

        switch (temaActual) {

            case "auto":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {

                    if (dateCurrentTime.getHours() >= 0 && dateCurrentTime.getHours() <= 7
                            || dateCurrentTime.getHours() >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }

                }
                break;
            case "claro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "oscuro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

        }
    }

    private void cargarTema() {
        // Uses "auto" when the user has never chosen a theme.
        temaActual = sharedPreferences.getString("tema.usuario", "auto");
    }

    /**
     * Shown after the permission is refused. "Si" opens this app's details page in system
     * settings, where it can be granted by hand; "No" shows a toast and closes the dialog.
     */
    private void solicitarPermisosManual() {

        final CharSequence[] opciones = {"Si", "No"};

        final AlertDialog.Builder alertOpciones = new AlertDialog.Builder(MostrarAnunciosActivity.this);
        alertOpciones.setTitle(getString(R.string.solicitud_permisos_manuales));
        alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                if (opciones[i].equals("Si")) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else if (opciones[i].equals("No")) {
                    Toast.makeText(MostrarAnunciosActivity.this, getString(R.string.mensaje_cancelar_permisos), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }

            }
        });
        alertOpciones.show();

    }

    /**
     * Returns true with no prompt below Android 6, where permissions are granted at install, or
     * when CALL_PHONE is already granted. Otherwise it shows a rationale dialog or requests the
     * permission directly, and returns false so the caller does not dial yet.
     */
    private boolean validaPermisos() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
            cargarDialogoReomendacion();
        } else {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION);
        }

        return false;

    }

    /**
     * Explains why the permission is needed; accepting issues the same request as validaPermisos,
     * whose result arrives in onRequestPermissionsResult.
     */
    private void cargarDialogoReomendacion() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(MostrarAnunciosActivity.this);
        dialog.setTitle(getString(R.string.mensaje_permisos_desactivados));
        dialog.setMessage(getString(R.string.mensaje_permiso_requeridos));
        dialog.setPositiveButton(getString(R.string.mensaje_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION);

            }
        });

        dialog.create().show();

    }

    /**
     * Posts one view record for the ad to the remote service. The listeners do not act on the
     * response or on errors, so the screen works the same whether or not the post succeeds.
     */
    private void addViewToAdversiting(final int idAnuncio) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                String.format(Locale.getDefault(), "%s", "https://ads-service.example/webservices/insertar_vistas_anuncios.php"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.contains("registro")) {

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> parametros = new HashMap<>();

                parametros.put("idAnuncio", String.format(Locale.getDefault(), "%d", idAnuncio));
                // Users with no saved email are sent as "usuario_no_registrado".
                parametros.put("correo", sharedPreferences.getString("correo.usuario", "usuario_no_registrado"));
                return parametros;

            }
        };

        // Caching is off so each view is posted to the server rather than answered from Volley's
        // cache.
        stringRequest.setShouldCache(false);
        // Requests go through the queue held by the AppStart singleton.
        AppStart.getInstance().addToRequestQueue(stringRequest);

    }

    private void enviarCorreo() {

        // The address and subject are URI-encoded so characters such as '+' or accented letters
        // survive the mailto URI.
        String uriText =
                "mailto:" + Uri.encode(correo) +
                        "?subject=" + Uri.encode("Tecnolike+ Promoción");

        Uri uri = Uri.parse(uriText);

        // ACTION_SENDTO with a mailto URI is matched by email apps; the chooser has an empty
        // title.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        startActivity(Intent.createChooser(sendIntent, ""));

    }

    /**
     * Builds the same kind of mailto chooser as enviarCorreo, but to the service's fixed contact
     * address with a subject about promoting in the app.
     */
    private void enviarCorreoPromocionarse() {

        String uriText =
                "mailto:" + Uri.encode("contacto@ads-service.example") +
                        "?subject=" + Uri.encode("TecnoLike+ App Promocionarse");

        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        startActivity(Intent.createChooser(sendIntent, ""));

    }

}
