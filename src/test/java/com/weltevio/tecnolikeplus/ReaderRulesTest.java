/*
 * Checks the HTML rewriting TextTools applies to article bodies and the RealmExtraTools helpers
 * for looking up and storing rows, using inline HTML strings and Robolectric's default Realm. The
 * HTML tests pass the count each find method returns as the second argument of the matching remove
 * method, and compare the whole rewritten string so every kept newline and tag matters.
 */
package com.weltevio.tecnolikeplus;

import static org.junit.Assert.*;

import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.models.realm_models.Author;
import com.weltevio.tecnolikeplus.models.realm_models.Category;
import com.weltevio.tecnolikeplus.models.realm_models.FavoritesArticleID;
import com.weltevio.tecnolikeplus.tools.RealmExtraTools;
import com.weltevio.tecnolikeplus.tools.TextTools;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the reader rests on: TextTools' HTML helpers (data saver, app boxes) and RealmExtraTools. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /**
     * Both %s fill the same ID: once in the opening marker comment and once in the download link's
     * path; the QR image inside the box must vanish along with the box.
     */
    private static final String BOX = "<!-- WP-Appbox (Store: googleplay // ID: %s) -->\n"
            + "<div class=\"wpappbox\"><div class=\"qrcode\"><img src=\"https://noticias.example/imagenes/qr.png\" alt=\"QR\" /></div>\n"
            + "<div class=\"applinks\"><a href=\"https://play.example/%s\">Download</a></div></div>\n<!-- /WP-Appbox -->";

    @Test
    public void imagesAreCountedAndRemovedKeepingTheText() {
        String html = "<p>Uno<br />bis</p>\n<p><img src=\"https://noticias.example/imagenes/a.png\" alt=\"A\" /></p>\n"
                + "<p>Dos</p><img class=\"grande\" src=\"https://noticias.example/imagenes/b.png\"/>\n<p>Tres</p>";
        // Both img tags count, the one wrapped in a paragraph and the bare one whose class
        // attribute comes before src.
        assertEquals(2, TextTools.findImagesAppearances(html));
        assertEquals(0, TextTools.findImagesAppearances("<p>Sin imágenes</p>"));
        // Only the img tags go: the emptied paragraph stays as "<p></p>", the newline after the
        // bare image stays, and the br and text are untouched.
        assertEquals("<p>Uno<br />bis</p>\n<p></p>\n<p>Dos</p>\n<p>Tres</p>", TextTools.removeImagesFromHtmlContent(html, 2));
    }

    @Test
    public void appBoxesBecomeTheirDownloadLinksInOrder() {
        String html = "<p>Antes</p>\n" + String.format(BOX, "uno", "uno") + "\n<p>Entre</p>\n" + String.format(BOX, "dos", "dos") + "\n<p>Después</p>";
        assertEquals(2, TextTools.findAppBoxAppearances(html));
        assertEquals(0, TextTools.findAppBoxAppearances("<p>Nada</p>"));
        // Each box, from its opening marker to its closing one, becomes one anchor with the box's
        // href, the text "Descargar aplicación" and two br tags, in document order; the newlines
        // around it are kept.
        assertEquals("<p>Antes</p>\n<a href=\"https://play.example/uno\">Descargar aplicación</a><br><br>\n<p>Entre</p>\n"
                        + "<a href=\"https://play.example/dos\">Descargar aplicación</a><br><br>\n<p>Después</p>",
                TextTools.removeAppboxFromHtmlContent(html, 2));
        // A box without a QR code, its link text on a line of its own.
        String simple = "<!-- WP-Appbox (Store: googleplay // ID: tres) -->\n<div class=\"wpappbox\"><div class=\"applinks\">"
                + "<a href=\"https://play.example/tres\">\nDownload</a></div></div>\n<!-- /WP-Appbox -->";
        // Matching does not depend on the QR block or on the link text sharing a line with the
        // anchor tag.
        assertEquals("<a href=\"https://play.example/tres\">Descargar aplicación</a><br><br>", TextTools.removeAppboxFromHtmlContent(simple, 1));
    }

    @Test
    public void existsByClassAndAddKeepsTheStoredArticle() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.copyToRealm(new Author(1, "Laura"));
            r.copyToRealm(new Category(22, "Noticias", 5));
            r.copyToRealm(new FavoritesArticleID(7));
        });
        assertTrue(RealmExtraTools.exists(realm, Author.class, 1));
        assertFalse(RealmExtraTools.exists(realm, Author.class, 2));
        assertTrue(RealmExtraTools.exists(realm, Category.class, 22));
        assertFalse(RealmExtraTools.exists(realm, FavoritesArticleID.class, 7));

        Article saved = new Article(7, "Primero", "<p>a</p>", "2025-05-30T09:15:00", 22, 1, "i.png", "l", "s");
        saved.setIsReadLater(true);
        // A second add with the same id leaves the stored article as it was: still one row, titled
        // "Primero" and still marked read later.
        RealmExtraTools.addArticlesToRealm(realm, saved);
        RealmExtraTools.addArticlesToRealm(realm, new Article(7, "Otro", "<p>b</p>", "2025-05-31T09:15:00", 22, 1, "i.png", "l", "s"));
        assertTrue(RealmExtraTools.exists(realm, Article.class, 7));
        assertEquals(1, realm.where(Article.class).findAll().size());
        assertEquals("Primero", realm.where(Article.class).equalTo("id", 7).findFirst().getTitle());
        assertTrue(realm.where(Article.class).equalTo("id", 7).findFirst().isReadLater());

        // Articles are alike only when every field matches, not one.
        assertTrue(RealmExtraTools.areEqual(saved, new Article(7, "Primero", "<p>a</p>", "2025-05-30T09:15:00", 22, 1, "i.png", "l", "s")));
        // Here every field differs, the opposite case to the one above.
        assertFalse(RealmExtraTools.areEqual(saved, new Article(8, "Otro", "<p>b</p>", "2025-05-31T09:15:00", 22, 2, "j.png", "m", "t")));
    }
}
