package com.weltevio.tecnolikeplus;

import static org.junit.Assert.assertEquals;

import com.weltevio.tecnolikeplus.tools.TextTools;

import org.junit.Test;

/** Rules the feeds rest on: the dates shown in the rows. */
public class FeedsRulesTest {

    @Test
    public void datesOfTheServicesShowAsDayMonthYear() {
        // A plain local time comes out as day/month/year, and formatSimpleDate picks one part of
        // such a text.
        assertEquals("07/03/2019", TextTools.formatDateFromJSONObject("2019-03-07T10:00:00"));
        // Milliseconds and a Z suffix change nothing: 2024-12-31T23:59:59.000Z still shows as
        // 31/12/2024.
        assertEquals("31/12/2024", TextTools.formatDateFromJSONObject("2024-12-31T23:59:59.000Z"));
        assertEquals("05", TextTools.formatSimpleDate("17/05/2020", "month"));
    }
}
