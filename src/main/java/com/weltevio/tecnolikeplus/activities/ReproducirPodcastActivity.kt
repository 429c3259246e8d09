/*
 * Plays one podcast episode through the MediaPlayer owned by PodcastBackgroundService and keeps
 * this screen's controls in step with it. onCreate reads the episode from the intent extras and
 * starts the service unless AudioHelper.justNeedToRefresh is set. It then attaches completion,
 * buffering, info and prepared listeners that switch between the spinner and the play, rewind and
 * fast-forward buttons. While audio plays, updateSeekBar and the updater runnable repost each
 * other every second to move the seek bar and time text. A local broadcast receiver, active
 * between onStart and onStop, applies download-state and notification messages, and AudioHelper
 * flags written in onPause and onResume carry state between visits. The screen also records a view
 * after 30 seconds in the foreground, may show an ad, and can queue a download through
 * DownloadManager once write-storage permission is held.
 */
package com.weltevio.tecnolikeplus.activities

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.audio_tools.AudioHelper
import com.weltevio.tecnolikeplus.services.PodcastBackgroundService
import com.weltevio.tecnolikeplus.tools.ConnectionTools
import com.weltevio.tecnolikeplus.tools.TextTools

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.sufficientlysecure.htmltextview.HtmlTextView

class ReproducirPodcastActivity : AppCompatActivity() {

    private lateinit var dialog: AlertDialog
    private lateinit var imagePlayPause: ImageView
    private lateinit var imageFastForward: ImageView
    private lateinit var imageRewind: ImageView
    private lateinit var textTitulo: TextView
    private lateinit var textDescription: HtmlTextView
    private lateinit var textCurrentTime: TextView
    private lateinit var textTotalTime: TextView
    private lateinit var seekBarProgress: SeekBar
    private lateinit var progressBar: ProgressBar
    private lateinit var titulo: String
    private lateinit var description: String
    private lateinit var registeredMail: String
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var tipoCuenta: String
    private var temaActual: String? = null
    private lateinit var dateCurrentTime: Date
    /**
     * Episode size from the "size" extra. It is used only to build the size text in the download
     * confirmation dialog.
     */
    private var podcastTamano = 0.0
    private var podcastId = 0
    /**
     * Runs the updater runnable. It is created during construction, so it uses the looper of the
     * thread that builds the activity, and removeCallbacks(updater) clears every pending post at
     * once.
     */
    private var handler = Handler()
    private lateinit var podcastUrlFile: String
    private var podcastDuration = 0
    private var CARPETA_PRINCIPAL = "TecnoLikePlus"
    private var CARPETA_PODCAST = "/Podcast"
    /**
     * Relative path under the public Podcasts directory where startDownload saves files. It is
     * fixed when the instance is built from the two fields above.
     */
    private var DIRECTORIO_PODCAST = CARPETA_PRINCIPAL + CARPETA_PODCAST
    /**
     * Request code passed with every write-storage permission request here;
     * onRequestPermissionsResult ignores results that carry any other code.
     */
    private var COD_DESCARGA = 150
    private lateinit var countDownTimer: CountDownTimer
    private lateinit var receiver: BroadcastReceiver

    companion object {
        /**
         * Holds an activity instance for code outside this class; the init block below makes each
         * new instance overwrite it with itself.
         */
        lateinit var context: Context
    }

    init {
        context = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reproducir_podcast)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Podcast"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        val BA = supportActionBar //OBTENGO MI SUPPORTACTION BAR
        BA?.setDisplayShowHomeEnabled(true) //ACTIVO EL ICONO
        BA?.setDisplayHomeAsUpEnabled(true) //ACTIVAR FLECHA VOLVER
        toolbar.navigationIcon = getDrawable(R.drawable.flecha_atras)

