package cz.telvotor.meteocentrum.communication

import java.util.Locale

/**
 * The device language as the API's language parameter, for example "cs" or "en".
 */
val requestLanguage: String
    get() = Locale.getDefault().language
