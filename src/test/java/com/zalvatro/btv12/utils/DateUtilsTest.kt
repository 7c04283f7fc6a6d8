/*
 * Checks the duration and date formatters on well-formed samples and on text they cannot parse,
 * which must come back as each formatter's fallback.
 */
package com.zalvatro.btv12.utils

import com.zalvatro.btv12.ui.screens.formatDateToSpanish
import org.junit.Assert.assertEquals
import org.junit.Test

class DateUtilsTest {
    @Test
    fun formatsStubDataAndKeepsUnparseableInput() {
        // 112 minutes splits into 1 hour and 52 minutes, while 45 has no whole hour and so shows
        // minutes only.
        assertEquals("1h 52min", DateUtils.formatDuration("112"))
        assertEquals("45min", DateUtils.formatDuration("45"))
        assertEquals("N/D", DateUtils.formatDuration("N/D"))
        // 18:30 becomes 06:30 PM in 12-hour form, with the date cut to day/month.
        assertEquals(Triple("15/03", "06:30", "PM"), DateUtils.extractDateComponents("2024-03-15 18:30:00"))
        assertEquals(Triple("05/01", "09:05", "AM"), DateUtils.extractDateComponents("2024-01-05 09:05:00"))
        assertEquals(Triple("", "", ""), DateUtils.extractDateComponents("ayer"))
        assertEquals("15 de marzo de 2024", formatDateToSpanish("2024-03-15 18:30:00"))
        assertEquals("ayer", formatDateToSpanish("ayer"))
    }
}
