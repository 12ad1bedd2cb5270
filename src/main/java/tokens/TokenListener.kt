/*
 * Receives a token string, which may be null.
 */
package tokens

fun interface TokenListener {
    fun onToken(token: String?)
}
