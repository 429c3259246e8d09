/*
 * Registers a new account: local checks on the form, then a POST to the server script
 * crear_cuenta.php through the app's Volley queue. comprobarDatos validates and fills the
 * nueva_cuenta_* fields and clave_encriptada. crearCuentaWebService builds the request but queues
 * it only once Firebase returns an instance-id token, because getParams reads those fields when
 * Volley sends the request. A "registro" reply clears the form, resets theme, account type and
 * data mode in the shared preferences, and shows a dialog that leads to LoginAppActivity.
 */
package com.weltevio.tecnolikeplus.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
import com.weltevio.tecnolikeplus.tools.Encriptador;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public class CrearCuentaActivity extends AppCompatActivity {

    TextView textViewTitulo;
    EditText editTextInputNombre;
    EditText editTextInputClave;
    EditText editTextInputClaveRevisar;
    EditText editTextInputCorreo;
    Button btn_CrearCuenta;

    /**
     * Built in crearCuentaWebService and handed to the queue only from the Firebase success
     * callback.
     */
    StringRequest stringRequest;
    /**
     * Non-cancelable, so the user cannot resubmit while a request or token lookup is pending. The
     * response, error and token-failure paths each dismiss it.
     */
    ProgressDialog progreso;

    String nueva_cuenta_nombre;
    String nueva_cuenta_clave;
    String nueva_cuenta_correo;
    /**
     * Stays null until the Firebase success callback assigns it, just before the request is
     * queued.
     */
    String nueva_cuenta_token_firebase;
    /**
     * Only this encrypted form of the trimmed password goes to the server; the plain text stays in
     * nueva_cuenta_clave.
     */
    String clave_encriptada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_cuenta);

        // Instanciando los objetos
        textViewTitulo = findViewById(R.id.text_titulo_crear_cuenta);
        editTextInputNombre = findViewById(R.id.input_nombre_crear_cuenta);
        editTextInputClave = findViewById(R.id.input_clave_crear_cuenta);
        editTextInputClaveRevisar = findViewById(R.id.input_clave_repetida_crear_cuenta);
        editTextInputCorreo = findViewById(R.id.input_correo_crear_cuenta);
        btn_CrearCuenta = findViewById(R.id.btn_Nueva_Cuenta);

        btn_CrearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check and the network call start from this button; nothing runs on text
                // change.
                comprobarDatos();
            }
        });
    }

    /**
     * Checks run in order: lengths, password match, then email format. The first failure shows its
     * toast and nothing is sent.
     */
    private void comprobarDatos() {
        // Minimums: name and email at least 3 characters, both password fields at least 8. The
        // password is measured trimmed, as it is saved; the other lengths count surrounding spaces.
        if(editTextInputNombre.length() >= 3 && editTextInputClave.getText().toString().trim().length() >= 8 &&
                editTextInputClaveRevisar.length() >= 8 && editTextInputCorreo.length() >= 3){

            // The raw texts are compared; the password saved below is trimmed.
            if(editTextInputClave.getText().toString().equals(editTextInputClaveRevisar.getText().toString())){

                if(validarEmail(editTextInputCorreo.getText().toString())){
                    // The name is sent as typed, including any surrounding spaces.
                    nueva_cuenta_nombre = editTextInputNombre.getText().toString();
                    nueva_cuenta_correo = editTextInputCorreo.getText().toString().trim();
                    nueva_cuenta_clave = editTextInputClave.getText().toString().trim();

                    clave_encriptada = Encriptador.Encriptar(nueva_cuenta_clave);
                    crearCuentaWebService();
                }else{
                    Toast.makeText(this, "El correo no es válido", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "Las contraseñas no coinciden", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(this, "Rellene todos los campos requeridos, la clave debe tener 8 caracteres como mínimo", Toast.LENGTH_SHORT).show();
        }
    }

    private void crearCuentaWebService() {
        progreso = new ProgressDialog(this);
        progreso.setCancelable(false);
        progreso.setMessage("Creando la cuenta...");
        progreso.show();

        // The parameters travel in the POST body built by getParams, not in this query string.
        String url = getString(R.string.url_servidor) + "crear_cuenta.php?";

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Trimming lets a reply with trailing whitespace or newline still match. A reply
                // matching no case only dismisses the dialog below.
                switch (response.trim()){
                    case "registro":
                        // Si todo sale bien, limpiar los campos y mostrar el aviso de cuenta creada.
                        editTextInputNombre.setText("");
                        editTextInputClave.setText("");
                        editTextInputClaveRevisar.setText("");
                        editTextInputCorreo.setText("");
                        // Saves the local preferences and shows the success dialog; the dismiss
                        // after the switch still runs afterwards.
                        volverLoginExito();
                        break;
                    case "no_registro":
                        // Si ha surgido un error en la insersion comprobar la respuesta del servidor en el Logcat
                        Toast.makeText(getApplicationContext(), getString(R.string.mensaje_no_registro) ,Toast.LENGTH_SHORT).show();
                        Log.i("RESPUESTA: ", "" + response);
                        break;
                    case "error_cuenta_existe":
                        // El correo ya tiene una cuenta registrada
                        Toast.makeText(getApplicationContext(), getString(R.string.mensaje_cuenta_existe) ,Toast.LENGTH_SHORT).show();
                        break;
                }

                // Runs for every reply text, known or not.
                progreso.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Timeout, network and server errors have their own message; every error
                // dismisses the non-cancelable progress dialog.
                if(error instanceof TimeoutError){
                    Toast.makeText(CrearCuentaActivity.this, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show();
                }

                if(error instanceof NetworkError){
                    Toast.makeText(CrearCuentaActivity.this, "Ha ocurrido un error de red", Toast.LENGTH_SHORT).show();
                }

                // Other VolleyError types, such as a parse or authentication failure, show no
                // toast but still reach the dismiss below.
                if(error instanceof ServerError){
                    Toast.makeText(CrearCuentaActivity.this, "El servidor no responde", Toast.LENGTH_SHORT).show();
                }

                progreso.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();

                parametros.put("nombre", nueva_cuenta_nombre);
                parametros.put("clave", clave_encriptada);
                parametros.put("correo", nueva_cuenta_correo);
                parametros.put("token_firebase", nueva_cuenta_token_firebase);

                return parametros;
            }
        };

        // Not caching makes each registration attempt reach the server.
        stringRequest.setShouldCache(false);
        // A 7500 ms timeout with one retry and a backoff multiplier of 1 gives the retry 7500 +
        // 7500 × 1 = 15000 ms, so up to about 22.5 s before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(7500,1,1));

        // La peticion se envia cuando se obtiene el token de Firebase
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The token is stored before queueing, so getParams sees it when Volley builds the
                // body.
                nueva_cuenta_token_firebase =instanceIdResult.getToken();
                AppStart.getInstance().addToRequestQueue(stringRequest);
            }
        });

        // The failure listener is attached to a separate getInstanceId() task; if the token lookup
        // fails, nothing is queued and only the dialog closes.
        FirebaseInstanceId.getInstance().getInstanceId().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(CrearCuentaActivity.this, R.string.error_get_token, Toast.LENGTH_LONG).show();
                progreso.dismiss();
            }
        });

    }

    private void volverLoginExito(){

        // Preferences are written before the dialog appears, so they are saved even if the
        // activity is left without pressing the button.
        guardarDatosLocal();
        AlertDialog.Builder dialog = new AlertDialog.Builder(CrearCuentaActivity.this, R.style.alertDialog);
        // Non-cancelable, so the only way out is "Aceptar", which opens LoginAppActivity with
        // isFirstTime false and finishes this screen.
        dialog.setCancelable(false);
        dialog.setTitle("TecnoLike+");
        dialog.setMessage(getString(R.string.mensaje_cuenta_creada));
        dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(getApplicationContext(), LoginAppActivity.class).putExtra("isFirstTime",false));
                finish();
            }
        });
        // getButton returns the button only once the dialog is shown, hence styling the result of
        // show().
        Button positiveButton = dialog.show().getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        positiveButton.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    }

    private Boolean validarEmail(String email){
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void guardarDatosLocal() {
        // Same file and keys that CategoriasBlogActivity reads; after registration the theme there
        // becomes "auto".
        SharedPreferences prefs = getSharedPreferences("com.weltevio.tecnolikeplus",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // limpiar preferencias
        editor.remove("tema.usuario").apply();
        editor.remove("tipocuenta.usuario").apply();
        editor.remove("data.mode").apply();

        // guardar nuevas preferencias
        editor.putString("tema.usuario","auto").apply();
        // The account type comes from a string resource rather than from the server's reply.
        editor.putString("tipocuenta.usuario",getString(R.string.tipo_cuenta_default)).apply();
        editor.putString("data.mode","disable").apply();
        editor.commit();
    }
}
