/*
 * Contract for supplying a map of header names to values.
 */
package cz.telvotor.api

interface HeaderInterceptor {
    fun onCreateHeaders(): Map<String, String>
}
