/*
 * Holds a pinned list of countries, each with a map point and lowercase aliases, extended with
 * catalog countries whose codes are not already pinned, and resolves a free-form server or
 * location name to one of them. country() tries its signals in a fixed order and returns the first
 * hit: flag emoji pairs, standalone two-letter uppercase codes, then USA or UK, then alias
 * substrings.
 */
package info.melromex.app.data

/**
 * Known countries with a map point each, and lookup of a country from a server or location name.
 */
object Locations {
    /**
     * Pinned entries come first, so when the same alias belongs to both a pinned and a catalog
     * country, the distinctBy in aliases keeps the pinned owner.
     */
    val countries = listOf(
        Country("NL", "Нидерланды", 52.0f, 5.0f, listOf("нидерланд", "netherlands", "holland", "amsterdam")),
        Country("DE", "Германия", 51.0f, 10.0f, listOf("герман", "germany", "frankfurt", "берлин")),
        Country("FI", "Финляндия", 64.0f, 26.0f, listOf("финлянд", "finland", "helsinki")),
        Country("SE", "Швеция", 62.0f, 15.0f, listOf("швеци", "sweden", "stockholm")),
        Country("FR", "Франция", 47.0f, 2.0f, listOf("франци", "france", "paris")),
        Country("GB", "Великобритания", 54.0f, -2.0f, listOf("британи", "united kingdom", "london", "лондон")),
        Country("US", "США", 39.0f, -98.0f, listOf("сша", "united states", "america", "new york")),
        Country("CA", "Канада", 57.0f, -106.0f, listOf("канад", "canada", "toronto")),
        Country("TR", "Турция", 39.0f, 35.0f, listOf("турци", "turkey", "türkiye", "istanbul")),
        Country("PL", "Польша", 52.0f, 19.0f, listOf("польш", "poland", "warsaw")),
        Country("LV", "Латвия", 57.0f, 25.0f, listOf("латви", "latvia", "riga")),
        Country("EE", "Эстония", 59.0f, 26.0f, listOf("эстон", "estonia", "tallinn")),
        Country("LT", "Литва", 55.0f, 24.0f, listOf("литва", "lithuania", "vilnius")),
        Country("CH", "Швейцария", 47.0f, 8.0f, listOf("швейцар", "switzerland", "zurich")),
        Country("AT", "Австрия", 48.0f, 14.0f, listOf("австри", "austria", "vienna")),
        Country("CZ", "Чехия", 50.0f, 15.0f, listOf("чехи", "czech", "prague")),
        Country("ES", "Испания", 40.0f, -4.0f, listOf("испани", "spain", "madrid")),
        Country("IT", "Италия", 43.0f, 12.0f, listOf("итали", "italy", "milan")),
        Country("RO", "Румыния", 46.0f, 25.0f, listOf("румыни", "romania", "bucharest")),
        Country("RU", "Россия", 60.0f, 90.0f, listOf("росси", "russia", "moscow")),
        Country("KZ", "Казахстан", 48.0f, 67.0f, listOf("казахстан", "kazakhstan")),
        Country("JP", "Япония", 36.0f, 138.0f, listOf("япони", "japan", "tokyo")),
        Country("SG", "Сингапур", 1.0f, 104.0f, listOf("сингапур", "singapore")),
        Country("AU", "Австралия", -25.0f, 134.0f, listOf("австрали", "australia", "sydney")),
        Country("AE", "ОАЭ", 24.0f, 54.0f, listOf("оаэ", "emirates", "dubai", "дубай")),
    ).let { pinned ->
        pinned + CountryCatalog.all.filter { catalogCountry ->
            // Catalog countries are added only when not already listed above.
            pinned.none { it.code == catalogCountry.code }
        }
    }

    /**
     * After the merge above, each code maps to one country unless the catalog repeats a code, in
     * which case associateBy keeps the later entry.
     */
    private val byCode = countries.associateBy { it.code }
    /**
     * Captures exactly two capitals that no other Latin letter touches, so "DE-1" yields DE, while
     * "DEU" and "xDE" yield nothing.
     */
    private val codePattern = Regex("""(?:^|[^A-Za-z])([A-Z]{2})(?=$|[^A-Za-z])""")
    /**
     * "USA West" matches, but "USAGE" does not, because the next character must be a non-letter or
     * the end.
     */
    private val specialCode = Regex("""(?:^|[^A-Za-z])(USA|UK)(?=$|[^A-Za-z])""")
    /**
     * Sorting by descending length makes a longer, more specific alias win over a shorter one it
     * contains. The sort is stable, so aliases of equal length keep their list order.
     */
    private val aliases = countries
        .flatMap { country -> country.aliases.map { alias -> alias.lowercase() to country } }
        .distinctBy { (alias, _) -> alias }
        .sortedByDescending { (alias, _) -> alias.length }

    /**
     * Returns null when no step finds a known country.
     */
    fun country(name: String): Country? {
        // A pair of regional indicator symbols (a flag emoji) spells the ISO country code.
        var i = 0
        while (i < name.length) {
            val first = Character.codePointAt(name, i)
            i += Character.charCount(first)
            // Regional indicators U+1F1E6..U+1F1FF stand for A..Z, so U+1F1E9 U+1F1EA gives 'A'+3
            // and 'A'+4, which is "DE". An unknown pair does not return, and the scan goes on.
            if (first in 0x1F1E6..0x1F1FF && i < name.length) {
                val second = Character.codePointAt(name, i)
                if (second in 0x1F1E6..0x1F1FF) {
                    val iso = buildString {
                        append('A' + (first - 0x1F1E6))
                        append('A' + (second - 0x1F1E6))
                    }
                    byCode[iso]?.let { return it }
                }
            }
        }
        // Every match is tried in order, and codes missing from byCode are skipped, so "XX DE"
        // resolves to DE. If "UK" has no entry, it falls through to specialCode.
        codePattern.findAll(name).forEach { match ->
            byCode[match.groupValues[1]]?.let { return it }
        }
        // USA and UK are common short names that are not ISO codes in the catalog.
        specialCode.find(name)?.let { match ->
            return byCode[if (match.groupValues[1] == "USA") "US" else "GB"]
        }
        // Aliases are stored lowercase and matched as substrings, so "Frankfurt-2" resolves to DE
        // through "frankfurt".
        val normalized = name.lowercase()
        return aliases.firstOrNull { (alias, _) -> normalized.contains(alias) }?.second
    }
}
