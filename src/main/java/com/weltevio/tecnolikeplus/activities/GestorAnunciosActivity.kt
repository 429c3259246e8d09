/*
 * onCreate loads the theme preference, builds the toolbar and applies the night mode. It then
 * binds AnunciosAdapter to the anuncios list before the first load. cargarAnuncios fetches the ads
 * as a JSON array and rebuilds that list in place. onResume repeats the load only when
 * ObjectHolder.path shows that a change was made elsewhere, and resets the flag. A tap on a row
 * copies that ad's fields into Intent extras for the details screen.
 */
package com.weltevio.tecnolikeplus.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.adapters.AnunciosAdapter
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.models.Anuncio
import com.weltevio.tecnolikeplus.tools.ConstantStrings
import com.weltevio.tecnolikeplus.tools.ObjectHolder
import com.weltevio.tecnolikeplus.tools.Path

import org.json.JSONException

import java.util.Calendar
import java.util.Date

/**
 * Lists every ad for administrators; a row opens its details and the button opens the form to
 * add one. The list is reloaded when an ad was changed or added.
 */
class GestorAnunciosActivity : AppCompatActivity(), RecyclerViewAdapterClickListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnAgregar: Button
    /**
     * The same list instance is handed to AnunciosAdapter, so cargarAnuncios edits it in place and
     * then only has to notify the adapter.
     */
    private val anuncios = ArrayList<Anuncio>()
    private lateinit var adapter: AnunciosAdapter
    private lateinit var sharedPreferences: SharedPreferences
    private var temaActual: String? = null
    private lateinit var dateCurrentTime: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gestor_anuncios)
        // Fills temaActual, which setThemeApp needs, so it must come first.
        cargarTema()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Gestor de Anuncios"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon = getDrawable(R.drawable.flecha_atras)

        recyclerView = findViewById(R.id.recyclerAnuncios)
        btnAgregar = findViewById(R.id.btn_agregar_anuncio)

        // A changed night mode can recreate the activity, which repeats this onCreate with the
        // mode already applied.
        setThemeApp()

        // Built before cargarAnuncios, so the response handler always has an adapter to notify.
        adapter = AnunciosAdapter(this, anuncios, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        btnAgregar.setOnClickListener {
            // When the form closes, this screen resumes, and onResume reloads only if the path
            // flag was set.
            startActivity(Intent(this, AgregarAnuncioActivity::class.java))
        }

        // This is the first load; later loads come only from onResume.
        cargarAnuncios()
    }

    override fun onResume() {
        super.onResume()
        // DetallesAnuncioActivity and AgregarAnuncioActivity set this path after a change.
        if (ObjectHolder.path == Path.ComeFromDetails) {
            // Reset before reloading, so each change triggers one reload rather than one on every
            // resume.
            ObjectHolder.path = Path.ComeFromeHome
            cargarAnuncios()
        }
    }

    private fun cargarAnuncios() {
        // A GET with no request body (the null argument); the answer is parsed as a JSON array.
        val request = JsonArrayRequest(
            Request.Method.GET,
            ConstantStrings.TECNOLIKE_ANUNCIOS_JSON,
            null,
            { response ->
                anuncios.clear()
                // The list was cleared just above, so a bad entry stops the loop and keeps only
                // the ads before it. For example, with five entries where the third lacks
                // "telegram", two rows show.
                try {
                    for (i in 0 until response.length()) {
                        val anuncio = response.getJSONObject(i)
                        // activado arrives as a number: only 1 means active, and 0 or any other
                        // value means inactive. The fifth argument is always null here.
                        anuncios.add(
                            Anuncio(
                                anuncio.getInt("id"),
                                anuncio.getString("titulo"),
                                anuncio.getString("patrocinador"),
                                anuncio.getString("descripcion"),
                                null,
                                anuncio.getString("telefono"),
                                anuncio.getString("telegram"),
                                anuncio.getString("correo"),
                                anuncio.getString("fecha"),
                                anuncio.getString("imagen"),
                                anuncio.getInt("activado") == 1
                            )
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Runs after the catch as well, so the adapter is refreshed even when parsing
                // stopped early.
                adapter.notifyDataSetChanged()
            },
            { err ->
                if (err is TimeoutError) {
                    // On any error the list is not cleared, so the rows from the previous load
                    // stay on screen. Error types other than these three show no message.
                    Toast.makeText(this, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show()
                }
                if (err is NetworkError) {
                    Toast.makeText(this, "Ha ocurrido un error de red", Toast.LENGTH_SHORT).show()
                }
                if (err is ServerError) {
                    Toast.makeText(this, "El servidor no responde", Toast.LENGTH_SHORT).show()
                }
            }
        )
        // Without the cache, every load returns the server's current list rather than a stored
        // copy.
        request.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(request)
    }

    override fun onRecyclerViewItemClicked(parent: View?, position: Int, child: View?) {
        // The position is used directly as the index into anuncios, the list the adapter shows.
        val anuncio = anuncios[position]

        // The extras DetallesAnuncioActivity reads.
        val detalles = Intent(this, DetallesAnuncioActivity::class.java)
        detalles.putExtra("id", anuncio.id)
        // Sends false unless the flag is exactly true.
        detalles.putExtra("activado", anuncio.activated == true)
        detalles.putExtra("patrocinador", anuncio.patrocinador)
        detalles.putExtra("descripcion", anuncio.description)
        detalles.putExtra("date", anuncio.date)
        detalles.putExtra("telefono", anuncio.phoneNumber)
        detalles.putExtra("telegram", anuncio.telegram)
        detalles.putExtra("correo", anuncio.email)
        detalles.putExtra("imagen", anuncio.image)
        // A change made on the details screen sets the path flag that onResume reads.
        startActivity(detalles)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Closes the manager and returns to the screen that opened it.
        finish()
        return false
    }

    private fun setThemeApp() {
        dateCurrentTime = Calendar.getInstance().time
        when (temaActual) {
            "auto" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    // Night covers hours 0 through 7 and 20 through 23: 07:30 is dark, 08:00 is
                    // light and 20:00 is dark.
                    if (dateCurrentTime.hours in 0..7 || dateCurrentTime.hours >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
            "claro" -> {
                // A stored value other than "auto", "claro" or "oscuro" matches no branch and
                // keeps the current mode.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "oscuro" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    private fun cargarTema() {
        // Shares its file name and key with the other screens. The default "auto" applies until
        // the user picks a theme.
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        temaActual = sharedPreferences.getString("tema.usuario", "auto")
    }
}
