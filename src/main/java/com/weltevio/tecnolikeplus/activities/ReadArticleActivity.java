/*
 * onCreate reads the article fields from the Intent and applies the stored theme. It renders the
 * title, author and cleaned HTML body, reads the favourite and read-later state from Realm, builds
 * the comments adapter and starts loading comments. Comment loading is a chain: the blog request,
 * on success or on error, starts the app request, and that request ends the loading state. Posting
 * and deleting both go through cambiarComentarios, which reloads the whole list on the expected
 * answer. The menu actions change Realm rows and the esFavorito and esPorLeer flags together.
 */
package com.weltevio.tecnolikeplus.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.CommentsAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.OnViewBoundListener;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterLongClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.models.Comment;
import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.models.realm_models.Author;
import com.weltevio.tecnolikeplus.models.realm_models.FavoritesArticleID;
import com.weltevio.tecnolikeplus.stats.StatsStrings;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ConstantStrings;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.Path;
import com.weltevio.tecnolikeplus.tools.RealmExtraTools;
import com.weltevio.tecnolikeplus.tools.TextTools;
import com.weltevio.tecnolikeplus.tools.ViewTypes;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Shows one article from the Intent extras, with share, favourite and read-later actions, and its
 * comments: the blog's own and the app's, which a logged-in user can write and delete.
 */
public class ReadArticleActivity extends AppCompatActivity implements OnViewBoundListener, RecyclerViewAdapterLongClickListener {

    /**
     * Name of the preferences file that holds the theme, account and data-mode settings.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";

    /**
     * Filled from the Intent extras in onCreate; a missing int extra becomes 0.
     */
    private int id, author, category;
    private String title, date, image, content, link, slug;

    private SharedPreferences sharedPreferences;
    private String temaActual;
    private Date dateCurrentTime;
    private String correoUsuario;
    private Realm realm;
    /**
     * Mirror the stored state, so menu titles can be set without querying Realm again.
     * cambiarFavorito and cambiarPorLeer flip them after each change.
     */
    private boolean esFavorito, esPorLeer;

