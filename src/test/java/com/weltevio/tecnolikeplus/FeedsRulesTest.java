package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.tools.TextTools;

import org.junit.Test;

import java.lang.reflect.Field;

/** Rules the feeds rest on: the dates shown in the rows and the article's date number. */
public class FeedsRulesTest {

    @Test
    public void datesOfTheServicesShowAsDayMonthYear() {
        assertEquals("07/03/2019", TextTools.formatDateFromJSONObject("2019-03-07T10:00:00"));
        assertEquals("31/12/2024", TextTools.formatDateFromJSONObject("2024-12-31T23:59:59.000Z"));
        assertEquals("05", TextTools.formatSimpleDate("17/05/2020", "month"));
        assertEquals("0", TextTools.formatSimpleDate("17/05/2020", "year"));
    }

    @Test
    public void articleDateNumberFollowsTheCalendarDay() throws Exception {
        assertEquals(20190307L, dateNumber("2019-03-07T10:00:00"));
        assertTrue(dateNumber("2019-12-31T23:59:59") < dateNumber("2020-01-01T00:00:00"));
        assertTrue(dateNumber("2020-01-09T00:00:00") < dateNumber("2020-01-10T00:00:00"));
        assertEquals(dateNumber("2020-01-01T00:00:00"), dateNumber("2020-01-01T23:59:59"));
    }

    private static long dateNumber(String date) throws Exception {
        Article article = new Article(1, "t", "c", date, 22, 1, "i", "l", "s");
        Field number = Article.class.getDeclaredField("longDate");
        number.setAccessible(true);
        return number.getLong(article);
    }
}
