/*
 * Shows a blocking screen with a title and message taken from the launching Intent's extras. The
 * "tipo" extra decides what the action button does: "mantenimiento" relaunches the splash screen
 * to retry, and "update" opens the app's store listing. The close button finishes the screen and
 * calls AppStart's exit. The theme is chosen from the saved preference in the same way as in the
 * search screen.
 */
package com.weltevio.tecnolikeplus.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart

import java.util.Calendar
import java.util.Date

class ServidorMantenimientoActicity : AppCompatActivity() {
    lateinit var textViewTitulo: TextView
    lateinit var textViewMensaje: TextView
    var mensajeServer: String? = null
    lateinit var botonReintentar: Button
    lateinit var botonCerrar: Button
    private lateinit var sharedPreferences: SharedPreferences
    private var temaActual: String? = null
    private lateinit var dateCurrentTime: Date
    private var tipo: String? = null
    private var tituloMensaje: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servidor_mantenimiento_acticity)
        cargarTema()

        textViewTitulo = findViewById(R.id.textViewTitulo)
        textViewMensaje = findViewById(R.id.mensaje_text)
        botonCerrar = findViewById(R.id.btn_salir)
        botonReintentar = findViewById(R.id.btn_reintentar)

        // The three extras are required: launching without any extras throws at the !! operator.
        tipo = intent.extras!!.getString("tipo")
        tituloMensaje = intent.extras!!.getString("titulo")
        mensajeServer = intent.extras!!.getString("mensaje")

        // Any other tipo keeps the layout's button text, and the click handler below does nothing.
        if (tipo == "mantenimiento") {
            botonReintentar.text = resources.getString(R.string.btn_reintentar)
        } else if (tipo == "update") {
            botonReintentar.text = resources.getString(R.string.btn_actualizar)
        }

        textViewTitulo.text = tituloMensaje
        textViewMensaje.text = mensajeServer

        setThemeApp()
        botonReintentar.setOnClickListener {
            if (tipo == "mantenimiento") {
                val intent = Intent(this, SplashScreenActivity::class.java)

                // CLEAR_TOP drops any activities above an existing splash instance, and SINGLE_TOP
                // delivers the intent to that instance instead of creating a new one.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                // Finishing keeps Back from returning to this screen after the retry.
                finish()
            } else if (tipo == "update") {
                // This screen stays open under the store, so returning to the app shows it again.
                val i =  Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://play.google.com/store/apps/details?id=com.weltevio.tecnolikeplus")
                startActivity(i)
            }
        }
        botonCerrar.setOnClickListener {
            finish()
            // Called after finish so this screen is already closing when AppStart exits.
            AppStart.getInstance().exit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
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
                    // Same pre-Q rule: hours 0–7 and 20–23 count as night.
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
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        // Defaults to "auto" when nothing is stored.
        temaActual = sharedPreferences.getString("tema.usuario", "auto")
    }
}
