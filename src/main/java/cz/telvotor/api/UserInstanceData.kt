/*
 * Holds a mutable access token and refresh token for subclasses.
 */
package cz.telvotor.api

abstract class UserInstanceData {
    abstract var accessToken: String
    abstract var refreshToken: String
}