        imagePlayPause = findViewById(R.id.playButton)
        imageFastForward = findViewById(R.id.btn_fast_foward)
        imageRewind = findViewById(R.id.btn_rewind)
        textTitulo = findViewById(R.id.text_podcast_title)
        textDescription = findViewById(R.id.text_podcast_description)
        textCurrentTime = findViewById(R.id.currentTimeText)
        textTotalTime = findViewById(R.id.totalTimeText)
        seekBarProgress = findViewById(R.id.seekBar)
        progressBar = findViewById(R.id.progress_circular_podcast)

        // Each string extra read with !! must be present, or onCreate throws before any listener
        // is attached. The int and double extras below come back as 0 when missing.
        podcastUrlFile = intent.extras!!.getString("audio")!!
        titulo = intent.extras!!.getString("title")!!
        // A title wrapped in a CDATA marker is unwrapped; 9 is the length of "<![CDATA[", so inicio
        // points just past it. A plain title is kept as it is.
        val inicio = titulo.indexOf("<![CDATA[") + 9
        val fin = titulo.lastIndexOf("]]>")
        if (titulo.contains("<![CDATA[")) titulo = titulo.substring(inicio, fin)
        description = intent.extras!!.getString("description")!!
        podcastDuration = intent.extras!!.getInt("duration")
        podcastId = intent.extras!!.getInt("id")
        podcastTamano = intent.extras!!.getDouble("size")

        // When the flag is set, the service's player is taken to already hold this episode. No
        // start request is sent, and the current-time text below is read straight from that player
        // instead of showing zero.
        if(!AudioHelper.justNeedToRefresh){
            val intent = Intent(this, PodcastBackgroundService::class.java)
            intent.putExtra("source", podcastUrlFile)
            intent.putExtra("title", titulo)
            startService(intent)
        }

        textTitulo.text = titulo
        textDescription.setHtml(description)
        // The first setHtml renders the raw description. Feeding its plain text back in turns
        // markup that arrived entity-escaped, such as &lt;b&gt;, into real tags that the second
        // pass renders.
        textDescription.setHtml(textDescription.getText().toString())
        textCurrentTime.text = if(AudioHelper.justNeedToRefresh)
            TextTools.milliSecondsToTimer(PodcastBackgroundService.mediaPlayer.currentPosition.toLong())
        else getString(R.string.zero)

