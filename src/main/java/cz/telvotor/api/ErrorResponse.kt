/*
 * Carries the possibly null response given to error handlers; invalidate does nothing.
 */
package cz.telvotor.api

import retrofit2.Response

class ErrorResponse<T>(val response: Response<T>?) {
    internal fun invalidate() {}
}
