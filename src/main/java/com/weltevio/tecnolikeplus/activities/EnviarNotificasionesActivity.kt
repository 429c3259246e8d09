/*
 * onCreate loads the stored theme, builds the toolbar, binds the two inputs and applies the night
 * mode before it wires the send button. A click trims both fields and, when neither is empty,
 * passes them to enviarNotificacion. That method posts them with the topic as form fields to a
 * server script and reports either the one-word answer or the kind of error in a Toast. The screen
 * keeps no state beyond its views and the theme preference.
 */
package com.weltevio.tecnolikeplus.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart

import java.util.Calendar
import java.util.Date

/**
 * Administrators send a push message (title and message, the data keys Fcm reads) to everyone
 * subscribed to the "tecnoNews" topic.
 */
class EnviarNotificasionesActivity : AppCompatActivity() {
    private lateinit var inputTitulo: EditText
    private lateinit var inputMensaje: EditText
    private lateinit var btnEnviar: Button
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Filled by cargarTema from the preferences file and read only by setThemeApp. While it is
     * still null, setThemeApp matches no branch and changes nothing.
     */
    private var temaActual: String? = null
    private lateinit var dateCurrentTime: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enviar_notificasiones)
        // Must run before setThemeApp below, because that method reads the temaActual this call
        // fills.
        cargarTema()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Enviar Notificación"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon = getDrawable(R.drawable.flecha_atras)

        inputTitulo = findViewById(R.id.input_titulo_notificacion)
        inputMensaje = findViewById(R.id.input_mensaje_notificacion)
        btnEnviar = findViewById(R.id.btn_enviar_notificacion)

        // Setting a night mode that differs from the current one can make AppCompat recreate this
        // activity, which runs onCreate again. On that second pass the mode already matches, so
        // nothing changes.
        setThemeApp()

        btnEnviar.setOnClickListener {
            // Both fields are trimmed first, so an entry made only of spaces counts as empty and
            // is not sent.
            val titulo = inputTitulo.text.toString().trim()
            val mensaje = inputMensaje.text.toString().trim()
            if (titulo.isEmpty() || mensaje.isEmpty()) {
                Toast.makeText(this, "Escriba el título y el mensaje de la notificación", Toast.LENGTH_SHORT).show()
            } else {
                enviarNotificacion(titulo, mensaje)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Closes this screen and returns to the one below it.
        finish()
        return false
    }

    private fun enviarNotificacion(titulo: String, mensaje: String) {
        // The server base address comes from the url_servidor string resource, and the script name
        // is appended to it.
        val url = getString(R.string.url_servidor) + "enviar_notificacion.php?"
        // Only the trimmed bodies "enviado" and "no_enviado" produce a message; any other body is
        // ignored without feedback.
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                when (response.trim()) {
                    "enviado" -> Toast.makeText(this@EnviarNotificasionesActivity, "Notificación enviada", Toast.LENGTH_SHORT).show()
                    "no_enviado" -> Toast.makeText(this@EnviarNotificasionesActivity, "No se ha podido enviar la notificación", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                if (error is TimeoutError)
                    // Each error type is tested on its own. A Volley error of any other type shows
                    // no message at all.
                    Toast.makeText(this@EnviarNotificasionesActivity, "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show()
                if (error is NetworkError)
                    Toast.makeText(this@EnviarNotificasionesActivity, "Ha ocurrido un error de red", Toast.LENGTH_SHORT).show()
                if (error is ServerError)
                    Toast.makeText(this@EnviarNotificasionesActivity, "El servidor no responde", Toast.LENGTH_SHORT).show()
            }) {
            // Volley calls this when it builds the POST body and sends the entries as form fields.
            // titulo and mensaje are the trimmed values captured from the click.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["titulo"] = titulo
                params["mensaje"] = mensaje
                // The topic PerfilFragment's switch subscribes to.
                params["topic"] = "tecnoNews"
                return params
            }
        }
        // Turns off Volley's cache for this request, so the answer is never stored or served from
        // storage.
        request.setShouldCache(false)
        // Queued through AppStart. The call returns at once, and the listeners above run when the
        // answer arrives.
        AppStart.getInstance().addToRequestQueue(request)
    }

    private fun setThemeApp() {
        // Read fresh on each call; only its hour is used, and only in the branch for versions
        // before Android 10.
        dateCurrentTime = Calendar.getInstance().time
        when (temaActual) {
            "auto" -> {
                // Android 10 (API 29) and later have a system dark setting to follow; older
                // versions fall back to the clock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    // Night covers hours 0 through 7 and 20 through 23 in local time. At 07:59 the
                    // hour is 7, so the theme is dark; at 08:00 it is light; at 20:00 it is dark
                    // again.
                    if (dateCurrentTime.hours in 0..7 || dateCurrentTime.hours >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
            "claro" -> {
                // Forces light, as "oscuro" below forces dark. A stored value other than the three
                // handled here keeps the current mode.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "oscuro" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    private fun cargarTema() {
        // The same file and key as the other screens, so one choice applies everywhere. With no
        // stored value the theme is "auto".
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        temaActual = sharedPreferences.getString("tema.usuario", "auto")
    }
}
