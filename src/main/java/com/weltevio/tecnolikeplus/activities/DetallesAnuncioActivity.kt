/*
 * Shows one advertisement passed in through the launching intent's extras and lets the user call,
 * email or open a Telegram link for it, change its active state, delete it and see how many views
 * it has. onCreate reads the theme preference, fills the views from the extras, wires the contact
 * buttons and starts the view-count request. The options menu and the modify request share the
 * activado flag and the first menu item, so the icon and status text follow each successful server
 * change. Calling goes through a permission chain: validaPermisos, the system request,
 * onRequestPermissionsResult, and finally a dialog that opens the app's settings.
 */
package com.weltevio.tecnolikeplus.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.tools.MoficationActions
import com.weltevio.tecnolikeplus.tools.ObjectHolder
import com.weltevio.tecnolikeplus.tools.Path
import org.json.JSONArray
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DetallesAnuncioActivity : AppCompatActivity() {
    private var menuToolbar: Menu? = null
    private var sharedPreferences: SharedPreferences? = null
    private val stringPreferences = "com.weltevio.tecnolikeplus"
    /**
     * Request code used both when asking for CALL_PHONE and when matching the answer in
     * onRequestPermissionsResult, so the two must stay equal.
     */
    private val callPhonePermission = 255
    private var idAnuncio = 0
    private var textViewViews: TextView? = null
    /**
     * True when the ad is active; it chooses the menu icon, the status text and whether the toggle
     * action activates or deactivates.
     */
    private var activado = false
    private var estadoTexto: TextView? = null
    private var patrocinadorText: TextView? = null
    private var descripcionText: TextView? = null
    private var fechaText: TextView? = null
    private var imageView: ImageView? = null
    private var telefono: String? = null
    private var correo: String? = null
    private var telegram: String? = null
    private var botonLlamar: ImageButton? = null
    private var botonCorreo: ImageButton? = null
    private var botonTelegram: ImageButton? = null
    private var temaActual: String? = null
    private val temaSeleccionado = "tema.usuario"
    private var dateCurrentTime: Date? = null
    /**
     * Running total filled by getViews, starting from zero for this screen.
     */
    private var viewCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalles_anuncio)
        // Must be set before cargarTema, which reads the saved theme from these preferences.
        sharedPreferences = getSharedPreferences(stringPreferences, Context.MODE_PRIVATE)
        val bundle = intent.extras
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Detalles de Anuncio"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        toolbar.navigationIcon = resources.getDrawable(R.drawable.flecha_atras)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // cargarTema has to run first because setThemeApp branches on the temaActual it loads.
        cargarTema()
        setThemeApp()
        estadoTexto = findViewById(R.id.estadoText)
        patrocinadorText = findViewById(R.id.nombre_patrocinador_text)
        descripcionText = findViewById(R.id.descripcionText)
        fechaText = findViewById(R.id.fecha_texto)
        imageView = findViewById(R.id.imageView8)
        textViewViews = findViewById(R.id.textview_views)
        idAnuncio = bundle!!.getInt("id")
        activado = bundle.getBoolean("activado")
        estadoTexto!!.text = if (activado) "Activo" else "Desactivado"
        patrocinadorText!!.text = bundle.getString("patrocinador")
        descripcionText!!.text = bundle.getString("descripcion")
        fechaText!!.text = bundle.getString("date")
        telefono = bundle.getString("telefono")
        telegram = bundle.getString("telegram")
        correo = bundle.getString("correo")
        Glide.with(this)
                .load(bundle.getString("imagen"))
                .placeholder(R.drawable.loading)
                .centerCrop()
                .into(imageView!!)
        botonLlamar = findViewById(R.id.btn_llamar)
        botonCorreo = findViewById(R.id.btn_correo)
        botonTelegram = findViewById(R.id.btn_telegram)
        // Each button shows only when its contact string is long enough: a 7-character phone
        // number hides the call button, while 8 or more shows it; email needs at least 5
        // characters and the Telegram value more than 13.
        if (telefono!!.length >= 8) botonLlamar!!.visibility = View.VISIBLE else botonLlamar!!.visibility = View.GONE
        if (correo!!.length >= 5) botonCorreo!!.visibility = View.VISIBLE else botonCorreo!!.visibility = View.GONE
        if (telegram!!.length > 13) botonTelegram!!.visibility = View.VISIBLE else botonTelegram!!.visibility = View.GONE
        botonLlamar!!.setOnClickListener(View.OnClickListener {
            // validaPermisos returns false while the permission is still being requested or
            // explained, so the first tap shows the toast and the user must tap again once access
            // is granted.
            if (validaPermisos()) {
                val callToPhone = Intent(Intent.ACTION_CALL, Uri.parse("tel:$telefono"))
                // Second check immediately before ACTION_CALL; if the permission is still missing,
                // the click ends silently without a call.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return@OnClickListener
                }
                startActivity(callToPhone)
            } else {
                Toast.makeText(this, "Se necesitan permisos", Toast.LENGTH_SHORT).show()
            }
        })
        botonCorreo!!.setOnClickListener(View.OnClickListener { enviarCorreo() })
        botonTelegram!!.setOnClickListener(View.OnClickListener {
            val goTelegram = Intent(Intent.ACTION_VIEW)
            // The Telegram extra is used directly as the URI to view, so it must be a complete
            // link rather than just a user name.
            goTelegram.data = Uri.parse(telegram)
            startActivity(goTelegram)
        })
        getViews(idAnuncio)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuToolbar = menu
        menuInflater.inflate(R.menu.menu_detalles_anuncio, menuToolbar)
        // The first menu item is the active-state toggle: an active ad shows the oculto icon
        // (offering to hide it) and an inactive one shows visible.
        val item = menuToolbar!!.getItem(0)
        if (activado) item.icon = ContextCompat.getDrawable(this, R.drawable.oculto) else item.icon = ContextCompat.getDrawable(this, R.drawable.visible)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_estado) {
            // The action sent is the opposite of the current state; activado itself changes only
            // after the server confirms.
            if (activado) {
                modificarAnuncio(idAnuncio, MoficationActions.desactivar)
            } else {
                modificarAnuncio(idAnuncio, MoficationActions.activar)
            }
            return true
        }
        if (id == R.id.action_eliminar) {
            modificarAnuncio(idAnuncio, MoficationActions.eliminar)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == callPhonePermission) { // si el request code corresponde al de permisos de llamada
            // On a grant nothing further happens here; the call starts on the next tap of the call
            // button.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // en caso de que el permiso se haya concedido
            } else {
                // en caso de que el permiso haya sido declinado en el primer mensaje y se quiere insistir,
                // el permiso se obtendra mediante una ventana de configuracion de la app
                solicitarPermisosManual() // dialogo para mandar al usuario a la config de permisos
            }
        }
    }

    /************************** METODOS PARA EL CAMBIO DE TEMA DE LA APLICACION */
    private fun setThemeApp() {
        // The current time is taken only for the automatic mode on devices older than Android 10.
        val cal = Calendar.getInstance()
        dateCurrentTime = cal.time
        when (temaActual) {
            "claro" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "oscuro" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "auto" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    // Night runs from 00:00 through 07:59 and from 20:00 on, by local hour: at
                    // 21:00 or 05:00 the dark theme is applied, at 08:00 or 19:00 the light one.
                    if (dateCurrentTime!!.hours in 0..7 || dateCurrentTime!!.hours >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
        }
    }

    private fun cargarTema() {
        // With no saved choice the theme falls back to "auto".
        temaActual = sharedPreferences!!.getString(temaSeleccionado, "auto")
    }

    // en este metodo solicitamos al usuario que nos conceda permisos desde los ajustes del sistema
    private fun solicitarPermisosManual() {
        val opciones = arrayOf<CharSequence>("Si", "No")
        val alertOpciones = AlertDialog.Builder(this)
        alertOpciones.setTitle(getString(R.string.solicitud_permisos_manuales)) // titulo del dialogo
        // The choice is found by comparing the tapped label with the literal text, so these
        // strings and the array must stay in step.
        alertOpciones.setItems(opciones) { dialog, i ->
            if (opciones[i] == "Si") { // si el usuario decide aceptar, entonces tendra que dar accesos manuales
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // A package URI for this app makes the settings screen open on this app's details,
                // where permissions can be switched on.
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            } else { // si el usuario decide no dar acceso, entonces el permiso se le niega y se notifica de ello
                if (opciones[i] == "No") {
                    Toast.makeText(this, getString(R.string.mensaje_cancelar_permisos), Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }
        alertOpciones.show()
    }

    // en este metodo validamos si el permiso ha sido concedido o no
    private fun validaPermisos(): Boolean {
        // Returns true only when the call can go ahead now; both false branches start an
        // asynchronous dialog or request whose outcome arrives later.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // si la version de android es inferior a la 6 no se piden permisos en tiempo de ejecucion
            true
        } else if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) { // si el permiso ya ha sido concedido
            true
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) { // si el permiso ya fue negado antes
            cargarDialogoReomendacion()
            false
        } else { // si el acceso aun no ha sido concedido, pedirlo
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), callPhonePermission)
            false
        }
    }

    // en este metodo se muestra un dialogo explicando por que se requiere el permiso y se vuelve a solicitar
    private fun cargarDialogoReomendacion() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.mensaje_permisos_desactivados))
        dialog.setMessage(getString(R.string.mensaje_permiso_requeridos))
        // Accepting repeats the same request with the same request code, so the answer is handled
        // again by onRequestPermissionsResult.
        dialog.setPositiveButton(getString(R.string.mensaje_aceptar)) { dialogInterface, i -> requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), callPhonePermission) }
        dialog.create().show()
    }

    // en esta metodo se ejecutan aplicaciones integradas en el telefono para mandar un correo electronico con datos determinados
    private fun enviarCorreo() {
        // Both the address and the subject are percent-encoded before being joined into a mailto
        // URI; for example, the "@" becomes %40 and the space in the subject becomes %20.
        val query = StringBuilder("mailto:" + Uri.encode(correo))
                .append("?subject=" + Uri.encode("Tecnolike+ Promoción"))
                .toString()
        // ACTION_SENDTO with a mailto URI targets email apps, and the chooser lets the user pick
        // one each time.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(query))
        startActivity(Intent.createChooser(intent, "Seleccione su aplicación de correo para continuar"))
    }

    private fun modificarAnuncio(anuncioId: Int, action: MoficationActions) {
        // The ad id and the enum's name are concatenated straight into the query string; the
        // format call receives no arguments.
        val url = String.format(Locale.getDefault(), "https://anuncios-servicio.example/webservices_app/modificar_anuncio.php?id=" + anuncioId + "&operacion=" + action)
        val respuesta = Response.Listener { response: String ->
            if (response.contains("actualizado")) {
                when (action) {
                    MoficationActions.eliminar -> {
                        Toast.makeText(this@DetallesAnuncioActivity, "Eliminado", Toast.LENGTH_SHORT).show()
                        // After deletion the shared ObjectHolder.path is set to ComeFromDetails
                        // before the screen closes; the activate and deactivate branches set the
                        // same value.
                        ObjectHolder.path = Path.ComeFromDetails
                        finish()
                    }
                    MoficationActions.activar -> {
                        Toast.makeText(this@DetallesAnuncioActivity, "Activado", Toast.LENGTH_SHORT).show()
                        activado = true
                        // Relies on menuToolbar having been filled by onCreateOptionsMenu; the
                        // icon is switched here so it matches the new state.
                        menuToolbar!!.getItem(0).icon = ContextCompat.getDrawable(this@DetallesAnuncioActivity, R.drawable.oculto)
                        estadoTexto!!.text = "Activo"
                        ObjectHolder.path = Path.ComeFromDetails
                    }
                    MoficationActions.desactivar -> {
                        Toast.makeText(this@DetallesAnuncioActivity, "Desactivado", Toast.LENGTH_SHORT).show()
                        activado = false
                        menuToolbar!!.getItem(0).icon = ContextCompat.getDrawable(this@DetallesAnuncioActivity, R.drawable.visible)
                        estadoTexto!!.text = "Desactivado"
                        ObjectHolder.path = Path.ComeFromDetails
                    }
                }
            }
        }
        val error = Response.ErrorListener { Toast.makeText(this@DetallesAnuncioActivity, getString(R.string.error_conexion), Toast.LENGTH_SHORT).show() }
        val stringRequest = StringRequest(Request.Method.GET, url, respuesta, error)
        // Caching is turned off so each change reaches the server instead of being answered from a
        // stored response.
        stringRequest.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(stringRequest)
    }

    private fun getViews(anuncioId: Int) {
        // The whole list of view records is downloaded and counted on the device; the error
        // listener at the end of the call does nothing, so a failed request leaves the count text
        // as it was.
        val jsonArrayRequest = JsonArrayRequest(
                Request.Method.GET, "https://anuncios-servicio.example/webservices_app/vistas_anuncio.php", null,
                { array: JSONArray ->
                    for (i in 0 until array.length()) {
                        val objeto = array.getJSONObject(i)
                        // Only records whose id_anuncio matches this ad are counted; for example,
                        // three records with two matching ids display "2".
                        if (objeto.getInt("id_anuncio") == anuncioId) {
                            viewCount++
                        }
                    }
                    textViewViews!!.text = viewCount.toString()
                }
        ) { }
        jsonArrayRequest.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(jsonArrayRequest)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishing closes this screen and returns to whichever activity started it.
        finish()
        return false
    }
}
