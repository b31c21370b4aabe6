/*
 * Routing modes; fromPreference never restores SUBSCRIPTION and maps unknown names to SMART.
 */
package info.melromex.app.data

enum class RoutingMode {
    SMART,
    SITES,
    ALL,
    SUBSCRIPTION;

    companion object {
        fun fromPreference(value: String): RoutingMode =
            entries.firstOrNull { it != SUBSCRIPTION && it.name == value } ?: SMART
    }
}
