/*
 * Sorts profile and latency pairs fastest first, with a missing latency placed after every
 * measured one.
 */
package info.melromex.app.ui

import info.melromex.app.data.Profile

internal class ByServiceTimeComparator : Comparator<Pair<Profile, Long?>> {
        /**
         * A null latency counts as Long.MAX_VALUE, so 120 sorts before 450 and null comes last.
         */
        override fun compare(a: Pair<Profile, Long?>, b: Pair<Profile, Long?>) =
            compareValues(a.second ?: Long.MAX_VALUE, b.second ?: Long.MAX_VALUE)
    }
