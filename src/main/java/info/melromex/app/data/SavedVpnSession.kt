/*
 * One ended VPN session: server, end time, duration, traffic, optional billing id and charge.
 */
package info.melromex.app.data

import java.util.UUID

data class SavedVpnSession(
    val id: String,
    val billingId: UUID?,
    val server: String,
    val endedAt: Long,
    val seconds: Long,
    val down: Long,
    val up: Long,
    val charge: Long? = null,
)