        // All three reads use the same private preferences file. A missing account type counts as
        // "usuario", which is not "administrador", so views and ads still apply to that account.
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)

        tipoCuenta = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
            .getString("tipocuenta.usuario", "usuario")!!
        registeredMail =  getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
            .getString("correo.usuario", "usuario_no_registrado")!!

        // 10000*3 gives a 30000 ms timer that only acts in onFinish. onResume starts it and
        // onPause cancels it, so a view is sent only after 30 uninterrupted seconds on screen.
        // Each resume counts from 30 s again, and administrators and offline devices never send a
        // view.
        countDownTimer = object : CountDownTimer(10000*3, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                if(ConnectionTools.isConnectedToInternet(this@ReproducirPodcastActivity)
                    && tipoCuenta != "administrador")
                        addPodcastView(podcastId, registeredMail, titulo)
            }
        }

        // podcastDuration arrives in seconds; dividing by 60 turns it into whole minutes. Example:
        // 3725 s gives 62 min, so horas = 1, minutos = 2, segundos = 5, shown as "1:2:05".
        var totalMinutos = podcastDuration
        totalMinutos /= 60
        val segundos = podcastDuration % 60//el resto de la division será nuestra cantidad de segundos
        val horas = totalMinutos / 60
        val minutos = totalMinutos % 60

        //AL FINAL HE AÑADIDO UNA CONDICION TERNARIA, PARA MOSTRAR LOS SEGUNDOS ESCRITOS EN HORA / MINUTOS / SEGUNDOS EN HORA
        textTotalTime.text = if (horas >= 1) {
            if (segundos < 10) "$horas:$minutos:0$segundos" else "$horas:$minutos:$segundos"
        } else {
            // Under one hour horas is 0 and totalMinutos already equals the minute count, so 754 s
            // shows as "0:12:34". Minutes are never zero-padded in either branch.
            if (segundos < 10) "$horas:$totalMinutos:0$segundos" else "$horas:$totalMinutos:$segundos"
        }

        // Handles "COPA_MESSAGE" values sent with the "COPA_RESULT" action. "is_downloaded" and
        // "not_downloaded" swap the spinner and the controls and record the state in
        // AudioHelper.isDownloaded. "notification_updated" matches the play/pause icon and the
        // seek-bar loop to the player's current state. Any other value changes nothing.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val monitoringData = intent.getStringExtra("COPA_MESSAGE")
                if (monitoringData=="is_downloaded"){
                    progressBar.visibility = View.GONE
                    imagePlayPause.visibility = View.VISIBLE
                    imageFastForward.visibility = View.VISIBLE
                    imageRewind.visibility = View.VISIBLE
                    AudioHelper.isDownloaded = true
                }else if (monitoringData=="not_downloaded"){
                    AudioHelper.isDownloaded = false
                    imagePlayPause.visibility = View.GONE
                    imageRewind.visibility = View.GONE
                    imageFastForward.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                if(monitoringData=="notification_updated"){
                    if(PodcastBackgroundService.mediaPlayer.isPlaying){
                        imagePlayPause.setImageResource(R.drawable.icon_pause_podcast)
                        updateSeekBar()
                    }else{
                        imagePlayPause.setImageResource(R.drawable.icon_play_podcast)
                        handler.removeCallbacks(updater)
                    }

                }
            }
        }

        // Pausing removes pending updater posts first, so the seek bar stops at the paused
        // position. Starting restarts the once-per-second loop through updateSeekBar. In both
        // cases the service is told to refresh its notification.
        imagePlayPause.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (PodcastBackgroundService.mediaPlayer.isPlaying) {
                    handler.removeCallbacks(updater)
                    PodcastBackgroundService.mediaPlayer.pause()
                    imagePlayPause.setImageResource(R.drawable.icon_play_podcast)
                } else {

                    PodcastBackgroundService.mediaPlayer.start()
                    imagePlayPause.setImageResource(R.drawable.icon_pause_podcast)
                    updateSeekBar()
                }
                PodcastBackgroundService.updateNotification(69)
            }

        })

        // Skips ahead 5000 ms only while audio is playing; a paused player ignores the button. The
        // time text is refreshed at once instead of waiting for the next updater tick.
        imageFastForward.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (PodcastBackgroundService.mediaPlayer.isPlaying) {
                    PodcastBackgroundService.mediaPlayer.seekTo(PodcastBackgroundService.mediaPlayer.currentPosition + 5000)
                    textCurrentTime.text = TextTools.milliSecondsToTimer(PodcastBackgroundService.mediaPlayer.currentPosition.toLong())
                    updateSeekBar()
                }
            }

        })

        // Goes back 5000 ms, again only while playing, and refreshes the time text right away.
        imageRewind.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (PodcastBackgroundService.mediaPlayer.isPlaying) {
                    PodcastBackgroundService.mediaPlayer.seekTo(PodcastBackgroundService.mediaPlayer.currentPosition - 5000)
                    textCurrentTime.text = TextTools.milliSecondsToTimer(PodcastBackgroundService.mediaPlayer.currentPosition.toLong())
                    updateSeekBar()
                }
            }

        })

        //ACCION DE TOUCH SOBRE EL SEEKBAR
        seekBarProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            // Only the final thumb position is applied, when the user lifts the finger. Duration
            // is divided by 100 in integer math before the multiply: with duration 754321 ms and
            // progress 25, 7543 * 25 = 188575 ms.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val currentPosition = PodcastBackgroundService.mediaPlayer.duration / 100 * seekBar!!.progress
                PodcastBackgroundService.mediaPlayer.seekTo(currentPosition)
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        })

        //ACCION CUANDO FINALICE LA CANCION
        PodcastBackgroundService.mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
            // Resets the seek bar, icon and both time labels when the episode ends. Total time is
            // replaced by the zero string, so the length computed in onCreate is not shown again
            // until the screen is recreated.
            override fun onCompletion(mp: MediaPlayer?) {
                seekBarProgress.progress = 0
                imagePlayPause.setImageResource(R.drawable.icon_play_podcast)
                textCurrentTime.text = getString(R.string.zero)
                textTotalTime.text = getString(R.string.zero)
                // The finished player keeps its source; back at the start, play starts it again.
                PodcastBackgroundService.mediaPlayer.seekTo(0)
            }

        })

        // The screen starts with the spinner shown and the controls hidden. A buffering update,
        // the prepared callback or an "is_downloaded" broadcast brings the controls back.
        progressBar.visibility = View.VISIBLE
        imagePlayPause.visibility = View.GONE
        imageFastForward.visibility = View.GONE
        imageRewind.visibility = View.GONE

        PodcastBackgroundService.mediaPlayer.setOnBufferingUpdateListener(object : MediaPlayer.OnBufferingUpdateListener{
            // The first buffering update swaps the spinner for the controls. The percent goes into
            // secondaryProgress, on the same 0–100 scale that updateSeekBar uses for progress.
            override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
                if (progressBar.visibility == View.VISIBLE) {
                    progressBar.visibility = View.GONE
                    imagePlayPause.visibility = View.VISIBLE
                    imageFastForward.visibility = View.VISIBLE
                    imageRewind.visibility = View.VISIBLE
                }
                seekBarProgress.secondaryProgress = percent
            }

        })

        PodcastBackgroundService.mediaPlayer.setOnInfoListener(object : MediaPlayer.OnInfoListener{
            override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                // While buffering, the controls are hidden behind the spinner. Returning false
                // reports that the event was not handled.
                if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    progressBar.visibility = View.VISIBLE
                    imageFastForward.visibility = View.GONE
                    imageRewind.visibility = View.GONE
                    imagePlayPause.visibility = View.GONE
                }
                return false
            }

        })

        PodcastBackgroundService.mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
            // Once the source is ready the controls become usable and the spinner is hidden,
            // whatever their state was before.
            override fun onPrepared(mp: MediaPlayer?) {
                imagePlayPause.visibility = View.VISIBLE
                imageFastForward.visibility = View.VISIBLE
                imageRewind.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

        })

        // cargarTema must run before setThemeApp, because setThemeApp decides the night mode from
        // the temaActual value that cargarTema loads.
        cargarTema()
        setThemeApp()
        validarAnuncio()

    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered only while the activity is visible. Broadcasts sent while it
        // is stopped are lost, and onResume instead rebuilds the state from AudioHelper.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter("COPA_RESULT"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
        // Records which episode this screen held and that the screen has been left, so the next
        // onResume can tell whether the playing audio belongs to it. The view timer is cancelled
        // so that time spent away does not count.
        AudioHelper.isBack=true
        countDownTimer.cancel()
        AudioHelper.currentPodcastID = podcastId
        AudioHelper.activityIsOpen = false
    }

    private fun validarAnuncio() {
        // nextInt(100) yields 0–99, and 50 of those are even, so an ad request happens on about
        // half of the openings for non-administrators with a connection.
        val random = Random()
        random.setSeed(System.currentTimeMillis())
        val check = random.nextInt(100)
        if (check % 2 == 0 && (tipoCuenta != "administrador") && ConnectionTools.isConnectedToInternet(this)) {
            getAdversiting()
        }
    }

    private fun getAdversiting() {
        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET,
            "https://podcasts.example/webservices/obtener_anuncios.php",
            null,
            object : Response.Listener<JSONArray> {
                override fun onResponse(response: JSONArray) {
                    // An empty array shows nothing. Any JSONException while reading the chosen
                    // entry is caught below, and no ad is opened.
                    if (response.length() != 0) {
                        var activado: Boolean
                        var id: Int
                        var titulo: String
                        var patrocinador: String
                        var telefono: String
                        var descripcion: String
                        var telegram: String
                        var correo: String
                        var imagen: String
                        var fecha: String
                        try {

                            //random para identificar el anuncio
                            val random = Random()
                            random.setSeed(System.currentTimeMillis())
                            // The index falls in [0, length), and the length check above ensures
                            // the bound is never zero. For example, with 3 ads, index is 0, 1 or
                            // 2.
                            val index = random.nextInt(response.length())

                            //preparar la informacion del anuncio
                            activado = if (response.getJSONObject(index).getInt("activado") == 1)
                                true else false
                            id = response.getJSONObject(index).getInt("id")
                            titulo = response.getJSONObject(index).getString("titulo")
                            patrocinador = response.getJSONObject(index).getString("patrocinador")
                            telefono = response.getJSONObject(index).getString("telefono")
                            telegram = response.getJSONObject(index).getString("telegram")
                            descripcion = response.getJSONObject(index).getString("descripcion")
                            correo = response.getJSONObject(index).getString("correo")
                            imagen = response.getJSONObject(index).getString("imagen")
                            fecha = response.getJSONObject(index).getString("fecha")

                            //abrir actividad y eviar información
                            if (activado) {
                                // Only an entry whose "activado" is 1 opens the ad screen. Its
                                // fields travel as extras, with the description under
                                // "description" and the other fields under their own key names,
                                // and a fade transition replaces the default animation.
                                val intent = Intent(
                                    this@ReproducirPodcastActivity,
                                    MostrarAnunciosActivity::class.java

                                )
                                intent.putExtra("activo", true)
                                intent.putExtra("id", id)
                                intent.putExtra("titulo", titulo)
                                intent.putExtra("patrocinador", patrocinador)
                                intent.putExtra("telefono", telefono)
                                intent.putExtra("description", descripcion)
                                intent.putExtra("telegram", telegram)
                                intent.putExtra("correo", correo)
                                intent.putExtra("imagen", imagen)
                                intent.putExtra("fecha", fecha)
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.fade_in,
                                    R.anim.fade_out
                                )
                            }

                        } catch (e: JSONException) {
                            // A malformed ad payload shows no ad; the player stays open.
                            e.printStackTrace()
                        }
                    }
                }
            },

            Response.ErrorListener { error ->
                if (error is NetworkError) {
                    // Only network, server and timeout errors show a toast. Any other VolleyError
                    // is dropped without a message.
                    Toast.makeText(
                        this@ReproducirPodcastActivity,
                        "Ha ocurrido un error de red",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (error is ServerError) {
                    Toast.makeText(
                        this@ReproducirPodcastActivity,
                        "El servidor no responde en estos momentos",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (error is TimeoutError) {
                    Toast.makeText(
                        this@ReproducirPodcastActivity,
                        "El tiempo de espera se ha agotado",
                        Toast.LENGTH_LONG
                    ).show()

                }
                // The ad is optional: the player stays open whatever the error.
            })
        // Caching is turned off, so every request asks the server again and a random ad can come
        // from a fresh list.
        jsonArrayRequest.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(jsonArrayRequest)
    }

    private fun addPodcastView(idPodcast: Int, correo: String, titulo: String) {
        // Sends the view as a form POST with the episode id, the user's email, the title and type
        // "P". Both the response and any error are ignored, so a failed view is not retried beyond
        // the policy below and is never shown to the user.
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, "https://podcasts.example/webservices/insertar_vistas.php",
            object : Response.Listener<String?> {
                override fun onResponse(response: String?) {

                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                }
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["idArticulo"] = "" + idPodcast
                params["correo"] = correo
                params["titulo"] = titulo
                params["tipo"] = "P"
                return params
            }
        }
        stringRequest.setShouldCache(false)
        // Each attempt gets a 5000 ms timeout, with one retry and a backoff multiplier of 1.0, so
        // the second attempt also waits 5000 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            5000,
            1,
            1.0f
        )
        AppStart.getInstance().addToRequestQueue(stringRequest)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Going up just finishes this screen. The service keeps its player, so audio can go on
        // after the screen closes.
        finish()
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == COD_DESCARGA) {
            // A grant does nothing further here; the user has to tap download again to see the
            // confirmation. An empty or denied result offers to open the app's settings.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                solicitarPermisosManual()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_podcast, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        //descargar
        val podcastSize: String = TextTools.getSize(podcastTamano)
        // For the download item the method returns true even when no dialog appears. That happens
        // when validarPermisos has just asked for permission or shown its rationale instead.
        if (id == R.id.action_descargar) {
            if (validarPermisos()) {
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this, R.style.alertDialog)

                builder.setTitle("Descargar Podcast")
                builder.setMessage("¿Está seguro que desea descargar el podcast?, tiene un tamaño de descarga de $podcastSize")
                builder.setCancelable(false)
                builder.setPositiveButton("Descargar",
                    DialogInterface.OnClickListener { dialog, which ->
                        startDownload(podcastUrlFile)
                        dialog.dismiss()
                    })
                builder.setNegativeButton(
                    "Cancelar",
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                // The dialog cannot be cancelled by touching outside it. Only "Descargar", which
                // queues the download, or "Cancelar" closes it.
                dialog = builder.show()
                val window: Window? = dialog.getWindow()
                Objects.requireNonNull(window)?.setBackgroundDrawableResource(R.color.colorBackground)

                // AlertDialog creates its buttons only once it is shown, so the styling must come
                // after builder.show().
                val buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                val buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

                buttonPositive.setBackgroundColor(resources.getColor(R.color.colorBackground))
                buttonPositive.setTextColor(resources.getColor(R.color.colorTextPrimary))
                buttonNegative.setBackgroundColor(resources.getColor(R.color.colorBackground))
                buttonNegative.setTextColor(resources.getColor(R.color.colorTextPrimary))

            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Starts the 30-second view countdown each time the screen comes to the front.
        countDownTimer.start()

        // After coming back with the audio already downloaded, the controls are shown right away,
        // since no new buffering or prepared callback may arrive.
        if(AudioHelper.isDownloaded && AudioHelper.isBack) {
            imagePlayPause.visibility = View.VISIBLE
            imageRewind.visibility = View.VISIBLE
            imageFastForward.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }

        // When the playing episode is this screen's episode, the seek-bar loop, the time text and
        // the pause icon are restored.
        if(AudioHelper.currentPodcastID == podcastId && AudioHelper.isInitialized){
            if(PodcastBackgroundService.mediaPlayer.isPlaying) {
                updateSeekBar()
                textCurrentTime.text = TextTools.milliSecondsToTimer(PodcastBackgroundService.mediaPlayer.currentPosition.toLong())
                if (PodcastBackgroundService.mediaPlayer.isPlaying)
                    imagePlayPause.setImageResource(R.drawable.icon_pause_podcast)
                else imagePlayPause.setImageResource(R.drawable.icon_play_podcast)
            }
        }else{
            val countDownTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    if(AudioHelper.justNeedToRefresh){
                        return
                    }
                }
            }
            countDownTimer.start()
        }

        // Set after the checks above, so the first onResume after launch always takes the else
        // branch.
        AudioHelper.isInitialized=true
        AudioHelper.activityIsOpen = true
    }

    private fun updateSeekBar(){
        if (PodcastBackgroundService.mediaPlayer.isPlaying) {
            // Converts the playback position to a 0–100 percent. For example, position 30000 ms of
            // a 120000 ms track gives 25. Float division keeps short tracks from rounding down to
            // 0.
            seekBarProgress.progress =
                ((PodcastBackgroundService.mediaPlayer.currentPosition.toFloat() / PodcastBackgroundService.mediaPlayer.duration) * 100).toInt()
            // Each call that finds the player playing posts one more updater run, and each run
            // calls back here. The loop ends once the player stops playing or
            // removeCallbacks(updater) clears it.
            handler.postDelayed(updater, 1000)
        }

    }

    private fun setThemeApp() {
        val calendar = Calendar.getInstance()
        dateCurrentTime = calendar.getTime()
        // "oscuro" and "claro" force night mode on or off. "auto" is decided by the clock below
        // Android 10 and follows the system from Android 10 on. Any other stored value leaves the
        // mode as it is.
        when (temaActual) {
            "oscuro" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "claro" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "auto" -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // modo oscuro de 0 a 7 horas y desde las 20 horas
                if (dateCurrentTime.hours in 0..7 || dateCurrentTime.hours >= 20) {
                    // The check uses hours only. At 07:59 the hour is 7, which gives night mode;
                    // at 08:00 the hour is 8, which gives day mode; from 20:00 it is night again.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    private fun cargarTema() {
        // Overwrites the preferences field set in onCreate with the same file, then reads the
        // theme with "auto" as the default.
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        temaActual = sharedPreferences.getString("tema.usuario", "auto")
    }

    private fun validarPermisos(): Boolean {
        //si la versión del SDK es menor a marshmallow se conceden los permisos
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        //si ya se tiene los permisos concedidos
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            // El permiso no está habilitado y hay que pedírselo al usuario.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //mostar dialog
                cargarDialogoRecomendacion()
            } else {
                //está pasando la primera vez
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), COD_DESCARGA)
            }
            return false
        }
    }

    private fun solicitarPermisosManual() {
        val opciones =
            arrayOf<CharSequence>("Si", "No")
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this)
        builder.setTitle("Desea configurar los permisos manualmente?")
        builder.setItems(opciones, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, i: Int) {
                // The two options are compared by their text. "Si" opens this package's
                // app-details settings page, where the permission can be switched on by hand.
                if (opciones[i] == "Si") {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri: Uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                } else if (opciones[i] == "No") {
                    Toast.makeText(
                        this@ReproducirPodcastActivity,
                        "Los permisos no fueron aceptados :(",
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog.dismiss()
                }
            }
        })
        builder.show()
    }

    private fun cargarDialogoRecomendacion() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.mensaje_permisos_desactivados))
        dialog.setMessage(getString(R.string.mensaje_necesito_permisos))
        dialog.setPositiveButton("Aceptar", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Asks again with the same request code, so the answer is handled by the same
                // branch in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), COD_DESCARGA)
            }
        })
        dialog.show()
    }

    private fun startDownload(urlDescarga: String) {
        val uri = Uri.parse(urlDescarga)
        val request = DownloadManager.Request(uri)
        // The file name is the title passed through TextTools.filterOnlyWords, with ".mp3" added
        // and spaces turned into underscores, for example "Mi episodio" becoming "Mi_episodio.mp3"
        // if the filter keeps both words.
        val nombrearchivo = TextTools.filterOnlyWords(titulo) + ".mp3"

        val nombrearchivo1 =  nombrearchivo.replace(" ", "_")
        nombrearchivo1.lowercase(Locale.getDefault())
        // The download may run over Wi-Fi or mobile data. The progress notification stays visible
        // while it runs, and the media scanner may index the finished file.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setTitle("Descarga TecnoLike+")
        request.setDescription("Podcast: " + TextTools.filterOnlyWords(titulo))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        // Saves to TecnoLikePlus/Podcast inside the public Podcasts directory (from Android 10 the
        // first argument must be a standard directory), which is why write-storage permission is
        // checked first.
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_PODCASTS,
            "$DIRECTORIO_PODCAST/" + nombrearchivo1
        )

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The system DownloadManager does the transfer outside this activity. The returned id is
        // not kept, so this screen never hears when the download ends.
        manager.enqueue(request)
    }

    /**
     * One tick of the progress loop. updateSeekBar moves the bar and schedules the next tick while
     * audio plays, then the time text is refreshed from the player's position.
     */
    private val updater: Runnable = object : Runnable {
        override fun run() {
            updateSeekBar()
            textCurrentTime.text = TextTools.milliSecondsToTimer(PodcastBackgroundService.mediaPlayer.currentPosition.toLong())
        }
    }
}
