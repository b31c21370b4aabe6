/*
 * Pairs an optional set of allowed packages with a required set of disallowed ones.
 */
package info.melromex.app.data

data class AppRoutingPlan(
    val allowed: Set<String>?,
    val disallowed: Set<String>,
)
