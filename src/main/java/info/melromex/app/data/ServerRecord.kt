/*
 * Immutable per-server counts of successes, failures and unstable outcomes, all defaulting to
 * zero.
 */
package info.melromex.app.data

data class ServerRecord(
  val successes: Int = 0,
  val failures: Int = 0,
  val unstable: Int = 0,
)
