/*
 * Pairs an id with a millisecond value, or null when there is none.
 */
package info.melromex.app.data

data class ProbeResult(val id: String, val millis: Long?)
