/*
 * comprobarDatos checks the form, stores the email and hashed password in fields, and calls
 * loginWebService. That method posts them while a progress dialog blocks the screen. The answer is
 * either the failure keyword or the account as JSON. guardarDatosLocal writes the account to the
 * preferences before abrirPantallaPrincipal replaces the task with CategoriasBlogActivity. The
 * theme preference is loaded first in onCreate and applied once the views are bound.
 */
package com.weltevio.tecnolikeplus.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.tools.ConstantStrings;
import com.weltevio.tecnolikeplus.tools.Encriptador;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Login form. The password is sent hashed; on success the account is saved in the preferences and
 * the main screen opens. Leaving without logging in also opens the main screen.
 */
public class LoginAppActivity extends AppCompatActivity {

    EditText editTextInputCorreo;
    EditText editTextInputClave;
    Button btn_IniciarSesion;
    Button btn_CrearCuenta;
    Button btn_Omitir;

    /**
     * Rebuilt on every login attempt. The progress dialog field is also replaced on each attempt.
     */
    StringRequest stringRequest;
    ProgressDialog progreso;

    /**
     * Set by comprobarDatos and read later by getParams and guardarDatosLocal, which run after the
     * network answers. clave is the trimmed plain text and clave_encriptada is its hashed form.
     */
    String correo;
    String clave;
    String clave_encriptada;

