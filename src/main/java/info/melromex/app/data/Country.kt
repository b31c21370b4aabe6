/*
 * Describes a country and derives its emoji flag from its code.
 */
package info.melromex.app.data

data class Country(
    val code: String,
    val title: String,
    val latitude: Float,
    val longitude: Float,
    val aliases: List<String>,
) {
    /**
     * Each letter is offset from regional indicator A at 0x1F1E6, so 'C' becomes 0x1F1E8.
     */
    val flag: String = code.map { character ->
        String(Character.toChars(0x1F1E6 + (character - 'A')))
    }.joinToString("")
}
