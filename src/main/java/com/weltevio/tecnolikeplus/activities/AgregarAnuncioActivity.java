/*
 * Lets the user write an advertisement with a title, sponsor, description, contact details and a
 * gallery picture, then posts it to the server. The image flow runs from the storage permission
 * check, through a picker dialog, into onActivityResult. That step loads the bitmap, may shrink
 * it, and sets the path marker. The publish button then validates the fields, Base64-encodes the
 * bitmap and passes everything to enviarAnuncio, which queues a Volley POST through AppStart and
 * clears the form on success. onCreate reads the theme and account name from shared preferences
 * before wiring the listeners, and applies night mode last.
 */
package com.weltevio.tecnolikeplus.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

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
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.Path;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AgregarAnuncioActivity extends AppCompatActivity {
    /**
     * Base64 JPEG text of bitmap, filled just before a send and read by getParams; reset to an
     * empty string after a successful publish.
     */
    String b64imagen;
    /**
     * Picked picture, possibly resized; null until a pick loads and null again after a successful
     * publish.
     */
    Bitmap bitmap;
    ImageView btn_atras;
    TextView btn_publicar;
    Button btn_select_imagen;
    /**
     * Set by setThemeApp and read only for its hour in the auto theme branch.
     */
    Date dateCurrentTime;
    ImageView imagen_preview;
    EditText input_correo;
    EditText input_descripcion;
    EditText input_nombre;
    EditText input_telefono;
    EditText input_telegram;
    EditText input_titulo;
    /**
     * Account name from preferences, sent as the autor form parameter.
     */
    String nombreLocal;
    /**
     * Holds the marker string set once a picked image loads, not a file location; null before any
     * pick.
     */
    private String path;
    /**
     * A new dialog is created for each send; it is not cancelable, so each Volley callback must
     * dismiss it.
     */
    ProgressDialog progreso;
    SharedPreferences sharedPreferences;
    /**
     * Holds the most recent publish request; each send replaces it.
     */
    StringRequest stringRequest;
    /**
     * Theme choice loaded by cargarTema; it must be set before setThemeApp switches on it.
     */
    private String temaActual;
    /**
     * Prefix joined to the entered handle, so an empty handle still sends the bare prefix.
     */
    private static final String URL_TELEGRAM = "https://t.me/";
    /**
     * Request code that links the gallery pick intent to onActivityResult.
     */
    private static final int COD_SELECCIONA = 10;

    /**
     * Finds the views, then loads the theme and account name before any listener can fire, because
     * getParams later reads nombreLocal.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_anuncio);
        this.btn_atras = findViewById(R.id.btn_atras);
        this.btn_publicar = findViewById(R.id.btn_publicar);
        this.btn_select_imagen = findViewById(R.id.btn_insert_imagen);
        this.imagen_preview = findViewById(R.id.img_view_preview);
        this.input_titulo = findViewById(R.id.input_titulo);
        this.input_nombre = findViewById(R.id.input_patrocinador);
        this.input_telefono = findViewById(R.id.input_telefono_patrocinador);
        this.input_telegram = findViewById(R.id.input_telegram);
        this.input_correo = findViewById(R.id.input_correo_patrocinador);
        this.input_descripcion = findViewById(R.id.input_descripcion);
        cargarTema();
        cargarDatosLocales();
        this.btn_atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgregarAnuncioActivity.this.finish();
            }
        });
        this.btn_publicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Title and description need at least 4 characters and the sponsor at least 3. For
                // example, a 3-letter title fails and shows the required-fields message.
                if (AgregarAnuncioActivity.this.input_titulo.getText().length() > 3 && AgregarAnuncioActivity.this.input_nombre.getText().length() >= 3 && AgregarAnuncioActivity.this.input_descripcion.getText().length() > 3) {
                    // path is set to a non-empty marker only after a picked image loads. A
                    // successful publish resets it to "", which forces a new pick before the next
                    // ad.
                    if (AgregarAnuncioActivity.this.path != null && AgregarAnuncioActivity.this.path.length() > 3) {
                        String correo = AgregarAnuncioActivity.this.input_correo.getText().toString().trim();
                        // The +53 prefix is always added, so telefono has 3 characters even when
                        // the field is empty. The length-8 tests therefore need at least 5 entered
                        // characters.
                        String telefono = "+53" + AgregarAnuncioActivity.this.input_telefono.getText().toString().trim();
                        // Passes with a valid email or a long enough phone. For example, an empty
                        // email with 53123 gives "+5353123", which is 8 characters, so the send
                        // goes ahead.
                        if (AgregarAnuncioActivity.this.validarEmail(correo) || telefono.length() >= 8) {
                            String titulo = AgregarAnuncioActivity.this.input_titulo.getText().toString().trim();
                            String patrocinador = AgregarAnuncioActivity.this.input_nombre.getText().toString().trim();
                            String descripcion = AgregarAnuncioActivity.this.input_descripcion.getText().toString().trim();
                            String telegram = AgregarAnuncioActivity.URL_TELEGRAM + AgregarAnuncioActivity.this.input_telegram.getText().toString().trim();
                            // Encoded here, before enviarAnuncio, so getParams reads the image
                            // picked for this send.
                            AgregarAnuncioActivity.this.b64imagen = AgregarAnuncioActivity.this.convertirImgString(AgregarAnuncioActivity.this.bitmap);
                            if (telefono.length() >= 8 || correo.length() >= 5) {
                                AgregarAnuncioActivity.this.enviarAnuncio(titulo, patrocinador, telefono, telegram, correo, descripcion);
                            } else {
                                Toast.makeText(AgregarAnuncioActivity.this, "Debes poner un correo o un teléfono para poder contactar al anunciante", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AgregarAnuncioActivity.this, "El correo no es valido", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AgregarAnuncioActivity.this, AgregarAnuncioActivity.this.getString(R.string.campos_necesarios), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AgregarAnuncioActivity.this, AgregarAnuncioActivity.this.getString(R.string.campos_necesarios), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Opens the picker only when storage access is already available. Otherwise
        // validarPermisos starts a request or a rationale dialog, and this toast appears.
        this.btn_select_imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AgregarAnuncioActivity.this.validarPermisos()) {
                    AgregarAnuncioActivity.this.mostrarDialogOpciones();
                } else {
                    Toast.makeText(AgregarAnuncioActivity.this.getApplicationContext(), "Se necesitan permisos", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Night mode is applied after the listeners are set, using temaActual loaded by
        // cargarTema.
        setThemeApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches the storage permission request. Any result other than a single grant
        // sends the user to the manual settings prompt.
        if (requestCode == 100 && (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            solicitarPermisosManual();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // COD_SELECCIONA is the gallery pick started from mostrarDialogOpciones.
        if (requestCode == COD_SELECCIONA) {
            // With no returned data, only the no-image message shows and no state changes.
            if (data != null) {
                Uri miPath = data.getData();
                try {
                    // Loads the full picture through the content resolver. On IOException the
                    // marker keeps its previous value, so a first failed pick leaves publishing
                    // blocked.
                    this.bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), miPath);
                    // Resizes only when both sides exceed the limits. For example, 1000x300 is
                    // kept as is, while 1000x600 becomes 408x456.
                    if (this.bitmap.getWidth() > 408 && this.bitmap.getHeight() > 456) {
                        this.bitmap = ajustarImagen(this.bitmap);
                    }
                    // The publish check tests this marker, so it is set only once a picture loaded.
                    this.path = "imagen_cargada";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The preview is loaded from the file path found in the media database, apart
                    // from the bitmap. A failure here leaves the loaded bitmap and marker usable
                    // for publishing.
                    File file = new File(getPathFromUri(miPath));
                    Picasso.get().load(file).fit().centerCrop().into(this.imagen_preview);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                Toast.makeText(this, getString(R.string.mensaje_no_imagen), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when storage access is available: always below API 23, otherwise only when
     * the permission is granted. In other cases it shows a rationale dialog or requests the
     * permission with code 100 and returns false, so the user must tap again after answering.
     */
    private boolean validarPermisos() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cargarDialogoRecomendacion();
            return false;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        return false;
    }

    /**
     * Offers to open the system settings page for this app. Choices are matched by their label
     * text, so the labels and the comparisons must change together.
     */
    private void solicitarPermisosManual() {
        final CharSequence[] opciones = {"Si", "No"};
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setTitle("Desea configurar los permisos manualmente?");
        dialogo.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (opciones[which].equals("Si")) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI built from this app's own name points the settings screen at
                    // this app's details.
                    Uri uri = Uri.fromParts("package", AgregarAnuncioActivity.this.getPackageName(), null);
                    intent.setData(uri);
                    AgregarAnuncioActivity.this.startActivity(intent);
                } else if (opciones[which].equals("No")) {
                    Toast.makeText(AgregarAnuncioActivity.this, "Los permisos no fueron aceptados :(", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        dialogo.show();
    }

    /**
     * Explains why storage access is needed. Accepting requests it again with the same code 100,
     * so onRequestPermissionsResult handles the answer.
     */
    private void cargarDialogoRecomendacion() {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setTitle(getString(R.string.mensaje_permisos_desactivados));
        dialogo.setMessage(getString(R.string.mensaje_necesito_permisos));
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AgregarAnuncioActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        });
        dialogo.show();
    }

    /**
     * Offers a gallery pick or cancel, matched by label text in the same way as
     * solicitarPermisosManual.
     */
    private void mostrarDialogOpciones() {
        final CharSequence[] opciones = {"Elegir de Galería", "Cancelar"};
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setTitle("¿Que desea hacer?");
        dialogo.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (opciones[which].equals("Elegir de Galería")) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    // The request code is COD_SELECCIONA, which onActivityResult handles.
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    AgregarAnuncioActivity.this.startActivityForResult(intent, COD_SELECCIONA);
                } else if (opciones[which].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        dialogo.show();
    }

    /**
     * Shows a blocking progress dialog, then queues a POST. Its form fields come from the final
     * arguments plus the nombreLocal and b64imagen fields. Both listeners dismiss the dialog.
     */
    private void enviarAnuncio(final String titulo, final String patrocinador, final String telefono, final String telegram, final String correo, final String descripcion) {
        this.progreso = new ProgressDialog(this);
        this.progreso.setCancelable(false);
        this.progreso.setMessage("Insertando anuncio...");
        this.progreso.show();
        // Sent as POST with form parameters from getParams.
        String URL = getString(R.string.url_servidor) + "insertar_anuncio.php?";
        this.stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is compared after trimming, so surrounding whitespace or newlines from
                // the server do not change the outcome.
                String respuesta = response.trim();
                // On success, the fields and image state are cleared so the same ad cannot be
                // resent by accident. The Telegram field is left as it is. Any other reply than
                // these two shows nothing but still closes the progress dialog.
                if (respuesta.equals("registro")) {
                    AgregarAnuncioActivity.this.input_nombre.setText("");
                    AgregarAnuncioActivity.this.input_titulo.setText("");
                    AgregarAnuncioActivity.this.input_telefono.setText("");
                    AgregarAnuncioActivity.this.input_correo.setText("");
                    AgregarAnuncioActivity.this.input_descripcion.setText("");
                    try {
                        Picasso.get().load(R.drawable.no_image_v2).fit().centerInside().into(AgregarAnuncioActivity.this.imagen_preview);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AgregarAnuncioActivity.this.bitmap = null;
                    AgregarAnuncioActivity.this.path = "";
                    AgregarAnuncioActivity.this.b64imagen = "";
                    Toast.makeText(AgregarAnuncioActivity.this.getApplicationContext(), "Anuncio publicado", Toast.LENGTH_SHORT).show();
                } else if (respuesta.equals("no_registro")) {
                    Toast.makeText(AgregarAnuncioActivity.this.getApplicationContext(), AgregarAnuncioActivity.this.getString(R.string.mensaje_no_registro), Toast.LENGTH_SHORT).show();
                    Log.i("RESPUESTA: ", "" + response);
                }
                // Records Path.ComeFromDetails in the shared ObjectHolder on every server reply,
                // whether or not the ad was stored.
                ObjectHolder.path = Path.ComeFromDetails;
                AgregarAnuncioActivity.this.progreso.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeout, server and network errors have their own message; every error
                // dismisses the dialog, which is not cancelable.
                if (error instanceof TimeoutError) {
                    Toast.makeText(AgregarAnuncioActivity.this, "El tiempo de espera se ha agotado, inténtelo de nuevo", Toast.LENGTH_SHORT).show();
                }
                if (error instanceof ServerError) {
                    Toast.makeText(AgregarAnuncioActivity.this, "El servidor no responde en estos momentos, inténtalo más tarde", Toast.LENGTH_SHORT).show();
                }
                // In Volley, NoConnectionError is a subclass of NetworkError, so it also gets the
                // connection message. Error types outside these three show no toast.
                if (error instanceof NetworkError) {
                    Toast.makeText(AgregarAnuncioActivity.this, AgregarAnuncioActivity.this.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
                AgregarAnuncioActivity.this.progreso.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("titulo", titulo);
                parametros.put("patrocinador", patrocinador);
                parametros.put("descripcion", descripcion);
                parametros.put("autor", AgregarAnuncioActivity.this.nombreLocal);
                parametros.put("telefono", telefono);
                parametros.put("telegram", telegram);
                parametros.put("correo", correo);
                parametros.put("imagen", AgregarAnuncioActivity.this.b64imagen);
                return parametros;
            }
        };
        // Caching is turned off so each tap sends a new POST.
        this.stringRequest.setShouldCache(false);
        // The timeout is 15000 ms with one retry and a multiplier of 1.0. The retry's timeout
        // grows by 15000 times 1.0, to 30 seconds, so a failing send can take about 45 seconds
        // before the error listener runs.
        this.stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        // Queued on the app-wide request queue returned by AppStart; both listeners run later,
        // after the network call ends.
        AppStart.getInstance().addToRequestQueue(this.stringRequest);
    }

    // Stretches the image to exactly 408x456 when it exceeds either bound
    private Bitmap ajustarImagen(Bitmap bitmap) {
        int maxAncho = 408;
        int maxAlto = 456;
        int ancho = bitmap.getWidth();
        int alto = bitmap.getHeight();
        if (ancho > maxAncho || alto > maxAlto) {
            // Width and height get separate factors. For example, 1632x912 is scaled by 0.25 and
            // 0.5, which gives 408x456.
            float escala = (float) maxAncho / ancho;
            float escalaAltura = (float) maxAlto / alto;
            Matrix matrix = new Matrix();
            matrix.postScale(escala, escalaAltura);
            // Passing false skips bilinear filtering when sampling the scaled pixels.
            return Bitmap.createBitmap(bitmap, 0, 0, ancho, alto, matrix, false);
        }
        return bitmap;
    }

    /**
     * Compresses to JPEG at quality 80, then encodes with Base64 DEFAULT flags, which wrap the
     * text with line breaks. The server gets that text as the imagen field. The bitmap must not be
     * null.
     */
    private String convertirImgString(Bitmap bitmap) {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, array);
        byte[] imageByte = array.toByteArray();
        String imagenString = Base64.encodeToString(imageByte, Base64.DEFAULT);
        return imagenString;
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the value in the first row,
     * closing the cursor before returning.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    private void cargarDatosLocales() {
        // Uses the same preferences file as cargarTema, in private mode.
        this.sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
        // Gives an empty string when no account name was saved; that empty value is still sent as
        // autor.
        this.nombreLocal = this.sharedPreferences.getString("nombre.cuenta", "");
    }

    private void setThemeApp() {
        this.dateCurrentTime = Calendar.getInstance().getTime();
        // Any other stored value than these three leaves the night mode unchanged.
        switch (this.temaActual) {
            case "auto":
                // From API 29, auto follows the system setting. Below that, night mode is chosen
                // from 00:00 to 07:59 and from 20:00 onward, and day mode otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    return;
                } else if ((this.dateCurrentTime.getHours() >= 0 && this.dateCurrentTime.getHours() <= 7) || this.dateCurrentTime.getHours() >= 20) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    return;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    return;
                }
            case "claro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                return;
            case "oscuro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                return;
            default:
                return;
        }
    }

    /**
     * Matches the whole string against Android's EMAIL_ADDRESS pattern, so an empty string fails.
     */
    private Boolean validarEmail(String Email) {
        return Patterns.EMAIL_ADDRESS.matcher(Email).matches();
    }

    /**
     * Falls back to auto when no theme was saved; this must run before setThemeApp.
     */
    private void cargarTema() {
        this.sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
        this.temaActual = this.sharedPreferences.getString("tema.usuario", "auto");
    }
}
