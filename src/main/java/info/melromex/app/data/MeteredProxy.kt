/*
 * Bundles an outbound profile with a port number and a user and password pair.
 */
package info.melromex.app.data

data class MeteredProxy(
    val outbound: Profile,
    val port: Int,
    val user: String,
    val password: String,
)
