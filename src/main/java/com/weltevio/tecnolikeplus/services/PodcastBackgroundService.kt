/*
 * Plays one podcast episode in a started service. It prefers a local copy under the public
 * Podcasts directory and otherwise uses the source URL from the start intent. onStartCommand
 * resets the shared companion MediaPlayer, picks the source, broadcasts whether the file is local
 * and prepares the player. Once the player is prepared, showNotification posts notification 69
 * with back, play/pause and forward buttons and keeps the builder and PendingIntents in the
 * companion. The button receivers then drive mediaPlayer through updateNotification and
 * sendResult. The companion state is filled in order: context when the service is constructed,
 * staticLocalBroadcaster in onCreate, and builder and intents in showNotification.
 */
package com.weltevio.tecnolikeplus.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.audio_tools.AudioHelper
import com.weltevio.tecnolikeplus.tools.TextTools

import java.io.File
import java.util.Locale

class PodcastBackgroundService : Service(){

    private val CARPETA_PRINCIPAL = "TecnoLikePlus"
    private val CARPETA_PODCAST = "/Podcast"
    private val DIRECTORIO_PODCAST = CARPETA_PRINCIPAL + CARPETA_PODCAST

    /**
     * It is copied to the static field in onCreate so the companion's sendResult can reach it
     * without an instance.
     */
    var localBroadcaster: LocalBroadcastManager? = null

    companion object{
        /**
         * It stays null until some instance has run onCreate, and before that sendResult throws on
         * its !! dereference.
         */
        private var staticLocalBroadcaster: LocalBroadcastManager? = null
        /**
         * It holds the service itself, set when the service is constructed; updateNotification
         * casts it to Service, so it must never hold any other Context.
         */
        var context: Context? = null
        /**
         * These three are filled by showNotification so that updateNotification's rebuilt buttons
         * fire the same receivers.
         */
        var playMediaPendingIntent: PendingIntent? = null
        var playMediaPendingIntentBack: PendingIntent? = null
        var playMediaPendingIntentForward: PendingIntent? = null
        var builder: NotificationCompat.Builder? = null
        /**
         * The player is shared by the service and all button receivers. onDestroy can swap in a
         * fresh instance, so callers must read this property each time instead of keeping a
         * reference.
         */
        var mediaPlayer: MediaPlayer = MediaPlayer()

        /**
         * Rebuilds the three buttons on the shared builder to match the current play state and
         * reposts notification id. It needs showNotification to have run first, otherwise
         * builder!! throws.
         */
        fun updateNotification(id:Int){
            // Index 0 is play and index 1 is pause; both fire the same toggle intent and differ
            // only in icon and label.
            val actions = arrayOf(
                NotificationCompat.Action(
                    R.drawable.ic_baseline_play_arrow_24, "play",
                    playMediaPendingIntent
                ),
                NotificationCompat.Action(
                    R.drawable.ic_baseline_pause_24, "pause",
                    playMediaPendingIntent
                )
            )

            val notificationManager =
                NotificationManagerCompat.from(context!!)
            // addAction appends, so without this clear every toggle would add three more buttons.
            builder!!.mActions.clear()
            // Ongoing while playing means the user cannot swipe the notification away. Once it is
            // paused, a swipe fires the delete intent set in showNotification, which stops the
            // service.
            builder!!.setOngoing(mediaPlayer.isPlaying)
                .addAction(
                    R.drawable.ic_baseline_keyboard_arrow_left_24, "back",
                    playMediaPendingIntentBack
                )
                .addAction(
                    if (mediaPlayer.isPlaying) actions[1] else actions[0]
                )
                .addAction(
                    R.drawable.ic_baseline_keyboard_arrow_right_24, "forward",
                    playMediaPendingIntentForward
                )
                .setSound(null)
            // While playing the service runs in the foreground, so the system keeps it when the app
            // leaves the screen; paused, it leaves the foreground and the notification can be
            // dismissed.
            if (mediaPlayer.isPlaying) (context as Service).startForeground(id, builder!!.build())
            else (context as Service).stopForeground(false)
            // The notification is posted again in both branches, and stopForeground(false) leaves
            // it showing, so the paused state stays visible.
            notificationManager.notify(
                id,
                builder!!.build()
            )
        }

        /**
         * Sends a local COPA_RESULT broadcast. The messages used here are is_downloaded,
         * not_downloaded and notification_updated; a null message sends the intent without
         * COPA_MESSAGE.
         */
        fun sendResult(message: String?) {
            val intent = Intent("COPA_RESULT")
            message?.let { intent.putExtra("COPA_MESSAGE", it) }
            staticLocalBroadcaster!!.sendBroadcast(intent)
        }
    }

    init {
        // This runs during construction, before onCreate, so context is set even before the
        // broadcaster is.
        context = this
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        localBroadcaster = LocalBroadcastManager.getInstance(this)
        staticLocalBroadcaster = localBroadcaster
    }

