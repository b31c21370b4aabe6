/*
 * Limits a metered ticket request to 12 seconds; a slower request throws
 * TimeoutCancellationException.
 */
package info.melromex.app.vpn

import info.melromex.app.data.MeteredSession
import info.melromex.app.data.Repository

import kotlinx.coroutines.withTimeout

suspend fun fetchMeteredTicket(requested: String?, repo: Repository): MeteredSession =
    withTimeout(12_000) { requestMeteredTicket(requested, repo) }
