/*
 * Shows usage statistics (article and podcast views, registered users, the last closed month and
 * per-author views), all fetched with Volley requests sent through the AppStart queue. onCreate
 * reads the saved theme, binds the views, opens a Realm instance to fill the author list, sends
 * the current and last-month requests when the device is online, and finally applies the night
 * mode. Each listener writes straight into its own TextView when its response arrives, so the
 * display fills in no fixed order. The loading card is shown when an author is tapped and hidden
 * when that author's request answers. The dialog field is shared by the close-month confirmation
 * and the author dialog, so it holds whichever was shown last.
 */
package com.weltevio.tecnolikeplus.activities

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.adapters.AuthorsViewsAdapter
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.models.realm_models.Author
import com.weltevio.tecnolikeplus.tools.ConnectionTools
import com.weltevio.tecnolikeplus.tools.TextTools

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements RecyclerViewAdapterClickListener so the author adapter reports taps back to
 * onRecyclerViewItemClicked with the tapped position.
 */
class StatsActivity : AppCompatActivity(), RecyclerViewAdapterClickListener {
    
    private var recyclerView: RecyclerView? = null
    /**
     * Replaced each time a dialog is shown; the author dialog's close button dismisses through
     * this field, so it acts on whichever dialog was stored last.
     */
    var dialog: AlertDialog? = null
    private var textViewUsersCount: TextView? = null
    private var textViewArticulo: TextView? = null
    private var textViewPodcast: TextView? = null
    private var textViewUltimaUpdate: TextView? = null
    private var textViewAriculosMesAnterior: TextView? = null
    private var textViewPodcastMesAnterior: TextView? = null
    private var cardviewLoading: CardView? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Filled by cargarTema and read by setThemeApp; the values it acts on are "claro", "oscuro"
     * and "auto".
     */
    private var temaActual: String? = null
    var stringRequest: StringRequest? = null
    /**
     * Set by setThemeApp and used only there for the hour check on older Android versions.
     */
    private var dateCurrentTime: Date? = null
    /**
     * Opened in onCreate and closed in onDestroy, so it spans the whole life of the list adapter.
     */
    private var realm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)

        // Aplicar Tema
        cargarTema()

        // Configuración del toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Estadísticas"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon = getDrawable(R.drawable.flecha_atras)

        // Vincular vistas
        textViewUsersCount = findViewById(R.id.usuarios_registrados)
        textViewUltimaUpdate = findViewById(R.id.textViewFechaLastUpdate)
        textViewArticulo = findViewById(R.id.vistas_articulos)
        textViewPodcast = findViewById(R.id.reproducciones_podcast)
        textViewAriculosMesAnterior = findViewById(R.id.vistas_articulos_mes_anterior)
        textViewPodcastMesAnterior = findViewById(R.id.reproducciones_podcast_mes_anterior)
        cardviewLoading = findViewById(R.id.loading_bar_cardview)
        recyclerView = findViewById(R.id.recyclerViewAuthors)

        // Obtener autores desde Realm; the adapter's authors need it open until onDestroy
        realm = Realm.getDefaultInstance()
        val authorsFromRealm: RealmResults<Author> = realm!!.where(Author::class.java).findAll()
        // The copied list keeps the query order, and the positions the adapter reports on click
        // refer to this order.
        val listAuthor = getAuthors(authorsFromRealm)
        val authorsViewsAdapter = AuthorsViewsAdapter(this, listAuthor, this)
        recyclerView!!.adapter = authorsViewsAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Carga de datos
        if (ConnectionTools.isConnectedToInternet(this)) {
            // These are properties whose getters send the requests, so merely reading them queues
            // the network calls; their results arrive later through the listeners.
            currentStats
            lastMonthStats
        } else {
            finish()
        }
        // Changing the default night mode can make AppCompat recreate running activities, which
        // repeats onCreate and its requests.
        setThemeApp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this the Author objects held by the adapter can no longer be read.
        realm!!.close()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen instead of navigating to a declared parent activity.
        finish()
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_stats, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Closing the month happens only after the user presses "Si"; setCancelable(false) keeps
        // back presses and outside taps from dismissing the question.
        if (id == R.id.action_cerrar_mes) {
            val builder = AlertDialog.Builder(this, R.style.alertDialog)
            builder.setTitle("Cerrar estadísticas del mes")
            builder.setMessage("¿Está seguro que desea cerrar el mes?")
            builder.setCancelable(false)
            builder.setPositiveButton("Si", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    cerrarMesEstadisticas()
                    dialogInterface.dismiss()
                }
            })
            builder.setNegativeButton("Cancelar", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    dialogInterface.dismiss()
                }
            })
            // The buttons exist only once the dialog is shown, so the getButton styling below must
            // come after show.
            dialog = builder.show()
            // requireNonNull throws a NullPointerException if the dialog has no window.
            Objects.requireNonNull<Window>(dialog!!.window).setBackgroundDrawableResource(R.color.colorBackground)
            val dialogsi = dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            val dialogno = dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
            dialogsi.setBackgroundColor(resources.getColor(R.color.colorBackground))
            dialogsi.setTextColor(resources.getColor(R.color.colorTextPrimary))
            dialogno.setBackgroundColor(resources.getColor(R.color.colorBackground))
            dialogno.setTextColor(resources.getColor(R.color.colorTextPrimary))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies every result in iteration order into a RealmList; an empty query gives an empty list.
     */
    private fun getAuthors(authorsResults: RealmResults<Author>): RealmList<Author> {
        val listAuthors = RealmList<Author>()
        for (author in authorsResults) listAuthors.add(author)
        return listAuthors
    }

    /**
     * Each read of this Unit property sends two fresh GET requests, one for views and one for
     * users.
     */
    private val currentStats: Unit
        get() {
            // The "%s" format returns the address unchanged.
            val urlVistas = String.format(Locale.getDefault(), "%s", "https://newsapp.example/webservices/vistas.php")
            val viewsListener = Response.Listener<JSONArray> { jsonArray ->
                var articulosCount = 0
                var podcastsCount = 0
                for (i in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    val vistaTipo = jsonObj.getString("tipo")
                    when (vistaTipo.lowercase(Locale.getDefault())) {
                        "a" -> articulosCount++
                        "p" -> podcastsCount++
                    }
                }

                // Both branches of each check give the same text as toString would for zero, since
                // the counters start at 0 and only increase.
                if (articulosCount > 0) {
                    textViewArticulo!!.text = articulosCount.toString()
                } else {
                    textViewArticulo!!.text = "0"
                }

                if (podcastsCount > 0) {
                    textViewPodcast!!.text = podcastsCount.toString()
                } else {
                    textViewPodcast!!.text = "0"
                }
            }

            // Errors are ignored, so the two counters keep whatever text the layout gave them.
            val viewsErrorListener = Response.ErrorListener { }

            val viewsRequest = JsonArrayRequest(Request.Method.GET, urlVistas, null, viewsListener, viewsErrorListener)
            viewsRequest.setShouldCache(false)

            val urlUserCount = String.format(Locale.getDefault(), "%s", "https://newsapp.example/webservices/users.php")
            val userCountListener = Response.Listener<JSONArray> { jsonArray ->
                var userCount = 0
                for (i in 0 until jsonArray.length()) {
                    userCount += 1
                }
                textViewUsersCount!!.text = userCount.toString()
            }
            val userCountErrorListener = Response.ErrorListener { }

            val userCountRequest = JsonArrayRequest(Request.Method.GET, urlUserCount, null, userCountListener, userCountErrorListener)
            userCountRequest.setShouldCache(false)
            // Both requests run independently and each listener updates only its own TextView, so
            // their order does not matter.
            AppStart.getInstance().addToRequestQueue(viewsRequest)
            AppStart.getInstance().addToRequestQueue(userCountRequest)
        }

    /**
     * Fetches one author's views, counts them in total, for this month and for the previous month,
     * then shows the counts in a dialog and hides the loading card.
     */
    private fun getViewsInDialog(authorName: String, idAutor: Int) {
        // For example idAutor 7 gives the address with "?autor=7" appended.
        val urlVistas = String.format(Locale.getDefault(), "%s?autor=%d", "https://newsapp.example/webservices/vistas.php", idAutor)
        val viewsListener = Response.Listener<JSONArray> { jsonArray ->
            var totalViews = 0
            var totalViewsCurrentMouth = 0
            var totalViewsLastMouth = 0
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)

                // Comparacion de vistas por mes //
                val fechaVista = jsonObj.getString("fecha")

                // Both values come from the same call with the same arguments, so they are equal;
                // the two checks below test that one month number against the current month and
                // the previous one.
                val currentMonthViews = TextTools.formatSimpleDate(fechaVista, "month")
                val lastMonthViews = TextTools.formatSimpleDate(fechaVista, "month")

                // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; in March MONTH is 2, so
                // views are counted for this month when the month number is 3 and for last month
                // when it is 2.
                if (Integer.parseInt(currentMonthViews) == Calendar.getInstance().get(Calendar.MONTH) + 1) {
                    totalViewsCurrentMouth += 1
                }

                // En enero el mes anterior es diciembre (12)
                val lastMonth = Calendar.getInstance().get(Calendar.MONTH)
                // Only the month number is compared, not the year, so a view from the same month
                // of another year also counts.
                if (Integer.parseInt(lastMonthViews) == (if (lastMonth == 0) 12 else lastMonth)) {
                    totalViewsLastMouth += 1
                }
                totalViews += 1
            }
            // The dialog is built only after counting finishes, and because it cannot be
            // cancelled, btn_cerrar is the way to close it.
            val builder = AlertDialog.Builder(this@StatsActivity).setCancelable(false)
            val inflater = this@StatsActivity.layoutInflater
            val view = inflater.inflate(R.layout.dialog_vistas_autor, null)
            builder.setView(view)
            // Overwrites the shared dialog field, which the close button below dismisses.
            dialog = builder.show()

            val nombreAutor = dialog!!.findViewById<TextView>(R.id.nombre_autor_text)
            val vistasTotales = dialog!!.findViewById<TextView>(R.id.vistas_totales_text)
            val vistasMes = dialog!!.findViewById<TextView>(R.id.vistas_mes_text)
            val vistasMesPasado = dialog!!.findViewById<TextView>(R.id.vistas_mes_pasado_text)
            val btnCerrar = dialog!!.findViewById<TextView>(R.id.btn_cerrar)

            nombreAutor!!.text = authorName
            vistasTotales!!.text = "Vistas totales: $totalViews"
            vistasMes!!.text = "Vistas este mes: $totalViewsCurrentMouth"
            vistasMesPasado!!.text = "Vistas el mes pasado: $totalViewsLastMouth"
            btnCerrar!!.setOnClickListener { dialog!!.dismiss() }
            // Hides the loading card that onRecyclerViewItemClicked showed before sending the
            // request.
            cardviewLoading!!.visibility = View.GONE
        }

        // Any request error, whatever its kind, shows the same "no views" message and hides the
        // loading card.
        val viewsErrorListener = Response.ErrorListener {
            try {
                Toast.makeText(this@StatsActivity, "Este autor no tiene vistas", Toast.LENGTH_SHORT).show()
                cardviewLoading!!.visibility = View.GONE
            } catch (ex: NullPointerException) {
            }
        }

        val viewsRequest = JsonArrayRequest(Request.Method.GET, urlVistas, null, viewsListener, viewsErrorListener)
        viewsRequest.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(viewsRequest)
    }

    /**
     * Each read sends a GET for the last closed month's figures; it runs from onCreate and again
     * after the server confirms a month close.
     */
    private val lastMonthStats: Unit
        get() {
            val urlUltimaEstadistica = "https://newsapp.example/webservices/estadisticas.php"
            val jsonObjectRequest = JsonObjectRequest(
                    Request.Method.GET, urlUltimaEstadistica, null,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject) {
                            try {
                                val state = response.getBoolean("success")
                                val articulos = response.getInt("articulos")
                                // The podcast value is read as a string while articulos is read as
                                // an int. A missing field or a non-numeric articulos throws
                                // JSONException, and the counters then read "No Datos".
                                val podcast = response.getString("podcast")
                                val fecha = response.getString("fecha")
                                // When "success" is false the counters read "No Datos", but the
                                // date returned by the server is still shown.
                                if (state) {
                                    textViewAriculosMesAnterior!!.text = articulos.toString()
                                    textViewPodcastMesAnterior!!.text = podcast
                                    textViewUltimaUpdate!!.text = "Estadísticas Mes Anterior ($fecha)"
                                } else {
                                    textViewAriculosMesAnterior!!.text = "No Datos"
                                    textViewPodcastMesAnterior!!.text = "No Datos"
                                    textViewUltimaUpdate!!.text = "Estadísticas Mes Anterior ($fecha)"
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                textViewAriculosMesAnterior!!.text = "No Datos"
                                textViewPodcastMesAnterior!!.text = "No Datos"
                            }
                        }
                    },
                    object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError) {
                            // ServerError and NoConnectionError share one message and TimeoutError
                            // has its own; any other error shows nothing.
                            if (error is ServerError) Toast.makeText(this@StatsActivity, getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
                            if (error is NoConnectionError) Toast.makeText(this@StatsActivity, getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
                            // Show timeout error message
                            if (error is TimeoutError) Toast.makeText(this@StatsActivity, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show()
                        }
                    }
            )
            jsonObjectRequest.setShouldCache(false)
            AppStart.getInstance().addToRequestQueue(jsonObjectRequest)
        }

    override fun onRecyclerViewItemClicked(clickedView: View, position: Int, parentView: View?) {
        // Opens its own Realm instance and repeats the query, relying on it returning authors in
        // the same order as the adapter's list.
        val realm = Realm.getDefaultInstance()
        val authorsFromRealm: RealmResults<Author> = realm.where(Author::class.java).findAll()
        val listAuthor = getAuthors(authorsFromRealm)
        // Stays visible until getViewsInDialog's success or error listener hides it.
        cardviewLoading!!.visibility = View.VISIBLE
        val author = listAuthor[position]
        // The name and id are read before realm.close below, so the request keeps plain values
        // rather than live Realm objects.
        val name = author!!.name
        getViewsInDialog(name, author.id)
        realm.close()
    }

    /**
     * Asks the server to record the month's statistics; the plain-text reply "registro" reloads
     * the last-month figures, "no_registro" and "no_datos" show messages, and any other reply is
     * ignored.
     */
    private fun cerrarMesEstadisticas() {
        val url = "https://newsapp.example/webservices/insertar_estadisticas.php"
        stringRequest = StringRequest(Request.Method.GET, url,
                { response: String ->
                    when (response.trim { it <= ' ' }) {
                        "registro" -> lastMonthStats
                        "no_registro" -> Toast.makeText(this@StatsActivity, "Error al vaciar las vistas del mes", Toast.LENGTH_SHORT).show()
                        "no_datos" -> Toast.makeText(this@StatsActivity, "Datos insuficientes para cerrar el mes", Toast.LENGTH_SHORT).show()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (error is ServerError) Toast.makeText(this@StatsActivity, getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
                        if (error is NoConnectionError) Toast.makeText(this@StatsActivity, getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
                        // Show timeout error message
                        if (error is TimeoutError) Toast.makeText(this@StatsActivity, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show()
                    }
                }
        )
        stringRequest!!.setShouldCache(false)
        // A 5000 ms first timeout with DEFAULT_MAX_RETRIES allows one retry, and a multiplier of 1
        // makes Volley add the full current timeout, so the retry waits 10000 ms.
        stringRequest!!.setRetryPolicy(DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f))
        AppStart.getInstance().addToRequestQueue(stringRequest)
    }

    /**
     * Maps the saved theme to a night mode; a null or unknown value leaves the current mode
     * unchanged.
     */
    private fun setThemeApp() {
        val calendar = Calendar.getInstance()
        dateCurrentTime = calendar.time
        if (temaActual != null) when (temaActual) {
            "claro" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "oscuro" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "auto" -> {
                // On Android 10 and later "auto" follows the system setting; on older versions it
                // uses the local hour, so 7:59 and 20:00 count as night and 8:00 to 19:59 as day.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    if (dateCurrentTime!!.hours <= 7 || dateCurrentTime!!.hours >= 20) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
    }

    private fun cargarTema() {
        // Reads "tema.usuario" from this private preferences file, using "auto" when the key has
        // never been saved.
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        temaActual = sharedPreferences!!.getString("tema.usuario", "auto")
    }
}
