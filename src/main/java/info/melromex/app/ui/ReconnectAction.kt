/*
 * Packages reconnectIfActive with a fixed connect callback as a no-argument function value.
 */
package info.melromex.app.ui

internal class ReconnectAction(
    private val connect: () -> Unit
) : () -> Unit {

    override fun invoke() {
        reconnectIfActive(connect)
    }
}