    /**
     * 50 is only the starting capacity; the list grows as comments arrive. The adapter holds this
     * same instance.
     */
    private ArrayList<Comment> commentList = new ArrayList<>(50);
    private CommentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_article);

        // Must be set before cargarTema, which reads from it without opening the file itself.
        sharedPreferences = getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);
        cargarTema();
        setThemeApp();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Artículo");
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(getDrawable(R.drawable.flecha_atras));

        // A missing id leaves 0, and Realm and the comment requests then use 0 as the article id.
        id = getIntent().getIntExtra("id", 0);
        title = getIntent().getStringExtra("title");
        author = getIntent().getIntExtra("author", 0);
        date = getIntent().getStringExtra("date");
        image = getIntent().getStringExtra("image");
        content = getIntent().getStringExtra("content");
        link = getIntent().getStringExtra("link");
        category = getIntent().getIntExtra("category", 0);
        slug = getIntent().getStringExtra("slug");

        realm = Realm.getDefaultInstance();

        TextView textViewTitle = findViewById(R.id.text_titulo_articulo);
        TextView textViewAuthor = findViewById(R.id.text_autor_articulo);
        TextView textViewDate = findViewById(R.id.text_fecha_articulo);
        ImageView imageView = findViewById(R.id.image_articulo);
        HtmlTextView textViewContent = findViewById(R.id.text_contenido_articulo);

        // The title may contain HTML entities or tags, which are rendered rather than shown raw.
        textViewTitle.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        textViewDate.setText(TextTools.formatDateFromJSONObject(date));
        // Authors are stored by the splash screen; an unknown id leaves the name empty.
        Author autor = realm.where(Author.class).equalTo("id", author).findFirst();
        textViewAuthor.setText(autor != null ? autor.getName() : "");
        // Glide shows the placeholder while the image loads and cancels the load when this
        // activity is destroyed.
        Glide.with(this).load(image).placeholder(R.drawable.animation_placeholder).into(imageView);
        // The body is cleaned by prepararContenido before HtmlTextView renders it.
        textViewContent.setHtml(prepararContenido(content));

        // A favourite is simply a FavoritesArticleID row with this id.
        esFavorito = realm.where(FavoritesArticleID.class).equalTo("id", id).findFirst() != null;
        Article guardado = realm.where(Article.class).equalTo("id", id).findFirst();
        // A stored copy counts only when its read-later flag is set; no stored copy means false.
        esPorLeer = guardado != null && guardado.isReadLater();

        // Empty when no account is stored, which makes the length checks below treat the user as
        // logged out.
        correoUsuario = sharedPreferences.getString("correo.usuario", "");

        RecyclerView recyclerView = findViewById(R.id.recyclerview_comentarios);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // A stored email longer than one character counts as logged in, as on the main screen.
        adapter = new CommentsAdapter(commentList, correoUsuario.length() > 1);
        adapter.setOnViewBound(this);
        adapter.setRecyclerViewAdapterLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is already attached, so the responses fill the list it shows.
        cargarComentarios();

        // Only the first creation logs the view, not a recreation after a theme change.
        if (savedInstanceState == null && ConnectionTools.isConnectedToInternet(this)
                && !sharedPreferences.getString("tipocuenta.usuario", "usuario").equals("administrador")) {
            // Readers without an account are logged under "usuario_no_registrado", and
            // administrators are never counted.
            addArticleView(id, sharedPreferences.getString("correo.usuario", "usuario_no_registrado"), title);
        }
    }

    /**
     * Replaces the app boxes with their download links and, in the "max" data-saver mode, removes
     * the images of the body.
     */
    private String prepararContenido(String html) {
        // The count is passed on to the removal method; with zero matches the HTML is left as it
        // is.
        int appBoxes = TextTools.findAppBoxAppearances(html);
        if (appBoxes > 0) {
            html = TextTools.removeAppboxFromHtmlContent(html, appBoxes);
        }
        // Defaults to "disable"; only the value "max" strips images.
        if (sharedPreferences.getString("data.mode", "disable").equals("max")) {
            int imagenes = TextTools.findImagesAppearances(html);
            if (imagenes > 0) {
                html = TextTools.removeImagesFromHtmlContent(html, imagenes);
            }
        }
        return html;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read_article, menu);
        // Titles reflect the state read in onCreate, so each item offers the opposite of the
        // current state.
        menu.findItem(R.id.action_favorito).setTitle(esFavorito ? R.string.leer_articulo_quitar_favorito : R.string.leer_articulo_agregar_favorito);
        menu.findItem(R.id.action_por_leer).setTitle(esPorLeer ? R.string.leer_articulo_quitar_por_leer : R.string.leer_articulo_agregar_por_leer);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_compartir:
                // The article link goes as the text and its title as the subject, through the
                // system chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, title);
                share.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(share, getString(R.string.leer_articulo_compartir_con)));
                return true;
            case R.id.action_favorito:
                cambiarFavorito();
                // Retitled after the toggle, so the item now offers the reverse action.
                item.setTitle(esFavorito ? R.string.leer_articulo_quitar_favorito : R.string.leer_articulo_agregar_favorito);
                return true;
            case R.id.action_por_leer:
                cambiarPorLeer();
                item.setTitle(esPorLeer ? R.string.leer_articulo_quitar_por_leer : R.string.leer_articulo_agregar_por_leer);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void cambiarFavorito() {
        // executeTransaction runs synchronously, so the row exists or is gone before the flag
        // flips. The toggle is decided by the row actually stored, not by esFavorito.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                FavoritesArticleID favorito = realm.where(FavoritesArticleID.class).equalTo("id", id).findFirst();
                if (favorito != null) {
                    favorito.deleteFromRealm();
                } else {
                    realm.copyToRealm(new FavoritesArticleID(id));
                }
            }
        });
        esFavorito = !esFavorito;
        // The favourites list reloads when it sees this path on resume.
        ObjectHolder.path = Path.ComeFromReading;
        Toast.makeText(this, esFavorito ? "Añadido a favoritos" : "Eliminado de favoritos", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only articles marked to read later are stored, so unmarking deletes the stored copy.
     */
    private void cambiarPorLeer() {
        // Decided by esPorLeer, which onCreate read from the stored copy.
        if (esPorLeer) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    Article guardado = realm.where(Article.class).equalTo("id", id).findFirst();
                    if (guardado != null) {
                        guardado.deleteFromRealm();
                    }
                }
            });
        } else {
            // Stores the article with the content and fields taken from the Intent.
            Article article = new Article(id, title, content, date, category, author, image, link, slug);
            article.setIsReadLater(true);
            // Trims the stored articles before adding, so the one just saved is always kept.
            RealmExtraTools.removeLastArticleFromRealm(realm);
            RealmExtraTools.addArticlesToRealm(realm, article);
        }
        // Flips even when no stored copy was found to delete.
        esPorLeer = !esPorLeer;
        // The read-later list rebuilds when it sees this path on resume.
        ObjectHolder.path = Path.ComeFromReading;
        Toast.makeText(this, esPorLeer ? "Guardado para leer más tarde" : "Eliminado de leer más tarde", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the blog's comments first and then the app's, so the list keeps that order.
     */
    private void cargarComentarios() {
        // Cleared before loading, so a reload after posting or deleting replaces the list instead
        // of appending duplicates.
        commentList.clear();
        adapter.setLoading(true);

        // Blog comments are fetched by post id. Each is built with an empty email and true as its
        // last argument; app comments pass false.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                ConstantStrings.TECNOLIKE_COMMENTS_JSON + "?post=" + id, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject comentario = response.getJSONObject(i);
                                commentList.add(new Comment(comentario.getInt("id"),
                                        comentario.getString("author_name"), "",
                                        comentario.getInt("post"),
                                        comentario.getJSONObject("content").getString("rendered"),
                                        comentario.getString("date"), true));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also called from the error handler, so a failure here still loads the
                        // app's comments.
                        cargarComentariosApp();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostrarError(error);
                cargarComentariosApp();
            }
        });

        request.setShouldCache(false);
        AppStart.getInstance().addToRequestQueue(request);
    }

    private void cargarComentariosApp() {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                ConstantStrings.TECNOLIKE_COMMENTS_APP_JSON + "?idArticulo=" + id, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject comentario = response.getJSONObject(i);
                                commentList.add(new Comment(comentario.getInt("id"),
                                        comentario.getString("nombre"),
                                        comentario.getString("correo"),
                                        comentario.getInt("idArticulo"),
                                        comentario.getString("comentario"),
                                        comentario.getString("fecha"), false));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Loading ends only after both requests have finished, whether they
                        // succeeded or not.
                        adapter.setLoading(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostrarError(error);
                adapter.setLoading(false);
            }
        });

        request.setShouldCache(false);
        AppStart.getInstance().addToRequestQueue(request);
    }

    /**
     * Wires the row to write a comment and the row that asks to log in, once each is created.
     */
    @Override
    public void onViewBound(View viewBound, ViewTypes viewType) {
        // The adapter creates the row views; this hook only adds click handlers, which capture
        // that row's input field.
        if (viewType == ViewTypes.Post) {
            final EditText inputComentario = viewBound.findViewById(R.id.input_comentario);
            Button btnEnviar = viewBound.findViewById(R.id.btn_enviar_comentario);
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comentario = inputComentario.getText().toString().trim();
                    if (comentario.isEmpty()) {
                        Toast.makeText(ReadArticleActivity.this, "Escriba un comentario", Toast.LENGTH_SHORT).show();
                    } else {
                        // The input is passed along so it can be cleared once the server confirms
                        // the post.
                        enviarComentario(comentario, inputComentario);
                    }
                }
            });
        } else if (viewType == ViewTypes.MustLoginForComment) {
            viewBound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent loginIntent = new Intent(ReadArticleActivity.this, LoginAppActivity.class);
                    // mostrarBoton false hides the skip button on the login screen. A successful
                    // login there clears the task for the main screen, so this screen does not
                    // come back.
                    loginIntent.putExtra("mostrarBoton", false);
                    loginIntent.putExtra("isFirstTime", false);
                    startActivity(loginIntent);
                }
            });
        }
    }

    private void enviarComentario(final String comentario, final EditText inputComentario) {
        Map<String, String> parametros = new HashMap<>();
        // All values go as text form fields. The name is empty when no account name is stored.
        parametros.put("idArticulo", "" + id);
        parametros.put("nombre", sharedPreferences.getString("nombre.cuenta", ""));
        parametros.put("correo", correoUsuario);
        parametros.put("comentario", comentario);
        cambiarComentarios(ConstantStrings.TECNOLIKE_COMMENTS_APP_JSON_POST, parametros, "insertado",
                "Comentario publicado", "No se pudo publicar el comentario", inputComentario);
    }

    /**
     * A long press on one's own app comment asks to delete it; blog comments and other users'
     * comments are left alone.
     */
    @Override
    public void onRecyclerViewItemLongClicked(View parent, int position, View child) {
        // Row 0 is the write or login row, so comment i is at position i + 1.
        final Comment comment = commentList.get(position - 1);
        // Returns when the comment is from the blog, when nobody is logged in (an email of one
        // character or less), or when the emails differ.
        if (comment.isFromWordpress() || correoUsuario.length() <= 1 || !correoUsuario.equals(comment.getUserEmail())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alertDialog);
        builder.setTitle("Eliminar comentario");
        builder.setMessage("¿Desea eliminar su comentario?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                eliminarComentario(comment.getId());
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // getButton returns null until the dialog is shown, so the colours are set after show().
        AlertDialog dialog = builder.show();
        Button dialogSi = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button dialogNo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dialogSi.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        dialogNo.setTextColor(getResources().getColor(R.color.colorTextPrimary));
    }

    private void eliminarComentario(final int idComentario) {
        Map<String, String> parametros = new HashMap<>();
        // The user's email is sent along with the comment id.
        parametros.put("id", "" + idComentario);
        parametros.put("correo", correoUsuario);
        cambiarComentarios(ConstantStrings.TECNOLIKE_COMMENTS_APP_JSON_DELETE, parametros, "eliminado",
                "Comentario eliminado", "No se pudo eliminar el comentario", null);
    }

    /**
     * Posts a comment change; when the server answers the expected keyword the list reloads and
     * the input, if given, is cleared.
     */
    private void cambiarComentarios(String url, final Map<String, String> parametros, final String respuestaOk,
                                    final String mensajeOk, final String mensajeError, final EditText input) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Posting expects "insertado" and deleting expects "eliminado". Any other
                        // trimmed body shows the error message and leaves the list and the input
                        // as they are.
                        if (response.trim().equals(respuestaOk)) {
                            Toast.makeText(ReadArticleActivity.this, mensajeOk, Toast.LENGTH_SHORT).show();
                            if (input != null) {
                                input.setText("");
                            }
                            // Reloads both sources from scratch, so the new or removed comment
                            // shows in its place.
                            cargarComentarios();
                        } else {
                            Toast.makeText(ReadArticleActivity.this, mensajeError, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a failure the list is left as it is and no reload happens.
                mostrarError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the caller's map as it is.
                return parametros;
            }
        };

        stringRequest.setShouldCache(false);
        AppStart.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Logs one view of the article, as the podcast player logs its plays ("P"); the response and
     * any error are ignored.
     */
    private void addArticleView(final int idArticulo, final String correo, final String titulo) {
        // Both listeners are empty, so the answer and any failure have no effect on the screen.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, StatsStrings.ADD_VIEW_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("idArticulo", "" + idArticulo);
                params.put("correo", correo);
                params.put("titulo", titulo);
                // "A" marks a view of an article.
                params.put("tipo", "A");
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        // 5000 ms timeout and one retry. With multiplier 1 the retry waits 10000 ms, so a failure
        // takes up to about 15 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        AppStart.getInstance().addToRequestQueue(stringRequest);
    }

    private void mostrarError(VolleyError error) {
        // Each type is tested on its own. Other error types show no message, and these messages
        // use the longer Toast duration.
        if (error instanceof TimeoutError) {
            Toast.makeText(this, "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show();
        }
        if (error instanceof ServerError) {
            Toast.makeText(this, "El servidor no responde en estos momentos, inténtelo más tarde", Toast.LENGTH_LONG).show();
        }
        if (error instanceof NetworkError) {
            Toast.makeText(this, "Ha ocurrido un cambio en la red y su conexión a internet está fallando", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen and returns to the one that opened it.
        finish();
        return false;
    }

    /**
     * A stored value other than the three handled ones leaves the night mode unchanged.
     */
    private void setThemeApp() {
        dateCurrentTime = Calendar.getInstance().getTime();
        switch (temaActual) {
            case "auto":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    // Hours 0 to 7 and 20 onward are dark: 05:00 and 22:00 give night mode, and
                    // 14:00 gives day mode.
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
        // Reads from the preferences object set in onCreate just before this call. The default
        // "auto" applies when nothing is stored.
        temaActual = sharedPreferences.getString("tema.usuario", "auto");
    }
}
