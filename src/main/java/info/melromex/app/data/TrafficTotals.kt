/*
 * Immutable download and upload totals whose sums saturate instead of overflowing.
 */
package info.melromex.app.data

internal data class TrafficTotals(
  val down: Long = 0,
  val up: Long = 0,
) {
  val total get() = add(down, up)

  /**
   * Negative deltas count as zero, and a new instance is returned.
   */
  fun record(downDelta: Long, upDelta: Long) = TrafficTotals(
    down = add(down, downDelta.coerceAtLeast(0)),
    up = add(up, upDelta.coerceAtLeast(0)),
  )

  /**
   * add(Long.MAX_VALUE - 5, 10) returns Long.MAX_VALUE.
   */
  companion object {
    // Addition that saturates at Long.MAX_VALUE instead of overflowing.
    fun add(a: Long, b: Long) = if (Long.MAX_VALUE - a < b) Long.MAX_VALUE else a + b
  }
}