    private SharedPreferences sharedPreferences;
    private String temaActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_app);
        // Loads temaActual, which setThemeApp below switches on, so it must run first.
        cargarTema();

        editTextInputCorreo = findViewById(R.id.input_correo_login);
        editTextInputClave = findViewById(R.id.input_clave_login);
        btn_IniciarSesion = findViewById(R.id.btn_iniciar_sesion);
        btn_CrearCuenta = findViewById(R.id.btn_crear_cuenta_login);
        btn_Omitir = findViewById(R.id.btn_omitir_login);

        setThemeApp();

        // El boton para seguir sin cuenta solo se muestra cuando se llega desde la presentacion.
        if (getIntent().getBooleanExtra("mostrarBoton", false)) {
            btn_Omitir.setVisibility(View.VISIBLE);
        } else {
            btn_Omitir.setVisibility(View.GONE);
        }

        btn_IniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All checks happen before any request; a failed check only shows a Toast.
                comprobarDatos();
            }
        });

        btn_CrearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened on top of this screen. abrirPantallaPrincipal clears both the login and
                // sign-up screens later.
                startActivity(new Intent(LoginAppActivity.this, CrearCuentaActivity.class));
            }
        });

        btn_Omitir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirPantallaPrincipal();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never simply closes this screen; abrirPantallaPrincipal
        // replaces the whole task instead.
        abrirPantallaPrincipal();
    }

    private void comprobarDatos() {
        // Same minimums as CrearCuentaActivity: e-mail at least 3 characters, password at least 8.
        if (editTextInputCorreo.length() >= 3 && editTextInputClave.length() >= 8) {
            // The minimums count the raw text, spaces included, and the email check also sees the
            // untrimmed text. So a trailing space makes the email fail as invalid. A 10-character
            // password that ends in two spaces passes the check and is hashed as 8 characters.
            if (validarEmail(editTextInputCorreo.getText().toString())) {
                correo = editTextInputCorreo.getText().toString().trim();
                // Trimmed as CrearCuentaActivity trims it before hashing it.
                clave = editTextInputClave.getText().toString().trim();
                // Only the hash is sent to the server; the plain clave stays in memory for
                // guardarDatosLocal.
                clave_encriptada = Encriptador.Encriptar(clave);
                loginWebService();
            } else {
                Toast.makeText(this, "El correo no es válido", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Rellene todos los campos requeridos, la clave debe tener 8 caracteres como mínimo", Toast.LENGTH_SHORT).show();
        }
    }

    private void loginWebService() {
        progreso = new ProgressDialog(this);
        // Not cancelable, so the user waits for the answer. The response handler and the timeout,
        // network and server error branches dismiss it.
        progreso.setCancelable(false);
        progreso.setMessage("Iniciando sesión...");
        progreso.show();

        // The server base comes from the url_servidor resource, and the script name is appended.
        String url = getString(R.string.url_servidor) + "login.php?";

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progreso.dismiss();
                // "error_login" is the only failure keyword; any other body is treated as the
                // account JSON.
                if (response.trim().equals("error_login")) {
                    Toast.makeText(getApplicationContext(), "El correo o la contraseña no son correctos", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The dialog is already dismissed, so a body that is not valid JSON, or that
                    // lacks a key, is only logged and the form stays open for another try.
                    guardarDatosLocal(new JSONObject(response.trim()));
                    // Runs only after the account is saved, so the main screen reads the new
                    // values.
                    abrirPantallaPrincipal();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The three types are tested independently; each matching branch shows its message
                // and closes the dialog.
                if (error instanceof TimeoutError) {
                    Toast.makeText(LoginAppActivity.this, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show();
                    progreso.dismiss();
                }

                if (error instanceof NetworkError) {
                    Toast.makeText(LoginAppActivity.this, "Ha ocurrido un error de red", Toast.LENGTH_SHORT).show();
                    progreso.dismiss();
                }

                if (error instanceof ServerError) {
                    Toast.makeText(LoginAppActivity.this, "El servidor no responde", Toast.LENGTH_SHORT).show();
                    progreso.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();

                // Read when Volley builds the POST body, after comprobarDatos has set both fields.
                parametros.put("correo", correo);
                parametros.put("clave", clave_encriptada);

                return parametros;
            }
        };

        stringRequest.setShouldCache(false);
        // 7500 ms timeout, one retry, backoff multiplier 1. Volley grows the timeout by itself on
        // the retry, to 15000 ms, so a TimeoutError can take about 22.5 s to arrive.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1));
        AppStart.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Saves the account under the keys the other screens read. The id is stored as text, as
     * PerfilFragment reads it with getString, and the password as typed (trimmed), since PerfilFragment
     * hashes it before each call.
     */
    private void guardarDatosLocal(JSONObject cuenta) throws JSONException {
        // Every getInt and getString runs before apply(), so a missing key throws before anything
        // is written and no partial account is stored. apply() updates the in-memory values at
        // once and writes to disk in the background.
        sharedPreferences.edit()
                .putString(ConstantStrings.ID_CUENTA, String.valueOf(cuenta.getInt("id")))
                .putString(ConstantStrings.NOMBRE, cuenta.getString("nombre"))
                .putString(ConstantStrings.CORREO_USUARIO, cuenta.getString("correo"))
                .putString(ConstantStrings.CLAVE_USUARIO, clave)
                .putString(ConstantStrings.TIPO_CUENTA, cuenta.getString("tipo"))
                .putString(ConstantStrings.IMAGEN_USUARIO, cuenta.getString("imagen"))
                .apply();
    }

    private void abrirPantallaPrincipal() {
        Intent intent = new Intent(this, CategoriasBlogActivity.class);
        // Clears the login and sign-up screens left below, since CrearCuentaActivity opens a new
        // login on top of this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The new task already clears this screen; finish also ends it when the method is reached
        // from the back key or the skip button.
        finish();
    }

    private Boolean validarEmail(String email) {
        // Matches the whole string against the platform email pattern, so an address with
        // surrounding spaces does not match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void setThemeApp() {
        Date dia = Calendar.getInstance().getTime();
        // A stored value other than the three cases matches none of them and keeps the current
        // mode.
        switch (temaActual) {
            case "auto":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    // && binds tighter than ||, so this reads as hours 0 to 7, or 20 and later.
                    // For example, 03:00 and 21:00 are dark and 12:00 is light.
                    if (dia.getHours() >= 0 && dia.getHours() <= 7 || dia.getHours() >= 20) {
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
        // The same file and key as the other screens; with nothing stored the theme is "auto".
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
        temaActual = sharedPreferences.getString("tema.usuario", "auto");
    }
}
