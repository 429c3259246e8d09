/*
 * Checks the pure helpers the podcast screens use: XMLDeserializer and XMLObject cutting an RSS
 * feed into nested elements, episode lists and attribute values, and TextTools turning byte counts
 * and milliseconds into display strings. Each test builds its input in memory and asserts exact
 * strings and counts, so any change to a parsing or formatting rule shows up here as a mismatch.
 */
package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertEquals;

import com.weltevio.tecnolikeplus.tools.TextTools;
import com.weltevio.tecnolikeplus.tools.xml_deserializer.XMLDeserializer;
import com.weltevio.tecnolikeplus.tools.xml_deserializer.XMLObject;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

/** The rules the podcast screens rest on: the feed cut into episodes, sizes and times. */
public class PodcastRulesTest {

    /**
     * Two items: the first carries every field the test reads, while the second has only title,
     * enclosure and summary, so a later item with missing fields must still yield its own values;
     * title and pubDate also occur at more than one level.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
            + "<title>Canal</title>\n<image>\n<url>https://noticias.example/imagenes/p.png</url>\n<title>Canal</title>\n</image>\n"
            + "<pubDate>Mon, 05 Jan 2026 10:00:00 GMT</pubDate>\n<itunes:summary>Resumen del canal</itunes:summary>\n"
            + "<itunes:image href=\"https://noticias.example/imagenes/p.png\"/>\n"
            + "<item>\n<title><![CDATA[Uno]]></title>\n<pubDate>Mon, 05 Jan 2026 10:00:00 GMT</pubDate>\n"
            + "<enclosure url=\"https://podcasts.example/audio/2-12.mp3\" length=\"1500\" type=\"audio/mpeg\"/>\n"
            + "<itunes:summary>Primero</itunes:summary>\n<itunes:duration>754</itunes:duration>\n"
            + "<itunes:season>2</itunes:season>\n<itunes:episode>12</itunes:episode>\n</item>\n"
            + "<item>\n<title><![CDATA[Dos]]></title>\n<enclosure url=\"https://podcasts.example/audio/1-1.mp3\" length=\"2\" type=\"audio/mpeg\"/>\n"
            + "<itunes:summary>Segundo</itunes:summary>\n</item>\n</channel>\n</rss>\n";

    @Test
    public void feedIsCutIntoChannelFieldsAndEpisodes() {
        // In these tests true is passed for elements read by their text value and false for the
        // self-closing enclosure, which is read only through its attributes.
        XMLObject channel = new XMLDeserializer(FEED).getXmlObject("rss", true).getXmlObject("channel", true);
        assertEquals("https://noticias.example/imagenes/p.png",
                channel.getXmlObject("image", true).getXmlObject("url", true).getValueAsString());
        assertEquals("Resumen del canal", channel.getXmlObject("itunes:summary", true).getValueAsString());
        assertEquals("Mon, 05 Jan 2026 10:00:00 GMT", channel.getXmlObject("pubDate", true).getValueAsString());

        List<XMLObject> items = channel.getListOfItems("item");
        assertEquals(2, items.size());
        XMLObject first = items.get(0);
        // The CDATA wrapper comes back verbatim in the value, so callers showing the title must
        // strip it themselves.
        assertEquals("<![CDATA[Uno]]>", first.getXmlObject("title", true).getValueAsString());
        assertEquals("Primero", first.getXmlObject("itunes:summary", true).getValueAsString());
        assertEquals("https://podcasts.example/audio/2-12.mp3", first.getXmlObject("enclosure", false).getAttributeAsString("url"));
        // length is parsed as a double and the delta of 0 demands an exact 1500.0.
        assertEquals(1500.0, first.getXmlObject("enclosure", false).getAttributeAsDouble("length"), 0);
        assertEquals(754, first.getXmlObject("itunes:duration", true).getValueAsInteger());
        // Season 2 and episode 12 come back as strings, so concatenating them gives "212" and
        // checks both in one assertion.
        assertEquals("212", first.getXmlObject("itunes:season", true).getValueAsString()
                + first.getXmlObject("itunes:episode", true).getValueAsString());
        // The second item has no pubDate, duration, season or episode, yet its summary and
        // enclosure are its own, not borrowed from the first item.
        assertEquals("Segundo", items.get(1).getXmlObject("itunes:summary", true).getValueAsString());
        assertEquals("https://podcasts.example/audio/1-1.mp3", items.get(1).getXmlObject("enclosure", false).getAttributeAsString("url"));
    }

    @Test
    public void itemsBackToBackOrAlikeAndLastAttributesAreRead() {
        String uno = "<item><title>Uno</title></item>";
        // Two identical items separated only by newlines must still count as two, not collapse
        // into one.
        assertEquals(2, new XMLObject("<channel>\n" + uno + "\n" + uno + "\n</channel>", true).getListOfItems("item").size());

        String dos = "<item><title>Dos</title><itunes:image href=\"https://noticias.example/imagenes/d.png\"/><guid isPermaLink=\"false\">d2</guid>"
                + "<enclosure url=\"https://podcasts.example/audio/d.mp3\" length=\"9\" type=\"audio/mpeg\"/></item>";
        // No whitespace separates the items, and the second puts a self-closing itunes:image and a
        // guid with an attribute before its enclosure, which is its last element.
        List<XMLObject> items = new XMLObject("<channel>" + uno + dos + "</channel>", true).getListOfItems("item");
        assertEquals(2, items.size());
        XMLObject enclosure = items.get(1).getXmlObject("enclosure", false);
        assertEquals("https://podcasts.example/audio/d.mp3", enclosure.getAttributeAsString("url"));
        // type is the last attribute before the closing "/>", so reading must stop at its closing
        // quote and not run into the tag end.
        assertEquals("audio/mpeg", enclosure.getAttributeAsString("type"));
        // Attributes are also readable on an element opened for its text value.
        assertEquals("false", items.get(1).getXmlObject("guid", true).getAttributeAsString("isPermaLink"));
    }

    @Test
    public void sizesScaleByThousandsAndTimesShowHoursOnlyWhenThereAreAny() {
        Locale before = Locale.getDefault();
        // The US locale makes the decimal separator a dot; the finally restores the previous
        // default so other tests in the same JVM keep theirs.
        Locale.setDefault(Locale.US);
        try {
            // Below 1000 the value keeps one decimal and the unit Bytes; above that it divides by
            // 1000, not 1024, with two decimals: 477776 / 1000 = 477.776, shown as "477.78 KB".
            assertEquals("512.0 Bytes", TextTools.getSize(512));
            assertEquals("477.78 KB", TextTools.getSize(477776));
            assertEquals("2.50 MB", TextTools.getSize(2_500_000));
            assertEquals("3.00 GB", TextTools.getSize(3e9));
            assertEquals("4.00 TB", TextTools.getSize(4e12));
        } finally {
            Locale.setDefault(before);
        }
        // 65000 ms is 65 s, giving "1:05" with seconds padded to two digits; 3725000 ms is 3725 s,
        // 1 h 2 min 5 s, giving "1:2:05" with minutes left unpadded even when hours show.
        assertEquals("1:05", TextTools.milliSecondsToTimer(65_000));
        assertEquals("1:2:05", TextTools.milliSecondsToTimer(3_725_000));
    }
}
