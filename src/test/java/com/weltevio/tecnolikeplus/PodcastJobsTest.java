/*
 * Drives the drawer's podcast list against the feed from BackendServer. It also covers the player
 * screen with PodcastBackgroundService and its notification (id 69), the view logged after 30
 * seconds on screen, the download through DownloadManager, the ad screen the player opens, and the
 * feed's failure and retry paths. The service's shared MediaPlayer and AudioHelper's current
 * podcast id live in companion objects that outlast a single test, so setUp resets them and signs
 * in a reader through the preferences. Time-based behaviour is driven by idle, which advances the
 * main looper's clock, and server-side effects are awaited with AppDriver.waitUntil.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.prefs;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.weltevio.tecnolikeplus.activities.CategoriasBlogActivity;
import com.weltevio.tecnolikeplus.activities.MostrarAnunciosActivity;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.audio_tools.AudioHelper;
import com.weltevio.tecnolikeplus.services.PodcastBackgroundService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.BackendServer;

/** The podcast list (drawer), the player with its service and notification, an ad. */
@RunWith(RobolectricTestRunner.class)
public class PodcastJobsTest {

    /**
     * The first feed entry's stream. The same string is the key under which ShadowMediaPlayer is
     * given the stream's duration.
     */
    private static final String AUDIO = "https://podcasts.example/audio/episodio-1-4.mp3";
    private static final String TITLE = "Baterías que duran una semana";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by podcastList or the failure test. tap waits on this activity for the episode screen.
     */
    private CategoriasBlogActivity main;

    @Before
    public void setUp() {
        freshBackend();
        // As a fresh process has them: an idle shared player, no episode loaded.
        PodcastBackgroundService.Companion.setMediaPlayer(new MediaPlayer());
        AudioHelper.Companion.setCurrentPodcastID(0);
        AudioHelper.Companion.setJustNeedToRefresh(false);
        // A plain reader account, so that the player logs views. The download test later switches
        // to "administrador" to show that no view is logged then.
        prefs().edit()
                .putString("correo.usuario", "lector@noticias.example").putString("tipocuenta.usuario", "usuario").commit();
    }

