package cz.telvotor.meteocentrum.ui.utils

import org.joda.time.DateTime

/**
 * Two DayId values are equal exactly when their id strings are equal.
 */
data class DayId(val id :String)

/**
 * The calendar day of this date in its own zone, for example "2024-05-31".
 */
fun DateTime.getDayId() = DayId(toString("yyyy-MM-dd"))
