/*
 * Holds one profile's id, name and outbound value, compared by value.
 */
package info.melromex.app.data

data class Profile(val id: String, val name: String, val outbound: String)
