/*
 * Drives the app end to end under Robolectric: each test starts from the splash screen against
 * BackendServer, reaches the main screen, opens the same article by tapping its row and checks
 * reader actions against the Realm store and the server's recorded state. The private helpers do
 * the tapping: row polls a RecyclerView for a laid-out child showing a text while advancing the
 * main looper, open taps that row and starts the activity it launches, menu fires a toolbar action
 * and reads the updated title, and back finishes the reader and pauses and resumes the main screen
 * so its lists refresh. setUp must run before each test so it starts from a fresh backend, an
 * empty ObjectHolder.path and onboarding already done.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.drawer;
import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.AppDriver.network;
import static com.weltevio.tecnolikeplus.AppDriver.prefs;
import static com.weltevio.tecnolikeplus.AppDriver.splash;
import static com.weltevio.tecnolikeplus.AppDriver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.activities.LoginAppActivity;
import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.models.realm_models.FavoritesArticleID;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.BackendServer;

/** Reading an article, favourites, read later; each from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * Title of the article every test opens; the checks on id 101 in the favourites and read-later
     * tables show it is that article.
     */
    private static final String TITLE = "La red 5G llega a más ciudades del país";

    @Before
    public void setUp() {
        freshBackend();
        // ObjectHolder.path is static and outlives a test in the same JVM, so it is cleared to
        // keep one test's value from leaking into the next.
        ObjectHolder.path = null;
        // With first_time false the splash screen leads to the main screen rather than onboarding,
        // as StartJobsTest shows.
        prefs().edit().putBoolean("first_time", false).commit();
    }

    @Test
    public void readArticleWithCommentsFavouriteReadLaterAndView() throws Exception {
        // Stored before launch, these preferences make the session logged in; data.mode "max" is
        // the setting under which the body must show no image placeholders.
        prefs().edit().putString("correo.usuario", "lector@noticias.example").putString("nombre.cuenta", "Pedro Lector")
                .putString("tipocuenta.usuario", "usuario").putString("data.mode", "max").commit();
        Activity reader = open(home().get(), R.id.recyclerview_articles_home, TITLE);
        assertEquals(TITLE, text(reader, R.id.text_titulo_articulo));
        assertEquals("30/05/2025", text(reader, R.id.text_fecha_articulo));
        assertEquals("Laura Méndez", text(reader, R.id.text_autor_articulo));
        String body = text(reader, R.id.text_contenido_articulo);
        assertTrue(body.contains("300 megabits"));
        // U+FFFC is the object replacement character an image span leaves in the text, so its
        // absence means no image was kept.
        assertFalse("max data saver drops the body's images", body.contains("\uFFFC"));

        Realm realm = Realm.getDefaultInstance();
        // menu returns the title after the action ran, so "Quitar de favoritos" means the first
        // tap added the favourite; the second tap undoes it and the Realm row goes with it.
        assertEquals("Quitar de favoritos", menu(reader, R.id.action_favorito));
        assertNotNull(realm.where(FavoritesArticleID.class).equalTo("id", 101).findFirst());
        assertEquals("Añadir a favoritos", menu(reader, R.id.action_favorito));
        assertNull(realm.where(FavoritesArticleID.class).equalTo("id", 101).findFirst());
        assertEquals("Quitar de leer más tarde", menu(reader, R.id.action_por_leer));
        assertTrue(realm.where(Article.class).equalTo("id", 101).findFirst().isReadLater());
        assertEquals("Leer más tarde", menu(reader, R.id.action_por_leer));
        // Leaving read later deletes the stored Article row itself, not only its flag.
        assertNull(realm.where(Article.class).equalTo("id", 101).findFirst());

        int list = R.id.recyclerview_comentarios;
        // Comments arrive asynchronously, so both existing rows are awaited before posting.
        assertTrue(AppDriver.waitUntil(() -> row(reader, list, "Buena noticia para todos.") != null
                && row(reader, list, "¡Por fin llega a mi ciudad!") != null));
        // The row with "Enviar" is the input row; shown skips EditText content, so the typed
        // comment is not matched here before the server returns it.
        View post = row(reader, list, "Enviar");
        ((EditText) post.findViewById(R.id.input_comentario)).setText("Muy buena cobertura");
        post.findViewById(R.id.btn_enviar_comentario).performClick();
        assertTrue(AppDriver.waitUntil(() -> row(reader, list, "Muy buena cobertura") != null));
        // The server holds two comments after posting and one after deleting, so each action
        // reaches it exactly once.
        assertEquals(2, BackendServer.state().comentariosApp.size());
        // A long press opens a confirmation dialog, and its positive button sends the deletion.
        row(reader, list, "Muy buena cobertura").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(() -> row(reader, list, "Muy buena cobertura") == null));
        assertEquals(1, BackendServer.state().comentariosApp.size());

        // The view record is sent in the background; it must carry the article id, the stored
        // account email and type "A".
        assertTrue(AppDriver.waitUntil(() -> !BackendServer.state().vistas.isEmpty()));
        JSONObject view = BackendServer.state().vistas.get(0);
        assertEquals(101, view.getInt("idArticulo"));
        assertEquals("lector@noticias.example", view.getString("correo"));
        assertEquals("A", view.getString("tipo"));
    }

    @Test
    public void favouriteMadeInReaderIsListed() throws Exception {
        ActivityController<Activity> main = home();
        Activity m = main.get();
        drawer(m, R.id.nav_favoritos);
        // No favourites yet, so the empty card shows before anything is added.
        assertTrue(m.findViewById(R.id.cardview_no_favorites).isShown());
        drawer(m, R.id.nav_home);
        Activity reader = open(m, R.id.recyclerview_articles_home, TITLE);
        // Logged out, the first comment row asks to log in.
        assertTrue(AppDriver.waitUntil(() -> row(reader, R.id.recyclerview_comentarios, "Inicie sesión para comentar") != null));
        // Tapping the row launches LoginAppActivity, but the reader stays current, so the
        // favourite below is added while logged out.
        row(reader, R.id.recyclerview_comentarios, "Inicie sesión para comentar").performClick();
        assertEquals(LoginAppActivity.class.getName(), AppDriver.awaitNextActivity(reader).getComponent().getClassName());
        menu(reader, R.id.action_favorito);
        back(main, reader);
        // The stand-in holds its answers until the list has resumed, as on a phone.
        synchronized (BackendServer.class) {
            drawer(m, R.id.nav_favoritos);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // Once the lock is released the list's answer can land; the extra sleep and idle let late
        // callbacks finish so the item count is read after the list has settled.
        assertTrue(AppDriver.waitUntil(() -> row(m, R.id.recyclerview_articles, TITLE) != null));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) m.findViewById(R.id.recyclerview_articles)).getAdapter().getItemCount());
        assertFalse(m.findViewById(R.id.cardview_no_favorites).isShown());
        // Removed in the reader opened from the list: back on the list, the empty card shows.
        Activity again = open(m, R.id.recyclerview_articles, TITLE);
        menu(again, R.id.action_favorito);
        back(main, again);
        // The removal shows on return without any wait, because back resumes the main screen,
        // which reloads from Realm.
        assertTrue(m.findViewById(R.id.cardview_no_favorites).isShown());
    }

    @Test
    public void readLaterIsListedAndOpensOffline() throws Exception {
        // Ten saved before: the eleventh is kept too.
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (int i = 1; i <= 10; i++) {
                // i % 9 + 1 keeps the day a single digit so "0" plus it stays a valid two-digit
                // day: i = 9 gives day 1, i = 10 gives day 2.
                Article a = new Article(i, "Guardado " + i, "<p>g</p>", "2025-01-0" + (i % 9 + 1) + "T10:00:00", 22, 1, "g.png", "l", "s");
                a.setIsReadLater(true);
                r.copyToRealm(a);
            }
        });
        ActivityController<Activity> controller = home();
        Activity main = controller.get();
        Activity reader = open(main, R.id.recyclerview_articles_home, TITLE);
        menu(reader, R.id.action_por_leer);
        back(controller, reader);
        // network(null) comes before the list opens, so the list and the reader below work from
        // the rows already in Realm, as the test name says.
        network(null);
        drawer(main, R.id.nav_por_leer);
        RecyclerView list = main.findViewById(R.id.recyclerview_articles_offline);
        // The ten saved rows plus the article added from the reader make 11.
        assertEquals(11, list.getAdapter().getItemCount());
        assertFalse(main.findViewById(R.id.cardview_no_saved).isShown());
        // row only looks at laid-out children, so the list is scrolled until the eleventh row, at
        // index 10, is laid out.
        list.scrollToPosition(10);
        Activity offline = open(main, R.id.recyclerview_articles_offline, TITLE);
        assertEquals(TITLE, text(offline, R.id.text_titulo_articulo));
        assertTrue(text(offline, R.id.text_contenido_articulo).contains("300 megabits"));
        menu(offline, R.id.action_por_leer);
        back(controller, offline);
        // Removed in the offline reader, the article drops out once back resumes the main screen,
        // leaving the ten saved rows.
        assertEquals(10, ((RecyclerView) main.findViewById(R.id.recyclerview_articles_offline)).getAdapter().getItemCount());
    }

    /** Launcher to the main screen, once the home feed shows its posts. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> home() throws Exception {
        // splash returns the intent the splash screen launches; loading its class by name keeps
        // the test independent of which main activity that is, and setup drives it through create,
        // start and resume.
        Intent next = splash();
        ActivityController<Activity> main = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        assertTrue(AppDriver.waitUntil(() -> row(main.get(), R.id.recyclerview_articles_home, TITLE) != null));
        return main;
    }

    /** Leaves the reader: the main screen comes back to the front. */
    private static void back(ActivityController<Activity> main, Activity reader) {
        // Finishing the reader alone does not resume the main activity's controller; pause then
        // resume runs its lifecycle so its lists reload, and idle then runs the work they posted.
        reader.finish();
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list showing the text and starts the screen it opens. */
    private static Activity open(Activity from, int list, String text) throws Exception {
        // Lists fill asynchronously, so the row is awaited before clicking; awaitNextActivity
        // returns the intent the click started, and AppDriver.start builds the activity from it.
        assertTrue(AppDriver.waitUntil(() -> row(from, list, text) != null));
        row(from, list, text).performClick();
        return AppDriver.start(AppDriver.awaitNextActivity(from));
    }

    /** The first laid-out row of the list showing the text (typed text not counted), or null. */
    private static View row(Activity a, int list, String text) {
        // Each call advances the main looper by 50 ms, so polling row inside waitUntil also lets
        // posted work and animations progress; a list that is not on screen gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView rv = a.findViewById(list);
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            // Matching is by contains, so a partial text matches, and the first matching child in
            // layout order wins.
            if (shown(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * Joins the text of every TextView in the subtree, each followed by a newline; EditText is
     * tested first because it is itself a TextView, and typed text must not count.
     */
    private static String shown(View v) {
        if (v instanceof EditText) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Picks a toolbar menu entry; returns its title afterwards. */
    private static String menu(Activity a, int item) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // performIdentifierAction runs the activity's own menu handler, so the title read
        // afterwards reflects the new state.
        toolbar.getMenu().performIdentifierAction(item, 0);
        return toolbar.getMenu().findItem(item).getTitle().toString();
    }
}