    /**
     * When the app is swiped from recents, notification 69 is cancelled and the service stopped,
     * which runs onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val notificationManager =
            NotificationManagerCompat.from(AppStart.getInstance().applicationContext)
        notificationManager.cancel(69)
        context!!.stopService(Intent(context, PodcastBackgroundService::class.java))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both extras are mandatory; a missing title or source throws. A restart after the process
        // was killed delivers the last intent again (START_REDELIVER_INTENT), never a null one.
        val title = intent!!.extras!!.getString("title")!!
        val source = intent.extras!!.getString("source")!!
        // This throws if TextTools.filterOnlyWords returns null for the title.
        val fileName = TextTools.filterOnlyWords(title)!!
        // Spaces become underscores so the name matches the stored file name.
        val modifiedName = fileName.replace(" ", "_")
        modifiedName.toLowerCase(Locale.getDefault())
        // For example the title "Mi Podcast" gives TecnoLikePlus/Podcast/Mi_Podcast.mp3 under
        // the public Podcasts directory, where the player screen downloads it.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "$DIRECTORIO_PODCAST/$modifiedName.mp3")
        // The result is published on AudioHelper so other code can see whether this episode is
        // stored locally.
        AudioHelper.isDownloaded = file.exists()
        // The shared player may still hold an earlier episode's source: back to idle first.
        mediaPlayer.reset()
        if (AudioHelper.isDownloaded) {
            mediaPlayer.setDataSource(file.path)
            Toast.makeText(context, "Este Podcast est\u00e1 descargado", Toast.LENGTH_SHORT).show()
        } else {
            mediaPlayer.setDataSource(source)
        }
        // Listeners on COPA_RESULT learn which source was chosen before preparation starts.
        if (AudioHelper.isDownloaded) {
            sendResult("is_downloaded")
        } else {
            sendResult("not_downloaded")
        }
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // A local file prepares quickly in place, while a remote source uses prepareAsync so
        // network buffering does not block the calling thread.
        if (AudioHelper.isDownloaded) mediaPlayer.prepare() else mediaPlayer.prepareAsync()
        // In the streamed case the notification appears only once buffering has finished.
        mediaPlayer.setOnPreparedListener {
            showNotification(title)
        }

        return START_REDELIVER_INTENT
    }

    /**
     * If no activity is open, the player is stopped, released and replaced, and
     * comeFromStopService is flagged. If an activity is open, playback is only paused and the
     * loaded source is kept.
     */
    override fun onDestroy() {
        if (!AudioHelper.activityIsOpen) {
            mediaPlayer.stop()
            mediaPlayer.reset()
            mediaPlayer.release()
            // A released MediaPlayer cannot be reused, so the next onStartCommand needs this new
            // instance.
            mediaPlayer = MediaPlayer()
            AudioHelper.comeFromStopService = true
        } else {
            mediaPlayer.pause()
        }
    }

    /**
     * Creates the channel, four broadcast PendingIntents and the builder, then posts notification
     * 69. It does not enter the foreground; that happens in updateNotification once playback is
     * running.
     */
    fun showNotification(title: String) {

        val playIntent = Intent(this, SwitchButtonListener::class.java)
        playIntent.putExtra("id", 0)
        val playIntentBack = Intent(this, SwitchButtonListenerBack::class.java)
        playIntentBack.putExtra("id", 0)
        val playIntentForward = Intent(this, SwitchButtonListenerForward::class.java)
        playIntentForward.putExtra("id", 0)
        val playIntentClear = Intent(this, SwitchButtonListenerClear::class.java)
        playIntentClear.putExtra("id", 0)

        // All four use request code 0, but each targets a different receiver class, so the
        // PendingIntents stay distinct.
        val playPendingIntent = PendingIntent.getBroadcast(this, 0, playIntent, 0)
        val playPendingIntentBack = PendingIntent.getBroadcast(this, 0, playIntentBack, 0)
        val playPendingIntentForward = PendingIntent.getBroadcast(this, 0, playIntentForward, 0)
        val playPendingIntentClear = PendingIntent.getBroadcast(this, 0, playIntentClear, 0)

        // The middle button follows the play state at build time, so it shows play unless the
        // player was already started.
        val actions = arrayOf(
            NotificationCompat.Action(R.drawable.ic_baseline_play_arrow_24, "play", playPendingIntent),
            NotificationCompat.Action(R.drawable.ic_baseline_pause_24, "pause", playPendingIntent)
            )


        val id = "notification_channel"
        val name = "nuevo"

        // Channels exist only from API 26 on; calling this again for the existing id does not
        // create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel =
                NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The builder is kept in the companion so updateNotification can edit it later, including
        // the delete intent set below.
        builder = NotificationCompat.Builder(this, id)
            .setSmallIcon(R.drawable.icon_podcast_notify)
            .setContentTitle("Est\u00e1s escuchando:")
            .setContentText(title)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
            .addAction(
                R.drawable.ic_baseline_keyboard_arrow_left_24, "back",
                playPendingIntentBack
            )
            .addAction(
                if (mediaPlayer.isPlaying) actions[1] else actions[0]
            )
            .addAction(
                R.drawable.ic_baseline_keyboard_arrow_right_24, "forward",
                playPendingIntentForward
            )
            .setDeleteIntent(playPendingIntentClear)
            .setContentInfo(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) "older" else name)

        playMediaPendingIntent = playPendingIntent
        playMediaPendingIntentBack = playPendingIntentBack
        playMediaPendingIntentForward = playPendingIntentForward

        val notificationManager =
            NotificationManagerCompat.from(this)
        // Id 69 is the same one used by the receivers' updateNotification calls and by
        // onTaskRemoved.
        notificationManager.notify(
            69,
            builder!!.build()
        )

    }
}
