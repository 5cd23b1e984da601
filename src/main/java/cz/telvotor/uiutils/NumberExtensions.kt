package cz.telvotor.uiutils

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Retrieves the approximate half of an integer value.
 *
 * This extension property divides the integer by 2, resulting in an integer
 * that represents roughly half of the original value. It uses integer division,
 * which truncates any remainder (i.e., it rounds toward zero).
 *
 * @return An [Int] value equal to the original divided by two.
 */
val Int.half: Int
    get() = this / 2

/**
 * Returns one-quarter of the integer value.
 *
 * This computed property divides the integer by 4 using integer division,
 * truncating any remainder. It provides a convenient way to obtain one-fourth
 * of an integer.
 *
 * @return An [Int] value representing one-quarter of the original number, truncated toward zero.
 */
val Int.quarter: Int
    get() = this / 4

/**
 * Retrieves the approximate half value of the `Long` number.
 *
 * This is equivalent to performing integer division by 2, and will truncate
 * any fractional part (e.g., `7L.half` will return `3L`).
 *
 * @return A `Long` representing half of this number.
 */
val Long.half: Long
    get() = this / 2

/**
 * Returns the approximate quarter value of the current `Long` number.
 *
 * This property divides the `Long` value by 4 using integer division.
 * Any fractional part resulting from the division is truncated.
 *
 * For example:
 * ```kotlin
 * val num = 1000L
 * val quarter = num.quarter // 1000 / 4 = 250
 * ```
 *
 * @return A `Long` value representing one quarter of this number.
 */
val Long.quarter: Long
    get() = this / 4

/**
 * Formats the [Number] instance as a decimal string using the system's default locale,
 * with thousands grouping and a configurable number of decimal places.
 *
 * This utility method applies a [java.text.DecimalFormat] pattern based on the
 * specified number of decimal [digits]. It uses the device default locale for formatting,
 * ensuring correct thousands separators and decimal symbols as conventionally used
 * based on the device setting.
 *
 * Example (with an English default locale):
 * ```
 * val number1 = 1234567.891
 * val formatted1 = number1.formatDecimal() // Results in "1,234,568"
 * val formatted2 = number1.formatDecimal(2) // Results in "1,234,567.89"
 *
 * val number2 = 1000.5
 * val formatted3 = number2.formatDecimal(1) // Results in "1,000.5"
 * ```
 *
 * @param digits The number of digits to show after the decimal separator.
 *               Set to `0` (default) to hide the decimal part.
 * @return A newly formatted decimal string of the number.
 */
fun Number.formatDecimal(digits: Int = 0): String =
    String.format(Locale.getDefault(),
        DecimalFormat("#,##0" + if (digits > 0) ".${"0".repeat(digits)}" else "")
            .format(this))

/**
 * Formats the [Number] as a currency string using the provided [locale].
 *
 * This extension function uses the standard `NumberFormat.getCurrencyInstance()`
 * to format the number according to the specified locale, defaulting to the
 * device's current locale (`Locale.getDefault()`). It's useful for displaying
 * monetary values consistently with local conventions across different regions.
 *
 * For example:
 * - In the US (`Locale.US`), `123.45` might be formatted as "$123.45".
 * - In the Czech Republic (`Locale("cs", "CZ")`), the same value would be
 *   formatted as "123,45 Kč".
 *
 * @param locale The [Locale] to apply for currency formatting. Defaults to the device's default locale.
 * @return A [String] representation of the number formatted as currency.
 */
fun Number.formatCurrency(locale: Locale = Locale.getDefault()) : String =
    NumberFormat.getCurrencyInstance(locale).format(this)

/**
 * Formats the [Number] value as a Czech currency string (e.g., "1 234,56 Kč").
 *
 * This extension function uses the `Locale("cs", "CZ")` (Czech Republic)
 * to format the number according to Czech currency conventions.
 * It internally calls [formatCurrency] with the specified locale.
 *
 * Example:
 * val numberValue = 1234.56
 *
 * // Uses Czech (cs-CZ) formatting
 * val formatted = numberValue.formatCZCurrency()
 * // Result might look like: "1 234,56 Kč"
 *
 * @return A [String] representation of the number formatted in Czech Koruna (CZK).
 */
fun Number.formatCZCurrency() =
    formatCurrency(Locale("cs", "CZ"))

/**
 * Calculates half of the double value.
 *
 * This property divides the [Double] by 2.0 and returns a [Double] representing
 * the halved value. It is a convenient way to get a midpoint or perform
 * division by a constant without using the division operator explicitly.
 *
 * @return A [Double] that is half the value of the original number.
 */
val Double.half: Double
    get() = this / 2.0

/**
 * Returns half of the float value.
 *
 * This getter property divides the current `Float` value by 2.0.
 *
 * @return The result of (the value of this Float) / 2.0, as a Float.
 */
val Float.half: Float
    get() = this / 2.0f

/**
 * Returns the approximate quarter value of the current [Double] number.
 *
 * It achieves this by dividing the double value by 4.0.
 *
 * Example:
 * ```
 * val value = 10.0
 * val quarter = value.quarter // quarter will be 2.5
 * ```
 *
 * @return A [Double] value representing one-fourth of the original value.
 */
val Double.quarter: Double
    get() = this / 4.0

/**
 * Returns an approximate value of the current `Float` divided by 4 (i.e., one quarter).
 *
 * This property internally performs a division by 4.0f, without rounding. Precision
 * is maintained according to the `Float` data type.
 *
 * Example:
 * ```kotlin
 * val number = 8.0f
 * val result = number.quarter // 2.0f
 * ```
 *
 * @receiver A `Float` number whose quarter (1/4) is to be calculated.
 * @return A `Float` value representing 1/4 of the receiver value.
 */
val Float.quarter: Float
    get() = this / 4.0f