    @Test
    public void podcastListShowsTheFeedAfterARetryAndOpensAnEpisode() throws Exception {
        // Opens the list offline first, so the feed appears only through the retry card.
        RecyclerView list = podcastList(true);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(TITLE, text(row, R.id.textTitulo));
        assertEquals("Jue, 29 May 2025", text(row, R.id.textFecha));
        // The size shown is bytes divided by 1000 and rounded to two decimals: 477776 bytes gives
        // 477.776, shown as "477.78 KB".
        assertEquals("477.78 KB", text(row, R.id.textDuracion));
        assertEquals("Bienvenidos a TecnoLike+", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.textTitulo));
        // A title with markup characters comes in CDATA, the others plain.
        assertEquals("Privacidad & seguridad en el móvil", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.textTitulo));

        // The episode intent carries id 1004, the stream URL, a duration of 120, the size in bytes
        // as a double (477776.0) and a title that contains the feed title.
        Intent episode = tap(list, 0);
        assertEquals(1004, episode.getIntExtra("id", 0));
        assertEquals(AUDIO, episode.getStringExtra("audio"));
        assertEquals(120, episode.getIntExtra("duration", 0));
        assertEquals(477776.0, episode.getDoubleExtra("size", 0), 0);
        assertTrue(episode.getStringExtra("title").contains(TITLE));
    }

    @Test
    public void playerPlaysSkipsNotifiesLogsOneViewAndDownloads() throws Exception {
        Intent episode = tap(podcastList(false), 0);
        // The device knows the stream: two minutes, ready after a moment.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(120000, 300));
        Activity player = AppDriver.start(episode);
        // The player asks to start the service, and Robolectric only records that. The test builds
        // the service itself with the recorded intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AUDIO, start.getStringExtra("source"));
        assertEquals(TITLE, start.getStringExtra("title"));
        ServiceController<PodcastBackgroundService> service = Robolectric.buildService(PodcastBackgroundService.class, start).create().startCommand(0, 1);
        ImageView play = player.findViewById(R.id.playButton);
        // The play button stays hidden until the stream reports its buffer.
        assertEquals(View.GONE, play.getVisibility());
        // One second covers the 300 ms preparation.
        idle(1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Action 1 of notification 69 is the play and pause toggle, titled "play" while the stream
        // is not playing.
        assertEquals("play", shadowOf(notifications).getNotification(69).actions[1].title);
        // A stream reports its buffer once prepared, as a device's player does.
        MediaPlayer mp = PodcastBackgroundService.Companion.getMediaPlayer();
        // Reads the listener that the app set on the shared player through its field and calls it
        // with 100 percent buffered. The button is expected to show only after that.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener").onBufferingUpdate(mp, 100);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        assertTrue(mp.isPlaying());
        // Playing, the service is in the foreground; paused, it leaves it.
        assertEquals(69, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.drawable.icon_pause_podcast, shadowOf(play.getDrawable()).getCreatedFromResId());
        Notification n = shadowOf(notifications).getNotification(69);
        assertEquals("pause", n.actions[1].title);
        // After 10 s of playing, action 0 seeks back 5 s (10000 to 5000 ms) and action 2 seeks
        // forward 5 s (5000 back to 10000 ms).
        idle(10);
        n.actions[0].actionIntent.send();
        idle(0);
        assertEquals(5000, mp.getCurrentPosition());
        n.actions[2].actionIntent.send();
        idle(0);
        assertEquals(10000, mp.getCurrentPosition());
        // Action 1 now pauses. The service leaves the foreground, and both the screen's icon and
        // the notification's action switch back to play.
        n.actions[1].actionIntent.send();
        idle(0);
        assertFalse(mp.isPlaying());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(R.drawable.icon_play_podcast, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("play", shadowOf(notifications).getNotification(69).actions[1].title);
        // Swiping the notification away fires its deleteIntent, which must stop the service.
        n.deleteIntent.send();
        idle(0);
        assertEquals(PodcastBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // 30 s on the screen: one podcast view.
        idle(20);
        List<JSONObject> vistas = BackendServer.state().vistas;
        assertTrue(AppDriver.waitUntil(() -> vistas.size() == 1));
        assertEquals("P", vistas.get(0).getString("tipo"));
        assertEquals(1004, vistas.get(0).getInt("idArticulo"));
        assertEquals("lector@noticias.example", vistas.get(0).getString("correo"));

        // Download: the first tap asks for storage, the second asks about the size.
        shadowOf(player).clickMenuItem(R.id.action_descargar);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(player).clickMenuItem(R.id.action_descargar);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).endsWith("477.78 KB"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(AUDIO, shadowOf(downloads.getRequest(0)).getUri().toString());
        // The file name is the title with spaces turned into underscores, so "Baterías que duran
        // una semana" becomes "Baterías_que_duran_una_semana.mp3" under TecnoLikePlus/Podcast.
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath().endsWith("/TecnoLikePlus/Podcast/Baterías_que_duran_una_semana.mp3"));

        // An administrator's 30 s log nothing.
        prefs().edit().putString("tipocuenta.usuario", "administrador").commit();
        AppDriver.start(episode);
        // The screen opened again starts the service again on the same player, which refuses a
        // second source as a device's does.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // 31 seconds pass the 30 s mark again as an administrator. The short sleep and idle give
        // any request time to reach the server, and the count must still be 1.
        idle(31);
        Thread.sleep(500);
        idle(0);
        assertEquals(1, vistas.size());
    }

    @Test
    public void adFromThePlayerLogsOneViewAndClosesAfterTheCountdown() throws Exception {
        // One active ad, without a phone number.
        List<JSONObject> anuncios = BackendServer.state().anuncios;
        // Keeps only the first ad, and its blank phone number must hide the call button while mail
        // and Telegram stay.
        anuncios.subList(1, anuncios.size()).clear();
        anuncios.get(0).put("telefono", "");
        Intent episode = tap(podcastList(false), 0);
        // The player asks for an ad about every other time it opens.
        Intent ad = null;
        // Opening the player only sometimes asks for an ad, so the test reopens it up to 30 times.
        // nextStarted gives null when nothing starts or when something other than the ad screen
        // starts.
        for (int i = 0; i < 30 && ad == null; i++) ad = nextStarted(AppDriver.start(episode));
        assertNotNull(ad);

        Activity shown = AppDriver.start(ad);
        assertEquals("Reparación de móviles", text(shown, R.id.textViewTitle));
        List<JSONObject> vistas = BackendServer.state().vistasAnuncios;
        // Showing the ad logs one view for ad id 1.
        assertTrue(AppDriver.waitUntil(() -> vistas.size() == 1));
        assertEquals(1, vistas.get(0).getInt("id_anuncio"));
        assertEquals(View.GONE, shown.findViewById(R.id.btn_llamar).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_correo).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_telegram).getVisibility());

        // The close button starts disabled and the back key is ignored. Five seconds later the
        // button is enabled and reads "Cerrar", and a click finishes the screen.
        Button close = shown.findViewById(R.id.buttonClose);
        assertFalse(close.isEnabled());
        shown.onBackPressed();
        assertFalse(shown.isFinishing());
        idle(5);
        assertTrue(close.isEnabled());
        assertEquals("Cerrar", close.getText().toString());
        close.performClick();
        assertTrue(shown.isFinishing());
        // Gives any second log time to arrive. Showing and closing the ad must count only once.
        Thread.sleep(500);
        idle(0);
        assertEquals(1, vistas.size());

        // An ad that cannot be had leaves the player open.
        AppDriver.backendDown();
        // Counts ad requests queued and finished. The loop reopens the player until one is queued,
        // then waits for its failure, after which the last player opened must not be finishing.
        AtomicInteger asked = new AtomicInteger(), answered = new AtomicInteger();
        AppStart.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
            if (!r.getUrl().contains("obtener_anuncios")) return;
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) asked.incrementAndGet();
            if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.incrementAndGet();
        });
        Activity player = null;
        for (int i = 0; i < 30 && asked.get() == 0; i++) player = AppDriver.start(episode);
        assertTrue(AppDriver.waitUntil(() -> answered.get() == 1));
        assertFalse(player.isFinishing());
    }

    @Test
    public void anEpisodePlayedToTheEndPlaysAgain() throws Exception {
        Intent episode = tap(podcastList(false), 0);
        // Two minutes of stream, ready after 300 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(120000, 300));
        Activity player = AppDriver.start(episode);
        Robolectric.buildService(PodcastBackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(1);
        MediaPlayer mp = PodcastBackgroundService.Companion.getMediaPlayer();
        // As on a device, a player without its source refuses to start.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ImageView play = player.findViewById(R.id.playButton);
        play.performClick();
        // 121 seconds pass the 120-second duration, so playback has completed.
        idle(121);
        assertFalse(mp.isPlaying());
        play.performClick();
        assertTrue(mp.isPlaying());
    }

    @Test
    public void failedFeedShowsTheRetryCardAndARebuiltListShowsEachEpisodeOnce() throws Exception {
        // With the server unreachable, the feed load must show the retry card and hide the loading
        // bar.
        AppDriver.backendDown();
        main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        drawer(main, R.id.nav_podcast);
        assertTrue(AppDriver.waitUntil(() -> main.findViewById(R.id.cardview_not_connection).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar_cardview).getVisibility());
        // Once the server is back, the retry button loads all four episodes.
        freshBackend();
        main.findViewById(R.id.button_retry_connection).performClick();
        assertTrue(AppDriver.waitUntil(() -> ((RecyclerView) main.findViewById(R.id.recyclerviewPodcast)).getAdapter().getItemCount() == 4));

        // The view built again, as on coming back to it, reads the feed again.
        Fragment podcast = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        // Detaching and attaching rebuilds the fragment's view, which reads the feed again. The
        // count must stay at 4, so no episode is added twice.
        podcast.getParentFragmentManager().beginTransaction().detach(podcast).commitNow();
        podcast.getParentFragmentManager().beginTransaction().attach(podcast).commitNow();
        assertTrue(AppDriver.waitUntil(() -> main.findViewById(R.id.loading_bar_cardview).getVisibility() == View.GONE));
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.recyclerviewPodcast)).getAdapter().getItemCount());

        // The user leaves the app before the feed's error arrives.
        RequestQueue queue = AppStart.getInstance().getRequestQueue();
        // The stopped queue holds the feed request while the screen is opened and destroyed. The
        // server goes down before the queue restarts, so the error arrives after the screen is
        // gone, and the test waits until that "/rss" request has finished.
        queue.stop();
        ActivityController<CategoriasBlogActivity> left = Robolectric.buildActivity(CategoriasBlogActivity.class).setup();
        drawer(left.get(), R.id.nav_podcast);
        left.pause().stop().destroy();
        AppDriver.backendDown();
        AtomicBoolean done = new AtomicBoolean();
        queue.addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_FINISHED && r.getUrl().endsWith("/rss")) done.set(true);
        });
        queue.start();
        assertTrue(AppDriver.waitUntil(done::get));
    }

    /** The drawer's podcast list, loaded; offlineFirst opens it offline and loads it with the retry card's button. */
    private RecyclerView podcastList(boolean offlineFirst) {
        // When offline first, the value AppDriver.network returns for null is kept and passed back
        // in before the retry.
        NetworkInfo online = offlineFirst ? AppDriver.network(null) : null;
        main = Robolectric.buildActivity(CategoriasBlogActivity.class).setup().get();
        drawer(main, R.id.nav_podcast);
        assertTrue(AppDriver.waitUntil(() -> main.findViewById(R.id.recyclerviewPodcast) != null));
        if (offlineFirst) {
            assertEquals(View.VISIBLE, main.findViewById(R.id.cardview_not_connection).getVisibility());
            AppDriver.network(online);
            main.findViewById(R.id.button_retry_connection).performClick();
            assertEquals(View.GONE, main.findViewById(R.id.cardview_not_connection).getVisibility());
        }
        RecyclerView list = main.findViewById(R.id.recyclerviewPodcast);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getItemCount() == 4));
        // A 1080 by 4000 layout gives all four rows a view holder, which the callers read by
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Needs main to be set already, since the episode screen is awaited on that activity.
     */
    private Intent tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return AppDriver.awaitNextActivity(main);
    }

    /** The ad screen the player opens within a short while, or null. */
    private static Intent nextStarted(Activity player) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            idle(0);
            Intent next = shadowOf(player).getNextStartedActivity();
            if (next != null) return next.getComponent().getClassName().equals(MostrarAnunciosActivity.class.getName()) ? next : null;
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * idleFor moves the looper clock forward and runs the tasks due by then. With 0 seconds it
     * runs only what is due now.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
