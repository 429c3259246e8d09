/*
 * Shows the profile screen: the stored account's name, email and avatar above a settings list
 * whose entries depend on whether account data is found in local preferences and on the stored
 * account type. cargarDatosLocales copies the account, theme and data-saving values from one
 * SharedPreferences file into fields. validarDatosUsuario, crearItems and mostrarMenu then run in
 * that order, because the list is built from those fields and from the flag they set. Taps on the
 * list are dispatched by menu ID to dialogs, other activities, a messaging-topic switch or
 * sign-out, which removes the account keys and reruns the same three steps. Name, password and
 * avatar changes are POSTed through Volley to scripts under R.string.url_servidor; the avatar
 * first passes through a permission check, the gallery or camera, a 1:1 crop and Base64 JPEG
 * encoding.
 */
package com.weltevio.tecnolikeplus.activities.fragments.perfil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.AjustesServidorActivity;
import com.weltevio.tecnolikeplus.activities.EnviarNotificasionesActivity;
import com.weltevio.tecnolikeplus.activities.GestorAnunciosActivity;
import com.weltevio.tecnolikeplus.activities.StatsActivity;
import com.weltevio.tecnolikeplus.adapters.PerfilAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.ItemsPerfil;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.Encriptador;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;
import com.weltevio.tecnolikeplus.tools.ViewTypes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;

public class PerfilFragment extends Fragment {

    /**
     * Dialog inputs that are looked up after their dialog is shown and read by that dialog's
     * positive listener; they stay null until editarNombre or editarClave has run.
     */
    private EditText edit_text_change_nombre;
    private EditText edit_text_new_clave, edit_text_verify_new_clave;
    private TextView profile_nombre, profile_correo;

    /**
     * Holds the name, email, avatar and badge; it is visible only when stored account data was
     * found, and tapping it opens the name editor.
     */
    private CardView cardView_perfil;
    private RecyclerView recyclerPerfil;
    /**
     * Entries of the settings list in the order crearItems adds them; cleared on sign-out before
     * the list is rebuilt.
     */
    private ArrayList<ItemsPerfil> items;
    private PerfilAdapter adapter;
    /**
     * Opened once in onCreateView on the preferences file named after the package. The account
     * keys, tema.usuario and data.mode all live there, and methods that reopen a file by the same
     * name and mode get the same shared store.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Each of the three web-service methods builds a new request into this field before queuing
     * it, so it refers only to the most recent one.
     */
    private StringRequest stringRequest;

    /**
     * Holds whichever AlertDialog was shown most recently. The option listeners in
     * configuraiconModoLite and mostrarAjustesTema dismiss through this field rather than through
     * a local, so they close whatever it holds when they run.
     */
    private AlertDialog dialog = null;
    /**
     * A new non-cancelable progress dialog is created for each web request and dismissed from that
     * request's response or error listener.
     */
    private ProgressDialog progreso;
    /**
     * Set by validarDatosUsuario only when a stored name, email and account type were found.
     * crearItems reads it to decide which signed-in entries to add, so it must be set before the
     * list is built.
     */
    private Boolean datosLocalesEncontrados = false;
    private CircleImageView imgPerfil;
    private ImageView imgCuentaOficial;
    /**
     * Copies of the stored account values loaded by cargarDatosLocales. usuario is also
     * overwritten with the text typed in the name dialog before upload, clave is replaced by
     * clave_nueva after a confirmed password change, and clave_nueva is set only by the password
     * dialog.
     */
    private String usuario, correo, clave, tipoCuenta, id_cuenta, clave_nueva, img_avatar_ruta;
    /**
     * Loaded with the defaults auto and disable when the keys are absent; mostrarAjustesTema and
     * updateModoLiteState change them and write them back.
     */
    private String temaActual, modoAhorro;


    /**
     * Output URI of the last successful crop; the gallery branch of onActivityResult uses a local
     * variable of the same name instead.
     */
    Uri mImageUri;
    /**
     * Request codes for the gallery pick and the camera capture. onActivityResult switches on them
     * alongside CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, so they have to stay distinct from it
     * and from each other.
     */
    private static final int COD_SELECCIONA = 100;
    private static final int COD_FOTO = 150;
    /**
     * Request code for the combined storage and camera permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_AND_STORAGE_PERMISSION = 200;
    /**
     * Relative folder under external storage where abrirCamara places captured photos. The same
     * text is written literally in abrirCamara's mkdirs call, so the two must change together.
     */
    private static final String DIRECTORIO_IMAGEN = "TecnoLikePlus/Imagenes";
    private static final String CARPETA_IMAGEN = "/Imagenes";
    private static final String CARPETA_PRINCIPAL = "TecnoLikePlus";
    /**
     * Absolute file path chosen by abrirCamara just before the camera is launched, and passed to
     * the media scanner when the COD_FOTO result arrives.
     */
    private String path;
    /**
     * Bitmap decoded from the cropped image and handed to guardarImagen for encoding and upload.
     */
    private Bitmap bitmapImgPerfil;

