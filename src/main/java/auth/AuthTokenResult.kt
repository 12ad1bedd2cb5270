/*
 * Holds an auth token string, which may be null.
 */
package auth

class AuthTokenResult(@JvmField val token: String?)
