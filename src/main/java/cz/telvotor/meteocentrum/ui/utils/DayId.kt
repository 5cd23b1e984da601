package cz.telvotor.meteocentrum.ui.utils

/**
 * Two DayId values are equal exactly when their id strings are equal.
 */
data class DayId(val id :String)