    /**
     * Inflates the layout, binds the views, then loads stored data before building the list.
     * validarDatosUsuario fills the fields and the datosLocalesEncontrados flag that crearItems
     * reads, and crearItems must fill items before mostrarMenu hands them to a new adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_perfil, container, false);

        // Starts empty with room for ten. The largest list crearItems builds, for an
        // administrador, has nine entries (IDs 1, 2, 3, 4, 9, 5, 6, 7, 8).
        items = new ArrayList<ItemsPerfil>(10);
        profile_nombre = view.findViewById(R.id.text_nombre_cuenta_banco);
        profile_correo = view.findViewById(R.id.txt_correo_cuenta);
        cardView_perfil = view.findViewById(R.id.cardView_perfil);
        imgPerfil = view.findViewById(R.id.perfil_avatar);
        imgCuentaOficial = view.findViewById(R.id.imagen_cuenta_verificada);
        recyclerPerfil = view.findViewById(R.id.rc_perfil);

        // Must be assigned before validarDatosUsuario, because cargarDatosLocales reads every
        // stored value through this field.
        sharedPreferences = requireContext().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
        validarDatosUsuario();
        recyclerPerfil.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerPerfil.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        // Dividers are added once here, while mostrarMenu only replaces the adapter, so rebuilding
        // the list after sign-out does not stack extra dividers.
        recyclerPerfil.addItemDecoration(divider);
        crearItems();
        mostrarMenu();

        cardView_perfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name editor opens only with a connection, since its only action is a server
                // request.
                if (ConnectionTools.isConnectedToInternet(requireContext())) {
                    editarNombre();
                } else {
                    Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });


        imgPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same connectivity gate applies to the avatar, because the picked and cropped
                // image ends in an upload; guardarImagen checks again before sending.
                if (ConnectionTools.isConnectedToInternet(requireContext())) {
                    cambiarImagenPerfil();
                } else {
                    Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Opts into options-menu callbacks so that onCreateOptionsMenu runs and adjusts the login
        // and search items.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions are requested together, so a full grant yields two results. Granting
        // does nothing further, and the user taps the avatar again to continue. Any denial, or an
        // empty result array from an interrupted request, leads to the dialog that offers the
        // app's system settings page.
        if (requestCode == CAMERA_AND_STORAGE_PERMISSION) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            } else {
                solicitarPermisosManual();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Stores the login item in ObjectHolder so that cerrarSeccion can show it again later.
        // Whether an account is stored is judged here only by a non-empty nombre.cuenta, not by
        // the length checks in cargarDatosLocales.
        inflater.inflate(R.menu.menu_empty, menu);
        ObjectHolder.itemLogin = menu.findItem(R.id.action_login);
        SharedPreferences pref = requireContext().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
        String nombre = pref.getString("nombre.cuenta", "");

        // With no stored name, only the search item is passed to showActionbarMenuItem and the
        // login item is left as inflated; with a name, both items are hidden.
        if (nombre.length() == 0) {
            UITools.showActionbarMenuItem(ObjectHolder.itemSearch);
        } else {
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
            UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the three steps of the avatar flow: a gallery pick or a camera capture each lead
        // to the cropper, and the crop result leads to the upload.
        switch (requestCode) {
            case COD_SELECCIONA:
                // The gallery result is used only when an Intent with data came back; this local
                // URI is separate from the mImageUri field.
                if (data != null) {
                    Uri mImageUri = data.getData();
                    cropImage(mImageUri);
                }
                break;

            case COD_FOTO:
                // A cancelled camera wrote no picture, so there is nothing to scan.
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    // The captured file is handed to the media scanner first, and the crop starts
                    // from the content URI the scanner reports, so the cropper opens an indexed
                    // media item rather than the raw path. If scanning yields no URI, the flow
                    // stops with no message, and any exception from starting the scan is
                    // swallowed.
                    MediaScannerConnection.scanFile(getContext(), new String[]{path}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    if (uri != null && uri.getPath() != null)
                                        cropImage(uri);
                                }
                            });
                } catch (Exception ignored) {

                }
                break;

            // A successful crop gives a URI to the cropped file, which is decoded into a full
            // bitmap and passed on for encoding and upload. A decode IOException is only printed,
            // and nothing is uploaded.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    mImageUri = result.getUri();
                    try {
                        bitmapImgPerfil = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), mImageUri);
                        guardarImagen(bitmapImgPerfil);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;


        }
    }

    /**
     * Starts the cropper on the given image with a fixed 1:1 aspect ratio and an oval crop window,
     * delivering its result to this fragment's onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void cropImage(Uri mImageUri) {
        CropImage.activity(mImageUri)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(requireContext(), this);
    }

    /**
     * Asks for confirmation before signing out. The dialog cannot be dismissed by tapping outside,
     * so only Salir or Cancelar closes it.
     */
    private void cerrarSeccion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alertDialog);
        builder.setCancelable(false);
        builder.setTitle("TecnoLike+");
        builder.setMessage("¿Está seguro de que desea cerrar la sección actual?");
        builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sign-out order matters. The old items are cleared first so crearItems appends to
                // an empty list, and the account keys are removed next. Only then are
                // validarDatosUsuario, crearItems and mostrarMenu rerun, so the card hides and the
                // list shrinks to the saving-mode and theme entries (IDs 1 and 3).
                items.clear();
                UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
                // Only the account keys are removed; tema.usuario, data.mode and notificationsOn
                // stay, so the theme and data-saving choices survive signing out.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("imagen.usuario").apply();
                editor.remove("nombre.cuenta").apply();
                editor.remove("clave.usuario").apply();
                editor.remove("tipocuenta.usuario").apply();
                editor.remove("correo.usuario").apply();
                editor.remove("id.cuenta.usuario").apply();
                editor.remove("clave.usuario").apply();
                editor.commit();
                tipoCuenta = "usuario";
                datosLocalesEncontrados = false;
                validarDatosUsuario();
                crearItems();
                mostrarMenu();
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // The button colours are set after show(), because the dialog's buttons exist only once it
        // is displayed.
        dialog = builder.show();
        Button buttonSalir = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonCancelar = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        buttonSalir.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        buttonCancelar.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        buttonSalir.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        buttonCancelar.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    }


    /**
     * Derives the signed-in state from cargarDatosLocales, where any summary longer than one
     * character counts as signed in. The avatar uses the stored path only when it is longer than
     * two characters, and otherwise uses the bundled default image.
     */
    private void validarDatosUsuario() {
        String datos = cargarDatosLocales();
        if (datos.length() > 1) {
            datosLocalesEncontrados = true;
            if (img_avatar_ruta.length() > 2) {
                Glide.with(requireContext()).load(img_avatar_ruta).placeholder(R.drawable.animation_placeholder)
                        .error(R.drawable.avatar_default).centerCrop().into(imgPerfil);
            } else {
                Glide.with(requireContext()).load(R.drawable.avatar_default).centerCrop().into(imgPerfil);
            }

            // Only administrador and moderador show the badge. usuario and any other stored type
            // hide it with INVISIBLE, which keeps its space in the layout.
            if (tipoCuenta.equals("usuario")) {
                imgCuentaOficial.setVisibility(View.INVISIBLE);
            } else if (tipoCuenta.equals("administrador") || tipoCuenta.equals("moderador")) {
                imgCuentaOficial.setVisibility(View.VISIBLE);
            } else {
                imgCuentaOficial.setVisibility(View.INVISIBLE);
            }

            cardView_perfil.setVisibility(View.VISIBLE);
            profile_nombre.setText(usuario);
            profile_correo.setText(correo);
        } else {
            datosLocalesEncontrados = false;
            // Without stored account data the whole card is GONE, so neither name editing nor an
            // avatar change can be started from it.
            cardView_perfil.setVisibility(View.GONE);
        }
    }

    private void editarNombre() {
        // The dialog ignores outside taps, and its field is prefilled from nombre.cuenta rather
        // than from the usuario field.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alertDialog)
                .setCancelable(false)
                .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            usuario = edit_text_change_nombre.getText().toString();
                            // Names shorter than four characters are rejected: Ana (3) shows the
                            // minimum-length toast, while Anas (4) is sent. Builder buttons close
                            // the dialog after their listener returns, so a rejected name still
                            // closes it.
                            if (usuario.length() >= 4) {
                                cambiarNombreWebService();
                                dialogInterface.dismiss();
                            } else {
                                Toast.makeText(getContext(), "El nombre debe tener minimo 4 caracteres", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.modificar_perfil_layaut_nombre, null);
        builder.setView(dialog_layout);
        dialog = builder.show();

        // The EditText can be looked up only after show(), once the inflated layout is attached to
        // the dialog; the positive listener reads it through the field.
        edit_text_change_nombre = dialog.findViewById(R.id.input_current_nombre);
        SharedPreferences preferences = requireContext().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
        String nombre = preferences.getString("nombre.cuenta", "");
        edit_text_change_nombre.setText(nombre);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.colorBackground);

        Button btnPositivo = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNeutro = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btnPositivo.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        btnPositivo.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        btnNeutro.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        btnNeutro.setTextColor(getResources().getColor(R.color.colorTextPrimary));
    }

    private void cambiarNombreWebService() {
        String url = getString(R.string.url_servidor) + "editar_nombre.php?";
        progreso = new ProgressDialog(getContext());
        progreso.setCancelable(false);
        progreso.setMessage("Espere...");
        progreso.show();
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The server replies with plain text. actualizado updates the label and
                // nombre.cuenta, no_actualizado shows a failure toast, and any other body only
                // closes the progress dialog.
                switch (response.trim()) {
                    case "actualizado":
                        Toast.makeText(getContext(), "Su nombre se ha actualizado", Toast.LENGTH_SHORT).show();
                        profile_nombre.setText(usuario);
                        guardarNombreLocal();
                        break;
                    case "no_actualizado":
                        Toast.makeText(getContext(), "No se ha podido editar el nombre :(", Toast.LENGTH_SHORT).show();
                        break;
                }
                progreso.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                // Error types are tested independently. NoConnectionError is a NetworkError
                // subclass and gets the connection message, while errors of other types only close
                // the progress dialog.
                if (error instanceof TimeoutError) {
                    Toast.makeText(getContext(), requireContext().getResources().getString(R.string.mensaje_tiempo_agotado), Toast.LENGTH_SHORT).show();
                }
                if (error instanceof NetworkError) {
                    Toast.makeText(getContext(), requireContext().getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
                if (error instanceof ServerError) {
                    Toast.makeText(getContext(), "No se ha podido conectar con el servidor", Toast.LENGTH_SHORT).show();
                }

            }
        }) {
            // Volley calls getParams when it builds the form-encoded body, so id_cuenta, usuario
            // and clave are read at send time; the stored clave goes through Encriptador.Encriptar
            // before being sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("id", id_cuenta);
                params.put("nombre", usuario);
                params.put("clave", Encriptador.Encriptar(clave));
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        // Five-second initial timeout, with Volley's default retry count and backoff multiplier;
        // the password and image requests use 15 and 30 seconds.
        int milisegundos = 5 * 1000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(milisegundos, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppStart.getInstance().addToRequestQueue(stringRequest);
    }

    private void editarClave() {
        // Built like the name dialog: its two fields are looked up after show() and read by the
        // positive listener, and Cancelar cancels the dialog rather than dismissing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alertDialog)
                .setCancelable(false)
                .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both entries must be at least eight characters and identical. secreto1
                        // typed twice is accepted, secreto (7) gives the short-password toast, and
                        // two different eight-character values give the mismatch toast. The length
                        // test runs first, so a short mismatched pair is reported only as short.
                        if (edit_text_new_clave.getText().length() >= 8 && edit_text_verify_new_clave.getText().length() >= 8) {
                            if (edit_text_new_clave.getText().toString().equals(edit_text_verify_new_clave.getText().toString())) {
                                clave_nueva = edit_text_new_clave.getText().toString();
                                cambiarClaveWebService();
                                dialogInterface.dismiss();
                            } else {
                                Toast.makeText(getContext(), "La nueva contraseña no coincide", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "La contraseña es corta", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.modificar_perfil_layaut_clave, null);
        builder.setView(dialog_layout);
        dialog = builder.show();

        edit_text_new_clave = dialog.findViewById(R.id.input_new_clave);
        edit_text_verify_new_clave = dialog.findViewById(R.id.input_new_clave_again);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.colorBackground);
        Button btnPositivo = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNeutro = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btnPositivo.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        btnPositivo.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        btnNeutro.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        btnNeutro.setTextColor(getResources().getColor(R.color.colorTextPrimary));
    }

    private void cambiarClaveWebService() {
        String url = getString(R.string.url_servidor) + "editar_clave.php?";
        progreso = new ProgressDialog(getContext());
        progreso.setCancelable(false);
        progreso.setMessage("Espere...");
        progreso.show();

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Same request shape as the name change, but any unexpected reply body is reported
                // as a connection failure, and every Volley error shows one generic message.
                switch (response.trim()) {
                    case "actualizado":
                        Toast.makeText(getContext(), "Su contraseña se actualizo!", Toast.LENGTH_SHORT).show();
                        // Only a confirmed actualizado updates the stored value, so clave keeps
                        // the old value if the server refuses.
                        guardarClaveLocal();
                        break;
                    case "no_actualizado":
                        Toast.makeText(getContext(), "No se ha podido cambiar la contraseña, intente de nuevo :(", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getContext(), "Error de conexion, intentelo de nuevo :(", Toast.LENGTH_SHORT).show();
                        break;
                }
                progreso.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                Toast.makeText(getContext(), "No se ha podido conectar con el servidor", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("id", id_cuenta);
                // The current stored value and the new one each go through Encriptador.Encriptar.
                // clave must still hold the old value here, which holds because guardarClaveLocal
                // swaps it only after the server confirms.
                params.put("clave", Encriptador.Encriptar(clave));
                params.put("nueva_clave", Encriptador.Encriptar(clave_nueva));
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        int milisegundos = 15 * 1000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(milisegundos, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppStart.getInstance().addToRequestQueue(stringRequest);
    }


    private void cambiarImagenPerfil() {
        // Opens the gallery-or-camera chooser only when validarPermisos reports both permissions
        // granted. Otherwise it shows a toast while the permission request or explanation dialog
        // started by validarPermisos is pending.
        if (validarPermisos()) {
            mostrarDialogOpciones();
        } else {
            Toast.makeText(getContext(), getString(R.string.mensaje_permisos_necesarios), Toast.LENGTH_SHORT).show();
        }
    }

    //Metodos que controla el menu del fragment de perfil.
    private void crearItems() {
        // Builds the list in a fixed order with these menu IDs: 1 saving mode, 2 change password,
        // 3 theme, 4 send notifications, 9 notification switch, 5 ads, 6 statistics, 7 server, 8
        // sign out. Positions depend on the account: signed out gives [1, 3], a usuario gives [1,
        // 2, 3, 9, 8], and a moderador gives [1, 2, 3, 9, 6, 8]. That is why taps are dispatched
        // by ID.
        ItemsPerfil perfil1 = new ItemsPerfil();
        perfil1.setMenuID(1);
        perfil1.setMenuName(getString(R.string.text_perfil_modo_lite));
        // Entry 1 is always added first, so updateModoLiteState can rely on index 0. A data.mode
        // value other than disable, min or max leaves the entry without a description or icon.
        switch (modoAhorro) {
            case "disable":
                perfil1.setMenuDescripcion(getString(R.string.ahorro_desactivado));
                perfil1.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_no_ahorro)).getBitmap());
                break;
            case "min":
                perfil1.setMenuDescripcion(getString(R.string.ahorro_minimo));
                perfil1.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_ahorro_normal)).getBitmap());
                break;
            case "max":
                perfil1.setMenuDescripcion(getString(R.string.ahorro_maximo));
                perfil1.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_ahorro_max)).getBitmap());
                break;
            default:

                break;
        }
        items.add(perfil1);


        if (datosLocalesEncontrados) {
            ItemsPerfil perfil2 = new ItemsPerfil();
            perfil2.setMenuID(2);
            perfil2.setMenuName(getString(R.string.menu_cambiar_clave));
            perfil2.setMenuDescripcion(getString(R.string.menu_cambiar_clave_descripcion));
            perfil2.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_cambiar_clave)).getBitmap());
            items.add(perfil2);
        }

        ItemsPerfil perfil3 = new ItemsPerfil();
        perfil3.setMenuID(3);
        perfil3.setMenuName(getString(R.string.menu_seleccion_tema));
        perfil3.setMenuDescripcion(getString(R.string.menu_tema_info));
        perfil3.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_tema)).getBitmap());
        items.add(perfil3);

        if (datosLocalesEncontrados && tipoCuenta.equals("administrador")) {
            ItemsPerfil perfil4 = new ItemsPerfil();
            perfil4.setMenuID(4);
            perfil4.setMenuName(getString(R.string.menu_notificasiones));
            perfil4.setMenuDescripcion(getString(R.string.menu_notificasiones_descripcion));
            perfil4.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_notificasion)).getBitmap());
            items.add(perfil4);
        }

        if (datosLocalesEncontrados) {
            // Entry 9 is created with the SwitchNotification view type; the tap handler looks up
            // R.id.switch_notification only for rows of that type.
            ItemsPerfil perfil4 = new ItemsPerfil(ViewTypes.SwitchNotification);
            perfil4.setMenuID(9);
            perfil4.setMenuName(getString(R.string.menu_notificasiones));
            perfil4.setMenuDescripcion(getString(R.string.menu_notificasiones_activadas_descripcion));
            perfil4.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_notificasion)).getBitmap());
            items.add(perfil4);
        }


        if (datosLocalesEncontrados && tipoCuenta.equals("administrador")) {
            ItemsPerfil perfil5 = new ItemsPerfil();
            perfil5.setMenuID(5);
            perfil5.setMenuName(getString(R.string.menu_anuncios));
            perfil5.setMenuDescripcion(getString(R.string.menu_anuncios_descripcion));
            perfil5.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_anuncios)).getBitmap());
            items.add(perfil5);
        }

        // Statistics appears for a signed-in administrador, or whenever tipoCuenta is moderador.
        if ((datosLocalesEncontrados && tipoCuenta.equals("administrador")) || (tipoCuenta.equals("moderador"))){
            ItemsPerfil perfil6 = new ItemsPerfil();
            perfil6.setMenuID(6);
            perfil6.setMenuName("Estadísticas");
            perfil6.setMenuDescripcion("Información de analítica");
            perfil6.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_estadisticas)).getBitmap());
            items.add(perfil6);
        }

        if (datosLocalesEncontrados && tipoCuenta.equals("administrador")){
            ItemsPerfil perfil7 = new ItemsPerfil();
            perfil7.setMenuID(7);
            perfil7.setMenuName(getString(R.string.menu_estado_server));
            perfil7.setMenuDescripcion(getString(R.string.descr_menu_server));
            perfil7.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_server_settings)).getBitmap());
            items.add(perfil7);
        }

        if (datosLocalesEncontrados) {
            ItemsPerfil perfil8 = new ItemsPerfil();
            perfil8.setMenuID(8);
            perfil8.setMenuName(getString(R.string.menu_cerrar_seccion));
            perfil8.setMenuDescripcion(getString(R.string.menu_cerrar_seccion_descripcion));
            perfil8.setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_salir)).getBitmap());
            items.add(perfil8);
        }


    }

    //Mostramos en el recyclerview la lista de items.
    private void mostrarMenu() {
        // The adapter is created over the current items list, and the click listener resolves each
        // position back through items, so the list and the adapter must stay in step; sign-out
        // rebuilds both.
        adapter = new PerfilAdapter(items, getContext());
        adapter.setOnClickListener(new RecyclerViewAdapterClickListener() {
            @Override
            public void onRecyclerViewItemClicked(View view, final int position, View root) {

                ItemsPerfil itemsPerfil = items.get(position);
                // Dispatch is by menu ID rather than by position, because the set of entries
                // varies by account; an ID not listed here shows a toast.
                switch (itemsPerfil.getMenuID()) {

                    //Cambiamos modo de ahorro lite
                    case 1:
                        configuraiconModoLite();
                        break;

                    //Abrimos el dialog para cambiar la clave, solo si el usuario inicio sesion.
                    case 2:
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            editarClave();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }

                        break;

                    //Abriendo el dialog para seleccionar el tema.
                    case 3:
                        mostrarAjustesTema();
                        break;

                    // Like entry 2, entries 4 to 7 are gated on connectivity; entries 1, 3 and 8
                    // act without it.
                    case 4:
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            Intent intentNotifications = new Intent(getContext(), EnviarNotificasionesActivity.class);
                            startActivity(intentNotifications);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 5:
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            Intent intentAnnouncements = new Intent(getContext(), GestorAnunciosActivity.class);
                            startActivity(intentAnnouncements);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case 6:
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            Intent intentStats = new Intent(getContext(), StatsActivity.class);
                            startActivity(intentStats);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 7:
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            ajustesServidor();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 8:
                        cerrarSeccion();
                        break;

                    case 9:
                        if (ConnectionTools.isConnectedToInternet(requireContext())) {
                            // The switch is read from the tapped row's view, and its checked state
                            // decides the direction: a checked switch unsubscribes from the
                            // tecnoNews topic, and an unchecked one subscribes.
                            if (itemsPerfil.getViewType() == ViewTypes.SwitchNotification) {
                                final Switch aSwitch = view.findViewById(R.id.switch_notification);
                                // A switch toggles itself before its click listener runs, so this
                                // listener flips it back. After the row has been tapped once, a
                                // direct tap on the switch leaves its state unchanged, and only
                                // the subscription callbacks below change it.
                                aSwitch.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        aSwitch.setChecked(!aSwitch.isChecked());
                                    }
                                });
                                if (aSwitch.isChecked()) {
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("tecnoNews")
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // On completion the choice is saved as
                                                    // notificationsOn and the switch is set to match.
                                                    Toast.makeText(getContext(), "Desactivado", Toast.LENGTH_SHORT).show();
                                                    SharedPreferences sharedPref = requireContext().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putBoolean("notificationsOn", false).apply();
                                                    aSwitch.setChecked(false);
                                                }
                                            });
                                } else {
                                    FirebaseMessaging.getInstance().subscribeToTopic("tecnoNews")
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    Toast.makeText(getContext(), "Activado", Toast.LENGTH_SHORT).show();
                                                    SharedPreferences sharedPref = requireContext().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putBoolean("notificationsOn", true).apply();
                                                    aSwitch.setChecked(true);
                                                }
                                            });
                                }

                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
                        }
                        break;


                    default:
                        Toast.makeText(getContext(), "No hay funciones asignadas a este id", Toast.LENGTH_SHORT).show();
                        break;

                }

            }
        });
        recyclerPerfil.setAdapter(adapter);
    }


    private void ajustesServidor() {
        Intent intent = new Intent(requireContext(), AjustesServidorActivity.class);
        startActivity(intent);
    }

    //Abrir dialog para seleccionar el estado del modo de ahorro.
    private void configuraiconModoLite() {
        // Opens a cancelable dialog with three cards. Each card sets modoAhorro, refreshes entry 0
        // and persists the value through updateModoLiteState, then closes the dialog held in the
        // dialog field.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alertDialog);
        builder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.adapter_data_saver, null);
        builder.setView(dialog_layout);
        dialog = builder.show();
        CardView btnAhorroDesactivo = dialog.findViewById(R.id.btn_ahorro_desactivado);
        CardView btnAhorroNormal = dialog.findViewById(R.id.btn_ahorro_normal);
        CardView btnAhorroMax = dialog.findViewById(R.id.btn_ahorro_maximo);

        btnAhorroDesactivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modoAhorro = "disable";
                updateModoLiteState();
                dialog.dismiss();
            }
        });

        btnAhorroNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modoAhorro = "min";
                updateModoLiteState();
                dialog.dismiss();
            }
        });

        btnAhorroMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modoAhorro = "max";
                updateModoLiteState();
                dialog.dismiss();
            }
        });

    }

    //Actualizando el recyclerview, cuando se cambia el modo de ahorro.
    private void updateModoLiteState() {
        // Rewrites entry 0 to match modoAhorro, which works because crearItems always puts the
        // saving-mode entry first. An unrecognised value leaves the entry unchanged but is still
        // saved.
        if (modoAhorro.equals("disable")) {
            items.get(0).setMenuDescripcion(getString(R.string.ahorro_desactivado));
            items.get(0).setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_no_ahorro)).getBitmap());
        }
        if (modoAhorro.equals("min")) {
            items.get(0).setMenuDescripcion(getString(R.string.ahorro_minimo));
            items.get(0).setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_ahorro_normal)).getBitmap());
        }
        if (modoAhorro.equals("max")) {
            items.get(0).setMenuDescripcion(getString(R.string.ahorro_maximo));
            items.get(0).setMenu_image(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_ahorro_max)).getBitmap());
        }

        adapter.notifyItemChanged(0);
        recyclerPerfil.setAdapter(adapter);

        // The mode is stored under data.mode, the key cargarDatosLocales reads with disable as its
        // default, so it is restored when the fragment is rebuilt.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("data.mode");
        editor.putString("data.mode", modoAhorro).apply();
        editor.commit();
    }

    //--------------------------------mostrar ajustes de tema----------------------------------------
    private void mostrarAjustesTema() {
        // The theme dialog uses the default style, not R.style.alertDialog. Each radio saves
        // temaActual to tema.usuario before applying it, so the choice is persisted before any
        // activity recreation the night-mode change may cause.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layaut = inflater.inflate(R.layout.layout_selector_tema, null);
        builder.setView(dialog_layaut);
        dialog = builder.show();
        RadioButton radio_tema_automatico = dialog.findViewById(R.id.radio_tema_automatico);
        RadioButton radio_tema_claro = dialog.findViewById(R.id.radio_tema_claro);
        RadioButton radio_tema_oscuro = dialog.findViewById(R.id.radio_tema_oscuro);

        radio_tema_automatico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temaActual = "auto";
                guardarTema();
                seleccionarTema(temaActual);
                dialog.dismiss();
            }
        });
        radio_tema_claro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temaActual = "claro";
                guardarTema();
                seleccionarTema(temaActual);
                dialog.dismiss();
            }
        });
        radio_tema_oscuro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temaActual = "oscuro";
                guardarTema();
                seleccionarTema(temaActual);
                dialog.dismiss();
            }
        });
        // Preselects the radio that matches temaActual. Any other stored value is treated as auto
        // and the field is reset to it, though nothing is saved until a radio is tapped.
        switch (temaActual) {
            case "auto":
                radio_tema_automatico.setChecked(true);
                break;
            case "claro":
                radio_tema_claro.setChecked(true);
                break;
            case "oscuro":
                radio_tema_oscuro.setChecked(true);
                break;
            default:
                temaActual = "auto";
                radio_tema_automatico.setChecked(true);
                break;
        }


    }
