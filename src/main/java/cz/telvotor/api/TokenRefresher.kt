/*
 * Refreshes the token after codeUnauthorized; the callback reports whether it changed.
 */
package cz.telvotor.api

abstract class TokenRefresher(val codeUnauthorized: Int) {
    abstract fun onError()
    abstract fun getNewAccessTokenAndSave(response: (changed: Boolean) -> Unit)
}
