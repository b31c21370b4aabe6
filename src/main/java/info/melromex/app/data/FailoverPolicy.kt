/*
 * Signals a switch only after two unhealthy checks in a row while the network is online, and no
 * sooner than 45 seconds after the last switch recorded through switched.
 */
package info.melromex.app.data

class FailoverPolicy {
    private var failures = 0
    private var lastSwitchAt = Long.MIN_VALUE

    fun observe(healthy: Boolean, underlyingOnline: Boolean, now: Long): Boolean {
        if (healthy || !underlyingOnline) {
            failures = 0
            return false
        }
        failures += 1
        val cooledDown = lastSwitchAt == Long.MIN_VALUE || now - lastSwitchAt >= 45_000
        return failures >= 2 && cooledDown
    }

    fun switched(now: Long) {
        lastSwitchAt = now
        failures = 0
    }
}
