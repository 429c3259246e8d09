/*
 * Applies the saved theme before the layout is inflated, then either continues at once when
 * offline or sends two independent Volley requests: one stores authors in Realm, the other reads
 * the server status. Only the status answer decides navigation, and navigation does not wait for
 * the authors reply. A maintenance or outdated-version answer opens the notice screen. Any other
 * answer, a malformed body or any error falls through to continuar, which picks onboarding or the
 * category screen. cargarTema must run first, because it is what initialises sharedPreferences for
 * every later read.
 */
package com.weltevio.tecnolikeplus.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.pm.PackageInfoCompat

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.models.realm_models.Author
import com.weltevio.tecnolikeplus.tools.ConnectionTools
import com.weltevio.tecnolikeplus.tools.ConstantStrings
import com.weltevio.tecnolikeplus.tools.RealmExtraTools

import io.realm.Realm

import org.json.JSONException

import java.util.Calendar
import java.util.Date

/**
 * Launcher: stores the blog's authors, reads the server state and then opens the maintenance or
 * update screen, the onboarding on the first run, or the main screen.
 */
class SplashScreenActivity : AppCompatActivity() {
    /**
     * Lateinit and assigned only in cargarTema, so any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Expected to be "auto", "claro" or "oscuro"; any other value matches no branch in setThemeApp
     * and leaves the default night mode unchanged.
     */
    private var temaActual: String? = null
    private lateinit var dateCurrentTime: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before the activity is created, so a night-mode change does not
        // recreate it and start the next screen twice.
        cargarTema()
        // Depends on temaActual, which cargarTema has just loaded.
        setThemeApp()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // The profile's notifications switch shows on until the user turns it off.
        if (sharedPreferences.getBoolean("notificationsOn", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("tecnoNews")
        }

        // Sin conexion se continua directamente.
        if (ConnectionTools.isConnectedToInternet(this)) {
            guardarAutores()
            comprobarServidor()
        } else {
            continuar()
        }
    }

    /**
     * Expects a JSON array whose first object carries estado, version, titulo and mensaje.
     */
    private fun comprobarServidor() {
        val request = JsonArrayRequest(
            Request.Method.GET,
            ConstantStrings.TECNOLIKE_ESTADO_SERVER,
            null,
            { response ->
                try {
                    // An empty array makes getJSONObject(0) throw JSONException, which is caught
                    // below and leads to continuar.
                    val servidor = response.getJSONObject(0)
                    val versionApp = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                    // Maintenance is checked before the version, so estado 0 wins even for an
                    // outdated app. Example: installed version code 12 with server version 13
                    // opens the update notice; with 12 or lower it continues.
                    if (servidor.getInt("estado") == 0) {
                        abrirAvisoServidor("mantenimiento", servidor.getString("titulo"), servidor.getString("mensaje"))
                    } else if (versionApp < servidor.getInt("version")) {
                        abrirAvisoServidor("update", servidor.getString("titulo"), servidor.getString("mensaje"))
                    } else {
                        continuar()
                    }
                } catch (e: JSONException) {
                    // A missing key also lands here, so the app proceeds as if the server were
                    // fine.
                    e.printStackTrace()
                    continuar()
                }
            },
            { err ->
                if (err is TimeoutError) {
                    Toast.makeText(this, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show()
                }
                if (err is NetworkError) {
                    Toast.makeText(this, "Ha ocurrido un error de red", Toast.LENGTH_SHORT).show()
                }
                if (err is ServerError) {
                    Toast.makeText(this, "El servidor no responde", Toast.LENGTH_SHORT).show()
                }
                continuar()
            }
        )
        // Without the cache each launch reads the current status rather than a stored answer.
        request.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(request)
    }

    /**
     * Stores each author of the blog once; those already in Realm are skipped.
     */
    private fun guardarAutores() {
        val request = JsonArrayRequest(
            Request.Method.GET,
            "https://noticias.example/wp-json/wp/v2/users",
            null,
            { response ->
                val realm = Realm.getDefaultInstance()
                try {
                    // executeTransaction cancels the transaction and rethrows if the block throws,
                    // so one malformed entry keeps every author of that answer from being stored.
                    realm.executeTransaction {
                        for (i in 0 until response.length()) {
                            val autor = response.getJSONObject(i)
                            // The id check keeps later launches from adding the same author again.
                            if (!RealmExtraTools.exists(realm, Author::class.java, autor.getInt("id"))) {
                                realm.copyToRealm(Author(autor.getInt("id"), autor.getString("name")))
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { }
        )
        request.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(request)
    }

    private fun abrirAvisoServidor(tipo: String, titulo: String, mensaje: String) {
        // tipo is either "mantenimiento" or "update" and tells the notice screen which case it
        // shows.
        val intent = Intent(this, ServidorMantenimientoActicity::class.java)
        intent.putExtra("tipo", tipo)
        intent.putExtra("titulo", titulo)
        intent.putExtra("mensaje", mensaje)
        startActivity(intent)
        // The retry button of that screen opens a new splash.
        finish()
    }

    private fun continuar() {
        // A missing flag counts as a first run, so onboarding opens until the flag is stored as
        // false.
        val primeraVez = sharedPreferences.getBoolean(ConstantStrings.IS_THE_FIRST_TIME_ON_APP, true)
        if (primeraVez) {
            startActivity(Intent(this, PresentacionAppActivity::class.java))
        } else {
            startActivity(Intent(this, CategoriasBlogActivity::class.java))
        }
        // Removes the splash from the back stack, so Back from the next screen does not return
        // here.
        finish()
    }

    private fun setThemeApp() {
        dateCurrentTime = Calendar.getInstance().time
        when (temaActual) {
            "auto" -> {
                // From Android 10 the system setting decides. Earlier versions use the clock: dark
                // from 00:00 to 07:59 and from 20:00. Example: 07:45 gives hour 7, dark; 19:30
                // gives hour 19, light.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    if (dateCurrentTime.hours in 0..7 || dateCurrentTime.hours >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
            "claro" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "oscuro" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    private fun cargarTema() {
        // The same file holds the theme, the notifications switch and the first-run flag; the
        // theme defaults to "auto".
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        temaActual = sharedPreferences.getString("tema.usuario", "auto")
    }
}
