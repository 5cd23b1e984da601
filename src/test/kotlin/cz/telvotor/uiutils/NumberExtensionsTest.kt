/*
 * Tests the number extensions: half and quarter on each numeric type, and locale-dependent decimal
 * and currency formatting. The default locale is restored after each test.
 */
package cz.telvotor.uiutils

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class NumberExtensionsTest {
    private val locale = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(locale)

    @Test
    fun halfAndQuarter() {
        // Integer half truncates toward zero: -7 gives -3, not -4.
        assertEquals(listOf(3, -3, 1, 2), listOf(7.half, (-7).half, 7.quarter, 9.quarter))
        assertEquals(listOf(3L, 2L), listOf(7L.half, 9L.quarter))
        assertEquals(listOf(3.5, 2.5), listOf(7.0.half, 10.0.quarter))
        assertEquals(listOf(3.5f, 2.5f), listOf(7f.half, 10f.quarter))
    }

    @Test
    fun formatDecimalAndCurrency() {
        Locale.setDefault(Locale.US)
        assertEquals("1,234,568", 1234567.891.formatDecimal())
        assertEquals("1,234,567.89", 1234567.891.formatDecimal(2))
        assertEquals("1,000.0", 1000.formatDecimal(1))
        // 2.5 with no decimals gives "2", which is half-even rounding.
        assertEquals("2", 2.5.formatDecimal())
        assertEquals("$1,234.50", 1234.5.formatCurrency())
        // The filter drops spaces and other separators, whose exact characters can vary by JDK,
        // keeping only "1234,50Kč".
        assertEquals("1234,50Kč", 1234.5.formatCZCurrency().filter { it.isLetterOrDigit() || it == ',' })
        Locale.setDefault(Locale.GERMANY)
        assertEquals("1.234.567,89", 1234567.891.formatDecimal(2))
        assertEquals("$1,234.50", 1234.5.formatCurrency(Locale.US))
    }
}