//--------------------FIN DEL METODO ------------------------------

    //-------------Metodos que controlan la seleccion de la imagen de perfil------------------
    //Validamos que los permisos sean correctos antes de acceder a la galeria.
    private boolean validarPermisos() {
        // Returns true below Android 6.0, where permissions are granted at install. Otherwise it
        // returns true only when both storage write and camera are granted. If not, it either
        // shows the explanation dialog (when the system says a rationale should be shown for
        // either permission) or requests both directly, and returns false in both cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if ((ContextCompat.checkSelfPermission(requireContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(requireContext(), CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }

        if (shouldShowRequestPermissionRationale(CAMERA) || shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
            cargarDialogoRecomendacion();
        } else {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, CAMERA_AND_STORAGE_PERMISSION);
        }
        return false;
    }

    //Si el usuario denego los permisos preguntamos si desea habilitarlos.
    private void solicitarPermisosManual() {
        // Offers the app's system settings page after a denial: Si opens it for this package, and
        // No shows a toast. The choice is identified by comparing label text, so the labels and
        // the comparisons must change together.
        final CharSequence[] opciones = {"Si", "No"};
        final AlertDialog.Builder alertOpciones = new AlertDialog.Builder(requireContext());
        alertOpciones.setTitle("Desea configurar los permisos manualmente?");
        alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (opciones[i].equals("Si")) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    if (opciones[i].equals("No")) {
                        Toast.makeText(getContext(), "Los permisos no fueron aceptados :(", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });
        alertOpciones.show();
    }

    private void cargarDialogoRecomendacion() {
        // Explains why the permissions are needed and requests both again when Aceptar is tapped.
        // It has no negative button, so closing it any other way requests nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alertDialog);
        builder.setTitle(getString(R.string.mensaje_permisos_desactivados));
        builder.setMessage(getString(R.string.mensaje_necesito_permisos));
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, CAMERA_AND_STORAGE_PERMISSION);
            }
        });
        dialog = builder.show();
        Button btnPositivo = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositivo.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        btnPositivo.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    }

    private void mostrarDialogOpciones() {
        // Bottom sheet with two choices: the gallery pick returns under COD_SELECCIONA and the
        // camera under COD_FOTO. The sheet is dismissed after either activity is started.
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(), R.style.BottonSheet);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.chooser_perfil_button_sheet, null);
        view.findViewById(R.id.btn_galeria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, COD_SELECCIONA);
                bottomSheetDialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_camara).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirCamara();
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    //Metodo que activa la camara del dispositivo.
    private void abrirCamara() {
        // Creates the photo folder if needed and launches the camera only when the folder exists
        // or was created; if mkdirs fails, nothing happens and no message is shown.
        File archivoImagen = new File(Environment.getExternalStorageDirectory(), "TecnoLikePlus/Imagenes");
        boolean isCreado = archivoImagen.exists() || archivoImagen.mkdirs();
        if (isCreado) {
            // Names the file by whole seconds since the epoch: 12345678 ms becomes 12345 and so
            // 12345.jpg, which means two captures in the same second share a name.
            Long consecutivo = System.currentTimeMillis() / 1000;
            String nombre = consecutivo.toString() + ".jpg";
            path = Environment.getExternalStorageDirectory() + File.separator + DIRECTORIO_IMAGEN + File.separator + nombre;
            File imagen = new File(path);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From Android 7.0, a file URI passed to another app throws FileUriExposedException,
            // so the file is wrapped by a FileProvider whose authority is the package name plus
            // .provider. That authority, with a path covering this folder, has to be declared for
            // the app, or getUriForFile throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authorities = requireContext().getApplicationContext().getPackageName() + ".provider";
                Uri imageUri = FileProvider.getUriForFile(requireContext(), authorities, imagen);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagen));
            }
            startActivityForResult(intent, COD_FOTO);
        }
    }//Fin del metodo------------------------------------------------------------------------------------------

    private void guardarNombreLocal() {
        // Called only after the server answers actualizado, so the stored name changes only once
        // the server accepted it; cargarDatosLocales and onCreateOptionsMenu read this key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("nombre.cuenta").apply();
        editor.putString("nombre.cuenta", usuario).apply();
        editor.commit();
    }

    private void guardarClaveLocal() {
        // Swaps the in-memory clave before writing it, so later name and password requests send
        // the new value without reloading preferences.
        clave = clave_nueva;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("clave.usuario");
        editor.putString("clave.usuario", clave).apply();
        editor.commit();
    }

    private void guardarImagen(Bitmap bitmap) {
        // Encodes first, then checks connectivity again, since time may have passed in the picker
        // and cropper since the avatar tap. Without a connection, the encoded image is dropped.
        String imgPerfilBase64 = convertirImgString(bitmap);
        if (ConnectionTools.isConnectedToInternet(requireContext())) {
            guardarImagenServidor(imgPerfilBase64);
        } else {
            Toast.makeText(getContext(), getString(R.string.msg_no_conexion_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void guardarImagenServidor(final String b64img) {
        // Posts the account id and the Base64 image. A successful reply is JSON with success set
        // to true and the stored image path in imagen.
        progreso = new ProgressDialog(getContext());
        progreso.setCancelable(false);
        progreso.setMessage("Actualizando imagen...");
        progreso.show();

        String url = getString(R.string.url_servidor) + "insertar_imagen_perfil.php?";
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A body that is not valid JSON, or that lacks success or imagen, raises
                    // JSONException, which is printed; the progress dialog is still dismissed
                    // below.
                    JSONObject jsonObject = new JSONObject(response.trim());
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        String ruta = jsonObject.getString("imagen");
                        SharedPreferences prefs = requireContext().getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE);
                        // The new path is written through a second handle to the same preferences
                        // file. apply updates the in-memory store at once, so the read through
                        // sharedPreferences on the next line already returns the new path.
                        prefs.edit().putString("imagen.usuario", ruta).apply();
                        String imgFotoPerfil = sharedPreferences.getString("imagen.usuario", "");
                        Glide.with(requireContext()).load(imgFotoPerfil).placeholder(R.drawable.animation_placeholder)
                                .error(R.drawable.avatar_default).centerCrop().into(imgPerfil);
                        Toast.makeText(getContext(), "Imagen de perfil actualizada", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.mensaje_no_registro_imagen), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progreso.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // TimeoutError, ServerError and NetworkError are each checked, and each closes the
                // progress dialog; NoConnectionError, a NetworkError subclass, is also logged.
                if (error instanceof TimeoutError) {
                    Toast.makeText(getContext(), "El tiempo de espera se ha agotado, inténtelo de nuevo", Toast.LENGTH_SHORT).show();
                    progreso.dismiss();
                }
                if (error instanceof ServerError) {
                    Toast.makeText(getContext(), "El servidor no responde en estos momentos, inténtalo más tarde", Toast.LENGTH_SHORT).show();
                    progreso.dismiss();
                }
                if (error instanceof NetworkError) {
                    Toast.makeText(getContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    Log.i("Mensaje del error: ", error.toString());
                    progreso.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("id", id_cuenta);
                map.put("imagen", b64img);
                return map;
            }
        };

        stringRequest.setShouldCache(false);
        // Thirty-second initial timeout, the longest of the three requests, since the body carries
        // a full-quality JPEG in Base64.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        AppStart.getInstance().addToRequestQueue(stringRequest);
    }


    ///-----------------diferentes metodos-------------------
    //Cargando los datos locales, para verificar si el usuario se encuentra en una cuenta.
    private String cargarDatosLocales() {
        // Refreshes every cached field from preferences on each call, with empty defaults for the
        // account values, auto for the theme and disable for the saving mode. The account counts
        // as present only when name, email and type each have more than one character: values of
        // 3, 9 and 7 characters give a summary, while a one-letter name returns the empty string.
        img_avatar_ruta = sharedPreferences.getString("imagen.usuario", "");
        usuario = sharedPreferences.getString("nombre.cuenta", "");
        correo = sharedPreferences.getString("correo.usuario", "");
        clave = sharedPreferences.getString("clave.usuario", "");
        tipoCuenta = sharedPreferences.getString("tipocuenta.usuario", "");
        id_cuenta = sharedPreferences.getString("id.cuenta.usuario", "");
        temaActual = sharedPreferences.getString("tema.usuario", "auto");
        modoAhorro = sharedPreferences.getString("data.mode", "disable");

        if (usuario.length() > 1 && correo.length() > 1 && tipoCuenta.length() > 1) {
            return usuario + " - " + correo + " - " + tipoCuenta;
        } else {
            return "";
        }
    }

    private void guardarTema() {
        // Persists temaActual under tema.usuario, which cargarDatosLocales reads back the next
        // time the view is created.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("tema.usuario");
        editor.putString("tema.usuario", temaActual).apply();
        editor.commit();
    }

    private void seleccionarTema(String temaActual) {
        // Applies a theme app-wide through AppCompatDelegate; an unrecognised value changes
        // nothing.
        Calendar calendario = Calendar.getInstance();
        Date date = calendario.getTime();
        switch (temaActual) {
            case "auto":
                // auto picks dark from 00:00 through 07:59 and from 20:00 on, and light otherwise.
                // At 7:45 the hour is 7, so it goes dark; 8:00 and 19:59 go light; 20:00 goes
                // dark.
                if (date.getHours() >= 0 && date.getHours() <= 7 || date.getHours() >= 20) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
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

    //Convertir la imagen de Bitmap a String en Base64. (para guardarla en el servidor)
    private String convertirImgString(Bitmap bitmap) {
        // Compresses at JPEG quality 100, the highest setting, so the upload size follows the full
        // cropped bitmap; Base64.DEFAULT also wraps the encoded text with line breaks.
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, array);
        byte[] imagenByte = array.toByteArray();
        String imagenString = Base64.encodeToString(imagenByte, Base64.DEFAULT);
        return imagenString;
    }
    //--------------------FIN-----------------------

}
