/*
 * Pairs a count of verified seconds with the amount charged in kopeks.
 */
package info.melromex.app.data

data class MeteredSummary(
    val verifiedSeconds: Long,
    val chargedKopeks: Long,
)
