/*
 * Reads and changes a server's on/off state over HTTP. After the views and the switch listener are
 * set up in onCreate, cargarDatos fetches the current state with a GET. It stores that state in
 * estadoServidor and mirrors it into the switch, the status text and the message field. Toggling
 * the switch sends the new state and the message through aplicarAjustesServer. A reply containing
 * "actualizado" updates estadoServidor and the views; any other reply or an error makes
 * mostrarDatos put the switch back from estadoServidor.
 */
package com.weltevio.tecnolikeplus.activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart

import org.json.JSONException

class AjustesServidorActivity : AppCompatActivity() {

    private var estadoSwich: Switch? = null
    private var textViewEstadoServior: TextView? = null
    /**
     * Last state the server confirmed: 0 for off, 1 for on. It stays null until a load succeeds,
     * so until then any change the user makes counts as differing from it.
     */
    private var estadoServidor: Int? = null
    private var progressBar: ProgressBar? = null
    private var inputMensajeServer: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajustes_servidor)

        estadoSwich = findViewById(R.id.swicht_servidor)
        inputMensajeServer = findViewById(R.id.text_mensaje_servidor)
        textViewEstadoServior = findViewById(R.id.texto_servidor_estado)
        progressBar = findViewById(R.id.progressBar2)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Ajustes del Servidor"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon = getDrawable(R.drawable.flecha_atras)

        // Only a change that differs from the confirmed state reaches the server. For example,
        // with estadoServidor at 0, checking the switch posts estado 1 with the current message
        // text.
        estadoSwich!!.setOnCheckedChangeListener {  _, isChecked ->
            // Setting isChecked from the code (the state read, a refused or failed change) sends nothing.
            if (isChecked == (estadoServidor == 1)) return@setOnCheckedChangeListener

            val mensaje = inputMensajeServer!!.text.toString()
            if (isChecked) {
                aplicarAjustesServer(1, mensaje)
            } else {
                // Turning the server off requires a reason message
                if (inputMensajeServer!!.text.toString().isEmpty()) {
                    Toast.makeText(this@AjustesServidorActivity, "Debes especificar un motivo para desactivar el servidor", Toast.LENGTH_LONG).show()
                    // This branch is only reached when estadoServidor is 1, so turning the switch
                    // back on matches the stored state and the listener returns without posting.
                    estadoSwich!!.isChecked = true
                } else {
                    aplicarAjustesServer(0, mensaje)
                }
            }
        }

        cargarDatos()


    }

    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return false
    }

  private fun cargarDatos(){

        // Expects a JSON array whose first object holds an int "estado" and a string "mensaje";
        // any further elements are ignored.
        val request = JsonArrayRequest(Request.Method.GET, "https://server.example/webservices/servidor.php", null,
        Response.Listener { response ->

            try {
                // An empty array or a missing key throws a JSONException. It is only printed, so
                // the progress bar stays visible and the views keep their state.
                val estado = response.getJSONObject(0).getInt("estado")
                val mensaje = response.getJSONObject(0).getString("mensaje")

                // This must run before the switch is set on the next lines: with it in place, the
                // listener sees an estado of 1 or 0 as matching and posts nothing.
                estadoServidor = estado
                textViewEstadoServior!!.text = if (estado == 0) "Desactivado" else "Activo"
                estadoSwich!!.isChecked = estado != 0
                inputMensajeServer!!.setText(mensaje)

                estadoSwich!!.isEnabled = true
                progressBar!!.visibility = View.GONE
                if (estado == 0) inputMensajeServer!!.visibility = View.GONE else inputMensajeServer!!.visibility = View.VISIBLE

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        },
        Response.ErrorListener {
            // Only the progress bar is hidden here; estadoServidor keeps whatever value it had
            // before.
            progressBar!!.visibility = View.GONE
            Toast.makeText(this@AjustesServidorActivity, getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        })
        request.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(request)
    }

    /**
     * A null estadoServidor leaves the switch as it is. Any value it does set matches the stored
     * state, so the listener returns without posting.
     */
    private fun mostrarDatos() {
        if (estadoServidor == 1) {
            estadoSwich!!.isChecked = true
        } else if (estadoServidor == 0) {
            estadoSwich!!.isChecked = false
        }

        if (estadoSwich!!.isChecked) {
            inputMensajeServer!!.visibility = View.VISIBLE
        } else {
            inputMensajeServer!!.visibility = View.GONE
        }

    }

    private fun aplicarAjustesServer(estado: Int, mensaje: String) {
        progressBar!!.visibility = View.VISIBLE
        // The switch is disabled so that no second change can start while this POST is pending.
        // Both listeners enable it again when the request ends.
        estadoSwich!!.isEnabled = false

        val request = object : StringRequest(Request.Method.POST, "https://server.example/webservices/estado_servidor.php",
                Response.Listener { response ->
                    if (response.contains("actualizado")) {
                        estadoServidor = estado
                        if (estado == 0) {
                            inputMensajeServer!!.visibility = View.GONE
                            textViewEstadoServior!!.text = "Desactivado"
                        } else {
                            inputMensajeServer!!.visibility = View.VISIBLE
                            inputMensajeServer!!.setText(mensaje)
                            textViewEstadoServior!!.text = "Activado"
                        }
                    } else {
                        // Not done: the switch goes back to the state the server keeps.
                        mostrarDatos()
                    }
                    progressBar!!.visibility = View.GONE
                    estadoSwich!!.isEnabled = true
                },
        Response.ErrorListener { error ->
            if (error is TimeoutError)
                Toast.makeText(this@AjustesServidorActivity, "Se agoto el tiempo de espera", Toast.LENGTH_SHORT).show()
            if (error is NetworkError)
                Toast.makeText(this@AjustesServidorActivity, "Etecsa anda de madre hoy, prueba ahorita", Toast.LENGTH_SHORT).show()
            if (error is ServerError)
                Toast.makeText(this@AjustesServidorActivity, "El server no responde, habla con Marta", Toast.LENGTH_SHORT).show()
            mostrarDatos()
            progressBar!!.visibility = View.GONE
            estadoSwich!!.isEnabled = true
        }) {
            // Sent as form fields: estado as "0" or "1", a fixed rol, and the message. The message
            // can be empty when turning the server on.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["estado"] = estado.toString()
                params["rol"] = "admin"
                params["mensaje"] = mensaje
                return params
            }
        }
        // Without caching, each call reaches the server.
        request.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(request)
    }
}
